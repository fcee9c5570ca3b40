/*
 * Plain record of a numbered step's detail text and its challenge ID.
 */
package com.peldalia.photomash.library.datastructures;

public class Step 
{
	public int number;
	public String detail;
	public int challengeID;
	
	public Step(int num, String detail, int cID)
	{
		this.number = num;
		this.detail = detail;
		this.challengeID = cID;
	}
	
}
