package com.norbevia.xqe.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class provides information about security identites in the CM database
 * 
 */
public class CMSessionIdentity
{
	/**
	 * Identity fields are package-visible, so the cached hash assumes they are not changed after
	 * hashCode is first called.
	 */
	String identity; // a search path that uniquely identifies this object
	String type; // the dataType of the ScopeObject (user, group, role, copylink, etc)
	String defaultName; // the default name of the object
	private int cachedHashCode = Integer.MIN_VALUE;
	private Map<String, String> parameters;

	/**
	 * CMSsession object constructor: extracts default name info out of search path String and sets those fields
	 * 
	 * @param anIdentity
	 *            : object search path, this is unique for each object
	 * @param aType
	 *            : data type of object, values are user, group, role, copylink
	 */
	public CMSessionIdentity(String anIdentity, String aType)
	{
		// anIdentity is the search path, aType is one
		// of user, group, role, copylink etc
		final String semicolon = ":";
		final String doubleQuotes = "\"";

		identity = anIdentity;
		// Keeps the text after the first ":"; a type with no prefix is kept whole because indexOf
		// returns -1.
		type = aType.substring(aType.indexOf(semicolon) + 1); // i.e. convert ns1:group to group

		if (anIdentity.lastIndexOf(semicolon) != -1) // sometimes its not there
		{
			// trim off everything before : and up to the last doublequotes
			defaultName = anIdentity.substring(anIdentity.lastIndexOf(semicolon) + 1, anIdentity.lastIndexOf(doubleQuotes));
		}
		else
		{
			// Without a ":" the name is taken from between the first and last double quotes.
			defaultName = anIdentity.substring(anIdentity.indexOf(doubleQuotes) + 1, anIdentity.lastIndexOf(doubleQuotes));
		}
	}

	/**
	 * CMSessionIdentity contrstuctor for specific instance, used in writing unit tests or for creating objects based on
	 * java code.
	 * 
	 * @param aDefaultName
	 * @param aSearchPath
	 * @param anObjectClass
	 */

	public CMSessionIdentity(String aDefaultName, String aSearchPath, String anObjectClass)
	{
		defaultName = aDefaultName;
		identity = aSearchPath;
		type = anObjectClass;
	}

	public String getDefaultName()
	{
		return defaultName;
	}

	public String getIdentity()
	{
		return identity;
	}

	public String getType()
	{
		return type;
	}

	/**
	 * Returns a string that represents the value of this CMSession partial
	 * object
	 * 
	 * @return a string representation of the SessionScopeObject info
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("(name: ").append(defaultName);
		buf.append(", identity: ").append(identity);
		buf.append(", type: ").append(type).append(")");
		return buf.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object other)
	{
		if (null == other)
		{
			return false;
		}

		if (!(other instanceof CMSessionIdentity))
		{
			return false;
		}
		final CMSessionIdentity otherKey = (CMSessionIdentity) other;

		final EqualsBuilder eb = new EqualsBuilder();
		// Parameters are not part of equality or the hash, so identities that differ only in
		// parameters compare equal.
		eb.append(defaultName, otherKey.defaultName);
		eb.append(identity, otherKey.identity);
		eb.append(type, otherKey.type);
		return eb.isEquals();
	}

	/**
	 * Enable bursting capabilities to look up security identity parameteres
	 * @param name
	 * @param value
	 */
	public void addParameter(String name, String value)
	{
		if(parameters == null)
		{
			parameters = new HashMap<>();
		}
		parameters.put(name, value);
	}

	/**
	 * Enable bursting capabilities to look up security identity parameteres
	 * @param name
	 */
	public String getParameterValue(String name)
	{
		if(parameters == null)
			return null;
		return parameters.get(name);
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		if (cachedHashCode != Integer.MIN_VALUE)
		{
			return cachedHashCode;
		}

		final HashCodeBuilder hcb = new HashCodeBuilder();
		hcb.append(defaultName);
		hcb.append(identity);
		hcb.append(type);
		// A computed hash of MIN_VALUE is stored as 0 so that the sentinel keeps meaning "not
		// computed".
		cachedHashCode = hcb.toHashCode();
		if (cachedHashCode == Integer.MIN_VALUE)
		{
			cachedHashCode = 0;
		}
		return cachedHashCode;

	}
}
