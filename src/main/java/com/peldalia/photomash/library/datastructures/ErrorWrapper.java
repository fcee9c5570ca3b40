/*
 * Holds either a result of type T or the exception raised instead; each constructor sets one,
 * leaving the other null.
 */
package com.peldalia.photomash.library.datastructures;

public class ErrorWrapper<T> 
{
	private T t;
	private Exception e;
	
 	public ErrorWrapper(T t) 
	{
		this.t = t;
	}
	
	public ErrorWrapper(Exception e)
	{
		this.e = e;
	}

	public T getT() 
	{
		return t;
	}
	
	public Exception getError()
	{
		return e;
	}
	
	public void setT(T t) 
	{
		this.t = t;
	}
	
	public void setError(Exception e)
	{
		this.e = e;
	}
}
