/*
 * Reads the current row's column values by index as String or Integer.
 */
package com.ibm.cognos.relmd.vendor.access.results;

public interface VendorAccessResultSetValues
{
	public String stringValue(int columnIndex);
	public Integer intValue(int columnIndex);
}
