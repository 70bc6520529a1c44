package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IValue;

/**
 * A column read back in the order it was stored. Each retrieve copies the next value into a
 * caller-supplied buffer.
 */
public interface IColumnStorage {
	
    /**
     * @return true if no more values are available. 
     */
	boolean isEmpty();
	
	
	/**
	 * advance one record and set the corresponding values in a buffer.
	 * @return 	true is a new record is read
	 * 			false otherwise and the buffer is left unchanged.
	 */
	boolean retrieve();
	
	
	/**
	 * @param theBuffer 
	 * 				The buffer to use to store values (one value per column) read from the storage
	 */
	void setBuffer(IValue theBuffer);
	
	
	/**
	 * @return the buffer used during the read operation
	 */
	IValue getBuffer();
	
}
