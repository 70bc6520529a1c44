package com.norbevia.xqe.runtree.olap.mdx.security;

import java.util.ArrayList;

/**
 * This is the value object that holds the data that represents a security role.
 *  
 *
 */
public class SecurityRole 
{
	/**
	 * Fields are package visible, so classes in this package may read them without the getters.
	 */
	String name;
	String description;
	/**
	 * Groups and users stay null until set, so callers must handle null arrays.
	 */
	String[] groups;
	String[] users;
	ArrayList<String> restrictions;
	
	/**
	 * constructor for the object.
	 * @param theName the name of the security role
	 * @param theDescription the description of the security role
	 */
	public SecurityRole(String theName, String theDescription)
	{
		name = theName;
		description = theDescription;
	}

	public String[] getGroups()
	{
		return groups;
	}

	public void setGroups(String[] theGroups)
	{
		groups = theGroups;
	}

	public String[] getUsers()
	{
		return users;
	}

	public void setUsers(String[] theUsers)
	{
		users = theUsers;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String theName)
	{
		name = theName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String theDescription)
	{
		description = theDescription;
	}

	public ArrayList<String> getRestrictions()
	{
		return restrictions;
	}

	public void setRestrictions(ArrayList<String> theRestrictions)
	{
		restrictions = theRestrictions;
	}
}
