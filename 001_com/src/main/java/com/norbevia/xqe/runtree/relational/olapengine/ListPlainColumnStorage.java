/*
 * Keeps copies of the stored values in a linked list and returns them first-in first-out, copying
 * each into the buffer given to setBuffer.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IValue;

import java.util.LinkedList;
import java.util.List;

public class ListPlainColumnStorage implements IPlainColumnStorage {

	List<IValue> list = null;
	IValue buffer;
	
	ListPlainColumnStorage() {
		list = new LinkedList<IValue>();
	}
	
	@Override
	public boolean isEmpty() {
		return list.isEmpty();
	}

	@Override
	public boolean retrieve() {
		if(list.isEmpty()) return false;
		// The removed value is copied into the buffer rather than returned, so setBuffer must come
		// first.
		buffer.copyFrom(list.remove(0));
		return true;
	}

	@Override
	public void setBuffer(IValue theBuffer) {
		buffer = theBuffer;
	}

	@Override
	public IValue getBuffer() {
		return buffer;
	}

	@Override
    public void store(IValue theValue) {
		list.add((IValue)theValue.copy());
    }
	
	@Override
	public void clearlast(int n) {
		// Removes the n most recently stored values from the tail.
		for(; n > 0; n--) {
			list.remove(list.size() - 1);
		}
	}

}
