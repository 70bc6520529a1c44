/*
 * Bundles a JDBC connection with the vendor access handler, the event handler, the rule sets and
 * the session that database access needs. The deprecated run methods of VendorAccess take this
 * bundle as their only source of connection context.
 */
package com.ibm.norbevia.relmd.vendor;

import com.ibm.cognos.relmd.session.Session;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.access.DatabaseAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;

import java.sql.Connection;

public interface VendorAccessConnection {
	public Connection jdbcConnection();

	public VendorAccessHandler vendorAccessHandler();

	public SessionQueryRules sessionQueryRules();

	public DatabaseAccessRules databaseAccessRules();

	public DatabaseAccessHandler databaseAccessEventHandler();

	public Session session();

}
