/*
 * Localized variant of GeminiServiceException. The four constructors cover each pairing of an
 * optional status and an optional cause; each hands resourceId to the base class and keeps the
 * bundle wrapper and the format arguments. getMessage then treats whatever the base class reports
 * as its message as a bundle key, so the resolved and formatted text replaces it wherever the
 * message is read.
 */
package com.ibm.ba.gemini.commons;

import com.ibm.ba.gemini.commons.api.GeminiServiceException;

public abstract class GeminiLocalizedServiceException extends GeminiServiceException {
	private static final long serialVersionUID = -1713905645014834385L;

	private final ResourceMessages resourceMessages;
	private final Object[] params;

	public GeminiLocalizedServiceException(
			final ResourceMessages resourceMessages,
			final int status,
			final Throwable cause,
			final String resourceId,
			final Object... params) {

		super(status, resourceId, cause);
		this.params = params;
		this.resourceMessages = resourceMessages;
	}

	public GeminiLocalizedServiceException(
			final ResourceMessages resourceMessages,
			final int status,
			final String resourceId,
			final Object... params) {

		super(status, resourceId);
		this.params = params;
		this.resourceMessages = resourceMessages;
	}

	public GeminiLocalizedServiceException(
			final ResourceMessages resourceMessages,
			final Throwable cause,
			final String resourceId,
			final Object... params ) {

		super(resourceId, cause);
		this.params = params;
		this.resourceMessages = resourceMessages;

	}

	public GeminiLocalizedServiceException(
			final ResourceMessages resourceMessages,
			final String resourceId,
			final Object... params ) {

		super(resourceId);
		this.params = params;
		this.resourceMessages = resourceMessages;
	}

	@Override
	public String getMessage() {
		// An explicit null varargs array lands here, and the bundle text comes back without
		// MessageFormat, exactly as with no arguments.
		if (params == null) {
			return resourceMessages.getMessage(super.getMessage());
		}
		return resourceMessages.getMessage(super.getMessage(), params);
	}

	@Override
	public String getLocalizedMessage() {
		return getMessage();
	}
}
