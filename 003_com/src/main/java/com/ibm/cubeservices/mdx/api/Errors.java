package com.ibm.cubeservices.mdx.api;

import java.text.MessageFormat;

/**
 * This class defines constants for locale-independant, integer exception error codes.
 */
public class Errors {
	/** Exception code: Attempt to use an InetCube object to cube an Analysis Service data source */
	public static final int ERR_NOT_CUBING_ENGINE_DATASOURCE = 1;

	/** Exception code: Generic error - use this when there is no other suitable message */
	public static final int ERR_UNKNOWN_ERROR = 2;
	/** Exception code: Internal error. Ideally, these messages would never occur. */
	public static final int ERR_INTERNAL_ERROR = 3;
	/** Exception code: Generic server-side error */
	public static final int ERR_SERVER_ERROR = 4;

	/** Exception code: Attempt to retrieve list of available InetCube datasources failed. */
	public static final int ERR_CANT_GET_DATASOURCES = 5;
	/** Exception code: Attempt to perform an operation on a non-calculated member as though it were a calculated member. */
	public static final int ERR_NOT_A_CALULATED_MEMBER = 6;
	/**
	 * Exception code: Attempt to use a cube handle for a cube on which a repository
	 * deletion or modification command has been executed.
	 */
	public static final int ERR_STALE_CUBE_HANDLE = 7;

	/**
	 * Exception code: User has made a call into the ICube API using an object that was
	 * previously retrieved from the cube, but can no longer identify a repository object.
	 */
	public static final int ERR_NO_SUCH_CUBE_METADATA_OBJECT = 8;

	/**
	 * Exception code: Attempt to use a closed connection
	 */
	public static final int ERR_CLOSED_CONNECTION = 9;
	/**
	 * Exception code: Attempt to use a closed resultset
	 */
	public static final int ERR_CLOSED_RESULTSET = 10;

	/** 
	 * Exception code: DrillthroughResultSet exception
	 */
	public static final int ERR_INVALID_LOCATION_OR_ORDINAL = 11;
	
	/** 
	 * Exception code: Invalid metadata object name
	 */
	public static final int ERR_INVALID_METADATA_OBJECT_NAME = 12;

	/**
	 * Get the message corresponding to the error code.
	 * 
	 * @param errcode
	 *            exception error code
	 * @return Message for the given error code.
	 */
	public static String getMessage(int errcode) {
		// Every code currently yields the same generic text naming the number, e.g. code 4 gives
		// "Error 4 occurred.".
		String msg = getMessageFromFile(errcode);
		return msg;
	}
	/**
	 * Get the message corresponding to the error code and substitute the appropriate values
	 * 
	 * @param errcode
	 *            exception error code
	 * @param substValues
	 *            values substituted into the message
	 * @return Message for the given error code.
	 */
	public static String getMessage(int errcode, Object[] substValues) {
		String msg = getMessageFromFile(errcode);
		// The generic text has no {n} placeholders, so substValues do not appear in the result;
		// MessageFormat still treats quotes and braces in the text as syntax.
		MessageFormat mf = new MessageFormat(msg);
		return mf.format(substValues);
	}

	/**
	 * Get the message corresponding to the error code.
	 * 
	 * @param errcode
	 *            exception error code
	 * @return Generic message naming the error code.
	 */
	private static String getMessageFromFile(int errcode) {
		// Messages come only from this string; no file or resource bundle is read.
		return "Error " + errcode + " occurred.";
	}
}
