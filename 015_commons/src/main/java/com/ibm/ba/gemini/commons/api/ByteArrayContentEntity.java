package com.ibm.ba.gemini.commons.api;

import java.io.ByteArrayInputStream;

/**
 * Byte Array {@link ContentEntity} Implementation
 *
 */
public class ByteArrayContentEntity extends InputStreamContentEntity {

	/**
	 * Creates a new Byte Array ContentEntity Implementation
	 * @param bytes the bytes
	 * @param contentType the content type
	 * @param lastModifiedDate the last modified date
	 */
	public ByteArrayContentEntity(byte[] bytes, String contentType, long lastModifiedDate) {
		// The stream reads the caller's array directly, so changes to the array before reading
		// show up in the content. The length is taken from the array now.
		super(new ByteArrayInputStream(bytes), bytes.length, contentType, lastModifiedDate);
	}
	
	/**
	 * Creates a new Byte Array ContentEntity Implementation
	 * @param bytes the bytes
	 * @param contentType the content type
	 */
	public ByteArrayContentEntity(byte[] bytes, String contentType) {
		// A null array fails here with a NullPointerException before the superclass null check
		// runs.
		super(new ByteArrayInputStream(bytes), bytes.length, contentType);
	}

}
