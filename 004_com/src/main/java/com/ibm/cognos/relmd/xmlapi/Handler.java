package com.ibm.cognos.relmd.xmlapi;

/**
 * One generic callback type so each handler takes its item type without casting.
 */
public interface Handler<T> {
	
	/**
	 * Unified parameterized interface for *Handler classes. The intent is that an object implementing this 
	 * interface will provide a "handle" method to process the supplied "Item"
	 */
	public void handle(T item);
	
}
