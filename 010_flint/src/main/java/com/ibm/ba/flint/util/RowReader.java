/*
 * Sequential row source. UnionRowReader checks hasMore before each read and throws
 * NoSuchElementException when no rows are left.
 */
package com.ibm.ba.flint.util;

import java.io.IOException;

public interface RowReader extends AutoCloseable {

	boolean hasMore() throws IOException;

	Object[] readArray(Object[] reuse) throws IOException;

	ReadableRow readRow() throws IOException;

	void readRow(WritableRow target) throws IOException;

	@Override
	void close() throws IOException;

}
