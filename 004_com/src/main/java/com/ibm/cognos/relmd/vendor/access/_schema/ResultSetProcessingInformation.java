/*
 * Pairs an informational message with the number of the result set row it concerns.
 */
package com.ibm.cognos.relmd.vendor.access._schema;

public interface ResultSetProcessingInformation
{
	public int rowNumber();
	
	public String message();
}
