package com.ibm.norbevia.pogo.zipi.impl.collector;

import java.util.ArrayList;

/**
 * List holds a set of secondary keys for a given record.
 */
public class SecondaryKeys extends ArrayList<SecondaryKey>
{
	private static final long serialVersionUID = -1688130993603100483L;
	/**
	 * The hash is cached so hash-based caches stay fast. Only add() updates it, so set(), remove()
	 * or addAll() would leave it stale and break equals.
	 */
	private int cachedHashCode = super.hashCode();
	
	/**
	 * Secondary keys are equal if they have the same number of parts with the
	 * same values in the same order.
	 */
	@Override
	public boolean equals(Object other)
	{
		SecondaryKeys otherSecKeys = other instanceof SecondaryKeys ? (SecondaryKeys)other : null;
		
		if(otherSecKeys == null)
			return false;
		
		if(otherSecKeys == this)
			return true;
		
		// A cheap hash check rejects most mismatches before the element-by-element compare.
		if(this.hashCode() != otherSecKeys.hashCode())
			return false;
		
		return super.equals(otherSecKeys);
	}

	/**
	 * Adds the key and recomputes the cached hashCode, so hashCode and equals
	 * stay consistent when the keys are used in hash based caches.
	 */
	@Override
	public boolean add(SecondaryKey secKey)
	{
		boolean b = super.add(secKey);
		
		cachedHashCode = super.hashCode();
		return b;
	}
		
	@Override
	public int hashCode()
	{
		return cachedHashCode;
	}
	
	/**
	 * Adds hashCode to toString to help debugging the cached hashCode.
	 */
	@Override
	public String toString()
	{
		return super.toString() + ", hash=" + hashCode();
	}

}
