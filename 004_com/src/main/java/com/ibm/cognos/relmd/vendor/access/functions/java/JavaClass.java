package com.ibm.cognos.relmd.vendor.access.functions.java;

// The Java class, or some derivative, which contains the method to be called during the given command execution.
public interface JavaClass
{
	/**
	 * XML tag name for the element that holds the qualified class name.
	 */
	public final static String TAGNAME_javaClass = "javaClass";

	public String qualifiedClassName();
}
