package com.ibm.ba.gemini.commons.api;

import java.io.InputStream;

/**
 * HTTP Content {@link ContentEntity}.  HTTP Content is a special type of {@link ContentEntity} 
 * which may have been compressed
 * 
 *
 */
public interface HttpContentEntity extends ContentEntity {
	
	/**
	 * Get the raw byte stream; either plain text or deflated content, this is useful
	 * in the context of total payload size required
	 * @return input stream
	 */
	public InputStream getRawContentStream();
	
	/**
	 * Get the Content Encoding
	 * @return the content encoding or null
	 */
	public String getContentEncoding();
}
