/*
 * Shared string constants for the MDDS provider: XML element and attribute names, boolean text,
 * bracket delimiters used when building member unique names, and the error code that marks a
 * cancelled query, plus an enum naming MDDS value types.
 */
package com.norbevia.xqe.data.providers.olap.mdds.util;

public class MDDSConstants {

	public static final String MET_RES_INVAID_VALUE = "Invalid value in MDDS metadata response.";
	public static final String EMPTY_STR = "";
	public static final String TRUE = "TRUE";
	public static final String FALSE = "FALSE";
	public static final String EQUAL = "=";
	/**
	 * The edge iterator wraps NOMEMBER in these brackets, so a hierarchy named [H] yields the
	 * member name [H].[NOMEMBER].
	 */
	public static final String OPEN_BRACKET = "[";
	public static final String CLOSE_BRACKET = "]";
	public static final String XA_CAPTION = "Caption";
	public static final String XA_LOCALE = "locale";
	public static final String XE_RESPONSE = "response";
	public static final String XA_VALUE = "value";
	public static final String XA_CONNECTION_ID = "connectionID";
	public static final String XC_CONNECTION_ID_CONTENT = "***";
	
	/** Message appearing in the exception thrown when a client cancels a query */
	public static final String MDDS_QUERY_CANCELLED_EXCEPTION = "RSA-ERR-0007";
	/**
	 * Represents the data types of MDDS values
	 */
	public enum MDDSTypes
	{
		Bigint,
		Date,
		Datetime,
		Float,
		Long,
		String,
		Time
	}
}
