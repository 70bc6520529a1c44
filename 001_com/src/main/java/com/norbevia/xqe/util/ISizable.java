package com.norbevia.xqe.util;

/**
 * Interface to provide the current size of an object.
 * <p>The goal is for this interface to provide a simple, and not very descriptive way of 
 * measuring how much memory an object is taking up in some arbitrary unit defined by the user.
 */
public interface ISizable
{
	/**
	 * Gets the size of the object
	 * @return Size
	 */
	public long getSize();
}
