/*
 * Walks a window, handles a break at a key column, and picks its column storage from a factory.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

public interface IWindowProcessor {

	void iterate();
	
	void processBreak(int breakPointColumnNo);
	
	IColumnStorage createColumnStorage(IColumnStorageFactory factory);
}
