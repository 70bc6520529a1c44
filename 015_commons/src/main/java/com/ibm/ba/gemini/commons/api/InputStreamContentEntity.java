package com.ibm.ba.gemini.commons.api;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} backed {@link ContentEntity} implementation
 * 
 *
 */
public class InputStreamContentEntity implements ContentEntity {
	
	private final InputStream inputStream;
	private final long contentLength;
	private final String contentType;
	private final long lastModified;
	
	/**
	 * Creates a new InputStream backed Content Handler
	 * @param inputStream the input stream
	 * @param contentType the content type
	 * @param contentLength the content  length
	 * @param lastModifiedDate the last modified date
	 */
	public InputStreamContentEntity(InputStream inputStream, long contentLength, String contentType, long lastModifiedDate) {
		// Checked up front so the failure happens at construction, not later when the content is
		// read or closed.
		if(inputStream==null) {
			throw new NullPointerException("inputStream cannot be null.");
		}
		this.inputStream=inputStream;
		this.contentLength=contentLength;
		this.contentType=contentType;
		this.lastModified=lastModifiedDate;
	}
	
	/**
	 * Creates a new InputStream backed Content Handler
	 * @param inputStream the input stream
	 * @param contentType the content type
	 * @param lastModifiedDate the last modified date
	 */
	public InputStreamContentEntity(InputStream inputStream, String contentType, long lastModifiedDate) {
		// -1 is the ContentEntity marker for an unknown length.
		this(inputStream, -1, contentType, lastModifiedDate);
	}
	
	/**
	 * Creates a new InputStream backed Content Handler
	 * @param inputStream the input stream
	 * @param contentType the content type
	 * @param contentLength the content  length
	 */
	public InputStreamContentEntity(InputStream inputStream, long contentLength, String contentType) {
		// Without a given date, the entity counts as modified at the time it was constructed.
		this(inputStream, contentLength, contentType,  System.currentTimeMillis());

	}
	
	/**
	 * Creates a new InputStream backed Content Handler
	 * @param inputStream the input stream
	 * @param contentType the content type
	 */
	public InputStreamContentEntity(InputStream inputStream, String contentType) {
		this(inputStream, -1, contentType,  System.currentTimeMillis());

	}

	/* @see com.ibm.ba.gemini.commons.api.ContentEntity#getContentStream() */
	@Override
	public InputStream getContentStream() {
		// Avoids wrapping an already buffered stream a second time. Otherwise every call adds a
		// new buffer over the same stream, so mixing streams from several calls can skip data.
		if(inputStream instanceof BufferedInputStream) {
			return inputStream;
		}
		return new BufferedInputStream(inputStream);
	}
	
	/* @see com.ibm.ba.gemini.commons.api.ContentEntity#getContentLength() */
	@Override
	public long getContentLength() {
		return contentLength;
	}

	/* @see com.ibm.ba.gemini.commons.api.ContentEntity#getContentType() */
	@Override
	public String getContentType() {
		return contentType;
	}

	/* @see com.ibm.ba.gemini.commons.api.ContentEntity#getLastModified() */
	@Override
	public long getLastModified() {
		return lastModified;
	}

	/* @see java.io.Closeable#close() */
	
	@Override
	public void close() throws IOException {
		// Closing the underlying stream also makes any wrapper returned by getContentStream
		// unusable.
		this.inputStream.close();
	}
}
