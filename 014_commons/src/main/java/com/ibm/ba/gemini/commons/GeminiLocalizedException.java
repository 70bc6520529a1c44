/*
 * Unchecked exception whose stored message is a bundle key. Every read of the message looks that
 * key up in the given ResourceMessages and formats it with the stored arguments, so logs and
 * printouts show the text rather than the key.
 */
package com.ibm.ba.gemini.commons;

/**
 * Exception intended to give a locale friendly message to top layers
 */
public abstract class GeminiLocalizedException extends RuntimeException {
	private static final long serialVersionUID = -1713905645014834385L;

	private final ResourceMessages resourceMessages;

	private final Object[] params;

	public GeminiLocalizedException(
			final ResourceMessages resourceMessages,
			final String messageCode,
			final Throwable cause,
			final Object... params) {

		super(messageCode, cause);
		this.params = params;
		this.resourceMessages = resourceMessages;
	}

	public GeminiLocalizedException(
			final ResourceMessages resourceMessages,
			final String messageCode,
			final Object... params) {

		super(messageCode);
		this.params = params;
		this.resourceMessages = resourceMessages;
	}

	@Override
	public String getMessage() {
		// params is null only when a caller passes null as the varargs array. The lookup then
		// returns the bundle text unformatted, just as it does with no arguments.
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
