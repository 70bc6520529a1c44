package com.ibm.ba.gemini.commons.api;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * An implementation of {@link HttpContentEntity} to handle HTTP specific concerns, namely compressed content
 *
 */
public class HttpStreamContentEntity implements HttpContentEntity {

	private String contentType;
	private String contentEncoding;
	private InputStream inputStream;

	/**
	 * Creates a new Content Entity
	 * @param inputStream the input stream
	 * @param contentType the content type
	 * @param contentEncoding the content encoding
	 */
	public HttpStreamContentEntity(InputStream inputStream, String contentType, String contentEncoding) {
		if(inputStream==null) {
			throw new NullPointerException("inputStream cannot be null.");
		}
		this.contentType=contentType;
		this.contentEncoding=contentEncoding;
		this.inputStream=inputStream;
	}
	
	/* @see com.ibm.ba.gemini.commons.api.ContentEntity#getContentStream() */
	
	@Override
	public InputStream getContentStream() {
		// Only the exact lowercase value "deflate" is inflated; any other encoding, including gzip
		// or "Deflate", is passed through unchanged.
		if(null != contentEncoding && "deflate".equals(contentEncoding)) {
			// Each call wraps the same underlying stream in new buffers, so calling this twice can
			// lose bytes that were buffered by the first wrapper.
			return new BufferedInputStream(new InflaterInputStream(inputStream));			
		} else {
			return new BufferedInputStream(inputStream);
		}
	}

	/* @see com.ibm.ba.gemini.commons.api.HttpContentEntity#getRawContentStream() */
	@Override
	public InputStream getRawContentStream() {
		// This returns the unwrapped stream; reading it after getContentStream may skip bytes
		// already pulled into that buffer.
		return inputStream;
	}

	/* @see com.ibm.ba.gemini.commons.api.HttpContentEntity#getContentEncoding() */
	@Override
	public String getContentEncoding() {
		return contentEncoding;
	}

	/* @see com.ibm.ba.gemini.commons.api.ContentEntity#getContentLength() */
	@Override
	public long getContentLength() {
		// Always unknown, because the decoded size of compressed content cannot be known without
		// reading it.
		return -1;
		
	}

	/* @see com.ibm.ba.gemini.commons.api.ContentEntity#getContentType() */
	@Override
	public String getContentType() {
		return this.contentType;
	}

	/* @see com.ibm.ba.gemini.commons.api.ContentEntity#getLastModified() */
	@Override
	public long getLastModified() {
		// No modification time is tracked, so 0 is reported instead of a real time.
		return 0;
	}

	/* @see java.io.Closeable#close() */
	@Override
	public void close() throws IOException {
		// Closes only the underlying stream. Wrapper streams returned earlier are not closed here,
		// but they hold no other resources.
		this.inputStream.close();
	}

}
