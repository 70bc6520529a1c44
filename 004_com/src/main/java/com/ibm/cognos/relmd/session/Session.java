/*
 * Describes a database session by its default catalog and schema and by a referenceable set of the
 * catalogs it can access.
 */
package com.ibm.cognos.relmd.session;

import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session._schema.DefaultCatalogSchema;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface Session
	extends 
		ApiElement
{
    public DefaultCatalogSchema defaultCatalogSchema();

    public ReferenceableSet<AccessibleCatalogRef> accessibleCatalogsSet();
}
