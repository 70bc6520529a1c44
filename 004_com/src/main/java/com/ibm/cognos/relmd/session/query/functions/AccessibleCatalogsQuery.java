/*
 * A vendor access function that looks up the catalogs a session can access, following its query
 * rules, and passes the catalog refs it finds to its handler.
 */
package com.ibm.cognos.relmd.session.query.functions;

import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.norbevia.relmd.session.query.rules.AccessibleCatalogsQueryRules;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessFunction;
import com.ibm.cognos.relmd.xmlapi.ApiElement;
import com.ibm.cognos.relmd.xmlapi.Handler;

public interface AccessibleCatalogsQuery
	extends 
		VendorAccessFunction,
		ApiElement
{
	public AccessibleCatalogsQueryRules accessibleCatalogsQueryRules();
	public Handler<AccessibleCatalogRef> accessibleCatalogRefHandler();
}
