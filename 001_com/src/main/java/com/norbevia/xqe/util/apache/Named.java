/*
 * Lets any object report its name as a String through one method.
 */
package com.norbevia.xqe.util.apache;

public interface Named 
{
	public String getName ();
}
