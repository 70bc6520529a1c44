/*
 * Creates SessionAccess objects in three ways. The first takes explicit parameters and a prebuilt
 * session. The second takes a vendor access connection. The third takes a JDBC connection plus
 * parameters, rules and results, with no session passed in.
 */
package com.ibm.cognos.relmd.session.access;

import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;

import java.sql.Connection;

public interface SessionAccessToolkit
{
	
	public SessionAccess sessionAccess
		(
			ConnectionParameters connectionParameters,
			Session session,
			SessionQueryRules sessionQueryRules,
			VendorAccessResults vendorAccessResults
		);
		
    /**
     * Everything comes from the single vendor connection argument.
     */
    public SessionAccess sessionAccess
        (
            VendorAccessConnection connection
        );

    public SessionAccess sessionAccess
        (
            Connection jdbcConnection, 
            ConnectionParameters connectionParameters, 
            SessionQueryRules sessionQueryRules,
            VendorAccessResults results
        );

}
