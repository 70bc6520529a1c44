/*
 * Wraps a BitSet behind a read-write lock, so concurrent isSet calls proceed together while set
 * takes exclusive access. Bits never set read as false.
 */
package com.norbevia.xqe.data.providers.olap.securecache;

import java.io.Serializable;
import java.util.BitSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class SALQueryContextBitSet implements Serializable
{

	private static final long serialVersionUID = -1099320723058633306L;
	private BitSet bitset;
	private Lock readLock;
	private Lock writeLock;
	
	public SALQueryContextBitSet()
	{
		bitset = new BitSet();
		ReadWriteLock rwLock = new ReentrantReadWriteLock();
		readLock = rwLock.readLock();
		writeLock = rwLock.writeLock();
	}
	
	public void set(int position,boolean value)
	{
		// A negative position makes BitSet throw; the finally block still releases the lock.
		writeLock.lock();
		try
		{
			bitset.set(position,value);
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	public boolean isSet(int position)
	{
		readLock.lock();
		try
		{
			return bitset.get(position);
		}
		finally
		{
			readLock.unlock();
		}
		
	}
	
}
