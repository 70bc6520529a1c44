/*
 * Interface through which a row function adds values of several types, or values from an input
 * row, and then emits the row.
 */
package com.norbevia.xqe.function.sqlmr;

public interface RowEmitter {

	public abstract void addString(String arg0);

	public abstract void addShort(short arg0);

	public abstract void addInt(int arg0);

	public abstract void addLong(long arg0);

	public abstract void addFromRow(RowIterator arg0);

	public abstract void emitRow();

}
