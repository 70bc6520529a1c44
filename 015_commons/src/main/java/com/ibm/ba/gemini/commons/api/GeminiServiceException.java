package com.ibm.ba.gemini.commons.api;

/**
 * Abstraction of an Exception thrown by the Service Container
 *
 */
public class GeminiServiceException extends RuntimeException {

	private static final long serialVersionUID = 4273286844411398201L;
	
	/** Internal Server Error HTTP Status Code */
	public static final int INTERNAL_SERVER_ERROR=500;
	/** Bad Request HTTP Status Code */
	public static final int BAD_REQUEST=400;
	/** Resource Not Found HTTP Status */
	public static final int RESOURCE_NOT_FOUND=404;
	
	/**
	 * Not checked against HTTP ranges, so any integer given by a caller is reported as is.
	 */
	private final int statusCode;

	/**
	 * Creates a new Exception with HTTP Status Code {@link #INTERNAL_SERVER_ERROR}
	 * @param errorCode the error code
	 * @param cause the root cause
	 */
	public GeminiServiceException(String errorCode, Throwable cause) {
		// Without an explicit status, every failure reported this way maps to a 500 response.
		this(INTERNAL_SERVER_ERROR, errorCode, cause);
	}
	
	/**
	 * Creates a new Exception with an arbitrary HTTP status code
	 * @param statusCode the HTTP Status code
	 * @param errorCode the error code
	 * @param cause the root cause
	 */
	public GeminiServiceException(int statusCode, String errorCode, Throwable cause) {
		// The error code becomes the exception message, so getMessage returns it for callers that
		// map errors to responses.
		super(errorCode, cause);
		this.statusCode=statusCode;
	}

	/**
	 * Creates a new Exception with HTTP Status Code {@link #INTERNAL_SERVER_ERROR}
	 * @param errorCode the error code
	 */
	public GeminiServiceException(String errorCode) {
		this(INTERNAL_SERVER_ERROR, errorCode);
	}
	
	/**
	 * Creates a new Exception with an arbitrary HTTP status code
	 * @param statusCode the HTTP Status code
	 * @param errorCode the error code
	 */
	public GeminiServiceException(int statusCode, String errorCode) {
		// A null cause is allowed, and getCause then returns null.
		this(statusCode, errorCode, null);
	}

	/**
	 * Get the HTTP Error Code
	 * @return the http status code
	 */
	public final int getStatusCode() {
		return statusCode;
	}

	
}
