/*
 * Fixed-size stack held in an array used as a ring: index is the slot the next push writes, and
 * count is the number of held elements, capped at capacity. Push stores at index, advances index
 * modulo capacity and returns what the slot held. With capacity 3, pushing A, B, C then D
 * overwrites A and returns it, leaving count at 3. Pop steps index back, wrapping from 0 to
 * capacity - 1, then clears and returns that slot.
 */
package com.peldalia.photomash.library.datastructures;

import android.util.Log;

/**
 * Fixed-capacity stack; pushing onto a full stack overwrites the oldest element.
 */
public class CircularStack<T> 
{
	private static final String TAG = "photomash";  
	private Object[] objects;
	private int capacity, count, index;
	
	public CircularStack(int capacity) 
	{
		this.objects = new Object[capacity];
		this.capacity = capacity;
		this.count = 0;
		this.index = 0;

		for (int i = 0; i < capacity; i++) 
		{
			this.objects[i] = null;
		}
	}
	
	public T push(T object) 
	{
		T old = (T) this.objects[index];
		this.objects[index] = object;
		
		Log.d(TAG, "push at index: " + index);
		
		this.index = (this.index + 1) % this.capacity;
		this.count = Math.min(this.count + 1, this.capacity);
		
		return old;
	}
	
	public T pop() 
	{
		this.count -= 1;
		this.index -= 1;
		
		if(this.index < 0)
		{
			this.index = this.capacity - 1;
		}
		
		Log.d(TAG, "pop at index: " + index);
		
		T old = (T) this.objects[index];
		this.objects[index] = null;
		
		return old;
	}
	
	public void clear()
	{
		this.count = 0;
		this.index = 0;
		
		for(int i = 0; i < this.capacity; i++)
		{
			this.objects[i] = null;
		}
	}
	
	public boolean empty() 
	{
		return this.count == 0;
	}
	
	public int size() 
	{
		return this.count;
	}
}
