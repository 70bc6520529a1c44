package com.ibm.cognos.relmd.vendor.access._schema;

public interface ExecutionInformation
{
	/**
	 * Short summary; see the notes below for fuller detail.
	 */
	public String message();
	
	// Could contain information from underlying command and method calls of any type.
	// Should contain detail message from underlying execution, which is more meaningful or detailed than would normally reach user.
	// Could contain a call stack or just be everything associated with a standard exception message thrown at the time.
}
