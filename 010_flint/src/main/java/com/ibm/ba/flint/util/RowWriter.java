/*
 * Sink for rows given as Object arrays or as ReadableRow objects, with explicit flush and close.
 */
package com.ibm.ba.flint.util;

import java.io.IOException;

public interface RowWriter extends AutoCloseable {

	void writeArray(Object[] values) throws IOException;

	void writeRow(ReadableRow record) throws IOException;
	
	@Override
	void close() throws IOException;

	void flush() throws IOException;

}
