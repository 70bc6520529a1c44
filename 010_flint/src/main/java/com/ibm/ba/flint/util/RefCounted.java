/*
 * Contract for an object whose reference count can be read, raised and lowered.
 */
package com.ibm.ba.flint.util;

public interface RefCounted {

	public int getRefCount();

	public int decrementRefCount();

	public int incrementRefCount();

}
