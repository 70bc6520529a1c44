package com.ibm.norbevia.pogo.zipi.impl.collector;

import org.apache.commons.lang.StringUtils;

public class SecondaryKey
{
	private final String name;
	private final long id;

	/**
	 * Creates a secondary key with given name and id.
	 */
	public SecondaryKey(String name, long id)
	{
		this.name = name;
		this.id = id;
	}

	/**
	 * Returns the name of this key.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the id of this key.
	 * @return the id
	 */
	public Long getID()
	{
		return id;
	}
	
	/**
	 * Returns a hashCode based on the id.
	 */
	@Override
	public int hashCode()
	{		
		// Truncates the long id to an int, so ids that differ only in their high bits collide.
		// This is allowed, because equals also compares name and id.
		return (int)id;
	}

	@Override
	public boolean equals(Object other)
	{
		SecondaryKey otherSecKey = other instanceof SecondaryKey ? (SecondaryKey)other : null;
		
		if(otherSecKey == null)
			return false;
		if(otherSecKey == this)
			return true;
		if(id != otherSecKey.id)
			return false;

		// Both the id and the name must match, and two null names count as equal.
		return StringUtils.equals(name, otherSecKey.name);
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "(name: \"" + getName() + "\", id:" + getID() + ")";
	}
}
