package com.norbevia.xqe.util;

/**
 * Interface to force a cleanup call and protect that cleanup call from being left out when additional complexity is added on top.
 * <p>The goal is for this interface to be an all purpose, and one stop shop for anything that needs releasing.
 * This could be, if you are very used to C++, very much like a destructor.
 *
 * Note: This interface does NOT imply that any other interface methods (e.g. ones inherent to cleanup) be made public 
 */
public interface IReleasable
{
	/**
	 * Call to release/clean/destroy/precipitate an object.
	 */
	public void release();
}
