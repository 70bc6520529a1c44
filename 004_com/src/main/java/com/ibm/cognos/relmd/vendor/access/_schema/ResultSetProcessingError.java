/*
 * Pairs an error message with the number of the result set row that failed.
 */
package com.ibm.cognos.relmd.vendor.access._schema;

public interface ResultSetProcessingError
{
	public int rowNumber();
	
	public String message();
}
