/*
 * Forward-only cursor; next() reports whether another row is now current.
 */
package com.ibm.cognos.relmd.vendor.access.results;

public interface VendorAccessResultSetIterator
{
	public boolean next();
}
