/*
 * Wraps a response stream, counts each byte delivered through its read calls, and on close stores
 * the total as the response size in XMLALogContext before closing the wrapped stream.
 */
package com.norbevia.xqe.data.providers.olap.xmla.query;

import com.norbevia.xqe.data.providers.olap.xmla.XMLALogContext;

import java.io.IOException;
import java.io.InputStream;

public final class ByteCountingInputStream extends InputStream {

	private final InputStream sourceStream;
	private long byteCount = 0l;
	
	public ByteCountingInputStream(InputStream theSource) {
		sourceStream = theSource;
	}
	
	public long getByteCount() {
		return byteCount;
	}

	/** {@inheritDoc} */
	@Override
	public int read() throws IOException {
		int result = sourceStream.read();
		// A result of -1 marks the end of the stream, so it is not counted.
		if (result != -1) {
			byteCount++;
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int result = sourceStream.read(b, off, len);
		// A result of zero or -1 adds nothing; a 4096-byte request that returns 1500 adds 1500.
		if (result > 0) {
			byteCount += result;
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public int available() throws IOException {
		return sourceStream.available();
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
        // The size is stored before the source is closed, so it is recorded even if the source's
        // close throws.
        XMLALogContext.get().setResponseSize(byteCount);
		sourceStream.close();
	}
	
}
