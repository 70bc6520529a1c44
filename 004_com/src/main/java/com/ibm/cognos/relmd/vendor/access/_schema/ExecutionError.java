package com.ibm.cognos.relmd.vendor.access._schema;

public interface ExecutionError
{
	/**
	 * Text shown to the user; fuller detail goes in the comments below.
	 */
	public String message();
	
	// Should contain detail message from underlying failed execution,
	// which is more meaningful or detailed than would normally reach user.
	
	// Could contain a call stack or just be everything associated with a standard exception message thrown at the time.
}
