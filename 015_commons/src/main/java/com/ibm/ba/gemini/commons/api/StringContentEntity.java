package com.ibm.ba.gemini.commons.api;

import org.apache.commons.codec.Charsets;

/**
 * String Based {@link ContentEntity}  Implementation Class
 * 
 *
 */
public class StringContentEntity extends ByteArrayContentEntity {
	
	/**
	 * Creates a new String Based {@link ContentEntity}  Implementation Class
	 * @param content the content
	 * @param contentType the content type
	 * @param lastModifiedDate the last modified date
	 */
	public StringContentEntity(String content, String contentType, long lastModifiedDate) {
		// Always encoded as UTF-8, whatever charset the content type names, so the length is in
		// bytes, not characters. For example, "é" gives length 2.
		super(content.getBytes(Charsets.UTF_8), contentType, lastModifiedDate);
	}

	/**
	 * Creates a new String Based {@link ContentEntity}  Implementation Class
	 * @param content the content
	 * @param contentType the content type
	 */
	public StringContentEntity(String content, String contentType) {
		// A null content string throws a NullPointerException here.
		super(content.getBytes(Charsets.UTF_8), contentType);
	}

}
