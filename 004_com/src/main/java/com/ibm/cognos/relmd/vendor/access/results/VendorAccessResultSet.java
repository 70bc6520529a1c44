package com.ibm.cognos.relmd.vendor.access.results;

public interface VendorAccessResultSet
{
	/**
	 * Rows are read forward only, through this iterator.
	 */
	public VendorAccessResultSetIterator iterator();
	// Returns a collection of the values at the current position on the VendorAccessResultSet.
	public VendorAccessResultSetValues values();
	
	// Calls result set's native close method where appropriate,
	// and causes iterator and values to throw an exception if they are accessed.
	public void close();
}
