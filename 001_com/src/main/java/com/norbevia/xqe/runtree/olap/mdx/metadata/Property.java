/*
 * Adds a user-defined flag to the provider's property type and builds its unique name lazily from
 * its name, prefixed by the owning level's unique name when a level is set.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.util.UniqueNameGenerator;

/**
 * Simple logical implementation of a {@link IProperty}
 * 
 * 
 */
public class Property extends com.norbevia.xqe.metadata.provider.Property
{
	private boolean userDefined = false;

	/**
	 * Constructor, marking as UserDefined
	 */
	public Property(String name, Level theLevel)
	{
		super(name);
		level = theLevel;
		// Only this constructor sets the flag; the name-only constructor leaves it false.
		userDefined = true;
	}

	/**
	 * Constructor
	 */
	public Property(String name)
	{
		super(name);
	}

	public boolean isUserDefined()
	{
		return userDefined;
	}

	public void setUserDefined(boolean isUserDefined)
	{
		this.userDefined = isUserDefined;
	}

	@Override
	public void setUniqueName(String theUniqueName)
	{
		this.uniqueName = theUniqueName;
	}

	@Override
	public String getUniqueName()
	{
		// The computed name is cached, so a level set later has no effect; setUniqueName replaces
		// it directly.
		if (uniqueName == null)
		{
			uniqueName = UniqueNameGenerator.createUniqueName(getName());
			if (level != null)
			{
				uniqueName = UniqueNameGenerator.join(level.getUniqueName(), uniqueName);
			}
		}
		return uniqueName;
	}

	@Override
	public String toString()
	{
		return "Property " + this.getUniqueName();
	}

	@Override
	public boolean isCustomProperty()
	{
		// Returns false even for user-defined properties.
		return false;
	}
}
