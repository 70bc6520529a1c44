package com.ibm.cognos.relmd.vendor.access._schema;

public interface BeginJava
{
	/**
	 * Name of the method on the class given by JavaClass.
	 */
	public String methodName();
	
	// Parameter ordering in array determines order they are passed into the method call at run time.
	public String[] parameters();
}
