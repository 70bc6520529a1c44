/*
 * Lets an object produce its own copy or copy its state into another object.
 */
package com.ibm.datatools.dwe.emf.util;

public interface CustomizedCloneable {
	public Object makeClone();
	
	public void copyTo(Object c);
}
