package com.norbevia.xqe.runtree.olap.mdx.security.pub;

/**
 * Lookup interface a security provider implements; missing properties may come back as null or as
 * an exception.
 */
public interface UserGroupInformationInterface {

	/**
	 * This function is to query the security provider for a particular user property.
	 * If they does not have that property return a null value or exception.
	 * 
	 * @param user  - the user name you want propety of.
	 * @param property - the property you want to know about
	 * @return the value of the users property.
	 */
	public abstract String getUserProperty(String user, String property);

	/**
	 * This function is to query the security provider for a particular group property.
	 * If they does not have that property return a null value or exception.
	 * 
	 * @param group
	 *            - the group name you want propety of.
	 * @param property
	 *            - the property you want to know about
	 * @return the value of the groups property.
	 */
	public abstract String getGroupProperty(String group, String property);

	/**
	 * Is a User a member of a particular group.
	 * 
	 * @param user
	 *            - User name.
	 * @param group
	 *            - Group name.
	 * @return true if the User is a member of the group.
	 */
	public abstract boolean isMemberOfGroup(String user, String group);

	/**
	 * Is a User a member of a particular group.
	 * 
	 * @param user
	 *            - User name.
	 * @param groups
	 *            - List of group names.
	 * @return true if the User is a member of the group.
	 */
	public abstract boolean isMemberOfGroup(String user, String[] groups);

	/**
	 * Check to see if a user is valid.
	 * 
	 * @param user
	 *            The user to check
	 * @return true if the user is valid.
	 */
	public abstract boolean isValidUser(String user);

}
