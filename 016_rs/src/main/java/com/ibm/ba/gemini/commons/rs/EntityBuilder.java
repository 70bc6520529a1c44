/*
 * Supplies a response entity and its last-modified time as epoch milliseconds.
 */
package com.ibm.ba.gemini.commons.rs;

public interface EntityBuilder {
	
	Object build();
	
	long getLastModified();

}
