package com.peldalia.photomash.library.datastructures;

/**
 * Two values kept together, such as an undo snapshot and whether it preceded a composite.
 */
public class Pair<A, B> 
{
	private A a;
	private B b;
	
	public Pair(A a, B b) 
	{
		this.a = a;
		this.b = b;
	}
	
	public A getA() 
	{
		return a;
	}
	
	public B getB() 
	{
		return b;
	}
}
