/*
 * A vendor access execution that exposes the session access it runs against.
 */
package com.ibm.cognos.relmd.session.access;

import com.ibm.norbevia.relmd.vendor.access.VendorAccessExecution;

public interface SessionAccessFunction
	extends 
		VendorAccessExecution
{
    public SessionAccess sessionAccess();
}
