/*
 * Column storage that takes either a new value or a repeat of the previous one.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IValue;

public interface IPartitionColumnStorage extends IColumnStorage{

	public void store(IValue theValue);
	
	public void store();
}
