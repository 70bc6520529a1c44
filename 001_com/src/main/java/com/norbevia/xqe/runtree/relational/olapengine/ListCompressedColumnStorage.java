/*
 * Turns each value-and-count pair into that many separate copies in the inherited list, so reading
 * gets one copy per record.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IValue;

public class ListCompressedColumnStorage extends ListPlainColumnStorage 
                                         implements ICompressedColumnStorage{


	@Override
    public void store(IValue theValue, int counter) {
		for(int i = 0; i < counter; i++) {
			list.add((IValue)theValue.copy());
		}
    }
	
	/**
	 * Only the counted form of store is supported here.
	 */
	public void store(IValue theValue) {
		throw new RuntimeException("Compressed Storage doesn't implement store(value)");
	}

}
