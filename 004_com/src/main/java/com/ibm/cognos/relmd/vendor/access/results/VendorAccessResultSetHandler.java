package com.ibm.cognos.relmd.vendor.access.results;

public interface VendorAccessResultSetHandler
{
	// The value types at every column index could change with every record.
	// This method handles a single record in a result set.
	// Note that result set navigation is always forward and is through iterator methods only.
	public void handleResultSetRecord(VendorAccessResultSetValues record);
	
	/**
	 * Called after the last record has been handled.
	 */
	public void done();
}
