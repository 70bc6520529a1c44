package com.norbevia.xqe.runtree.olap.mdx.security;

/**
 * ICubeAccess is used to check whether a particular user may access a particular cube.
 */

public interface ICubeAccess 
{
	
	/**
	 * Returns true if a user is allowed to read a cube.
	 * @param sUserName
	 * @param sCubeName
	 * @return True if user is allowed to read.
	 */
	public boolean userValid(String sUserName, String sCubeName);
	
	/**
	 * Returns true if a current user is allowed to read a cube.
	 * @param sCubeName
	 * @return True if user is allowed to read.
	 */
	public boolean userValid(String sCubeName);
	
	/**
	 * returns the current user.
	 * @return the current user
	 */
	public String getCurrentUser();

}
