/*
 * Column storage that stores one value together with a repeat count.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IValue;

public interface ICompressedColumnStorage extends IColumnStorage{
   
	void store(IValue theValue, int counter);	
}
