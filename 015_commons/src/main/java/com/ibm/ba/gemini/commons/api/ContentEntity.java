package com.ibm.ba.gemini.commons.api;

import java.io.Closeable;
import java.io.InputStream;

/**
 * Content
 * 
 *
 */
public interface ContentEntity	extends Closeable {
	
	/**
	 * Get the content as an input stream.  This input steam MAY be decompressed raw input stream.  Callers are responsible for
	 * closing this input stream
	 * @return input stream
	 */
	public InputStream getContentStream();
	
	/**
	 * Get the length of the content, if this method returns -1, the length of the input stream is unknown.
	 * @return the length
	 */
	public long getContentLength();
	
	/**
	 * Get the content MIME type of the content.
	 * @return the content type
	 */
	public String getContentType();
	
	/**
	 * Get the last modified date
	 * @return the last modified date
	 */
	public long getLastModified();
}
