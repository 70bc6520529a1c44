package com.norbevia.xqe.runtree.olap.mdx.security.pub;

/**
 * This interface is to provide one with a library and get a jar file that
 * contains the implementations of these methods. This will allow people to
 * plug in their own password authentication technology.
 * 
 *
 */
public interface AuthenticationInterface {
	/**
	 * Returns true only when the password matches the user.
	 */
	public boolean authenticateUser(String user, String password);
}
