/*
 * Builds session values: a default catalog schema from two names, and a session from that schema
 * and the accessible catalog refs. It also hands out the access and query toolkits that work
 * against a live connection.
 */
package com.ibm.cognos.relmd.session;

import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session._schema.DefaultCatalogSchema;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.cognos.relmd.session.query.SessionQueryToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;

import java.sql.Connection;

public interface SessionToolkit
{   
	public Session session
		(
		    DefaultCatalogSchema defaultCatalogSchema,
		    ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet
        );    

	public DefaultCatalogSchema defaultCatalogSchema
        (
            String defaultCatalogName, 
            String defaultSchemaName
        );    

	/**
	 * Deprecated; it builds a session straight from a JDBC connection, query rules and a results
	 * holder.
	 */
	@Deprecated
	public Session queriedSession
		(
			String dataSourceName,
			Connection connection,
			SessionQueryRules queryRules,
			VendorAccessResults vendorAccessResults
		);
	
    public SessionAccessToolkit sessionAccessToolkit();
    public SessionQueryToolkit sessionQueryToolkit();
}
