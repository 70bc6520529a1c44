/*
 * A vendor access function that finds the default catalog and schema for a database user name,
 * following its query rules, and passes the result to its handler.
 */
package com.ibm.cognos.relmd.session.query.functions;

import com.ibm.cognos.relmd.session._schema.DefaultCatalogSchema;
import com.ibm.norbevia.relmd.session.query.rules.DefaultCatalogSchemaQueryRules;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessFunction;
import com.ibm.cognos.relmd.xmlapi.ApiElement;
import com.ibm.cognos.relmd.xmlapi.Handler;

public interface DefaultCatalogSchemaQuery
	extends 
		VendorAccessFunction,
		ApiElement
{
	public DefaultCatalogSchemaQueryRules defaultCatalogSchemaQueryRules();

	public String dbUserName();
	public Handler<DefaultCatalogSchema> defaultCatalogSchemaHandler();
}
