/*
 * Holds the clause texts for null handling and error handling as string constants; the private
 * constructor prevents instances.
 */
package com.norbevia.xqe.function.json;

public final class JSONUtil
{
	public static final String NULL_ON_NULL = "NULL ON NULL";
	public static final String ABSENT_ON_NULL = "ABSENT ON NULL";
	
	public static final String NULL_ON_ERROR = "NULL ON ERROR";
	public static final String ERROR_ON_ERROR = "ERROR ON ERROR";
	public static final String EMPTY_ON_ERROR = "EMPTY ON ERROR";
	
	private JSONUtil()
	{
		super();		
	}
}
