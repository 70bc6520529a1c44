/*
 * Maps non-negative positions to int ordinals in an ArrayList that grows on demand, guarded by a
 * read-write lock. The value -1 marks both placeholder slots and positions past the end.
 */
package com.norbevia.xqe.data.providers.olap.securecache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class SALQueryContextOrdinalList implements Serializable
{

	private static final long serialVersionUID = -3656640125780034985L;
	
	private List<Integer> ordinalList;
	private Lock readLock;
	private Lock writeLock;
	
	public SALQueryContextOrdinalList()
	{
		ordinalList = new ArrayList<Integer>();
		ReadWriteLock rwLock = new ReentrantReadWriteLock();
		readLock = rwLock.readLock();
		writeLock = rwLock.writeLock();
	}
	
	
	
	//if space needs to be allocated, simply fill in with place holder values of -1
	public void set(int position,int ordinal)
	{
		writeLock.lock();
		try
		{
			// Example: with size 2, set(5, 9) adds placeholders at 2, 3 and 4, then 9 at 5. A
			// negative position falls to the else branch, where ArrayList.set throws.
			if( position > ordinalList.size()-1) //need to resize the list
			{
				int numPlaceHolderPositionsToAdd = position - ordinalList.size();
				while(numPlaceHolderPositionsToAdd > 0)
				{
					ordinalList.add(Integer.valueOf(-1));
					numPlaceHolderPositionsToAdd--;
				}
				ordinalList.add(Integer.valueOf(ordinal));
			}
			else //list is big enough, just set the ordinal
			{
				ordinalList.set(position, ordinal);
			}
		}
		finally
		{
			writeLock.unlock();
		}
		
	}
	
	/**
	 * Returns -1 for negative or out-of-range positions, so callers cannot distinguish a gap from
	 * a stored -1.
	 */
	public int get(int position)
	{
		int ordinal = -1;
		readLock.lock();
		try
		{
			if(position >=0 && position < ordinalList.size())
			{
				ordinal = ordinalList.get(position);
			}
		}
		finally
		{
			readLock.unlock();
		}
		return ordinal;		
	}	
}
