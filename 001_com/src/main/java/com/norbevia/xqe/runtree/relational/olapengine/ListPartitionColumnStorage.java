/*
 * A partition key list where store() appends the last stored copy again; it appends null if no
 * value was stored yet.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IValue;

public class ListPartitionColumnStorage extends ListPlainColumnStorage 
                                        implements IPartitionColumnStorage {

	IValue lastValue = null;;
	@Override
	public void store() {
		list.add(lastValue);
	}

	@Override
	public void store(IValue v) {
		lastValue = (IValue)v.copy();
		list.add(lastValue);
	}

}
