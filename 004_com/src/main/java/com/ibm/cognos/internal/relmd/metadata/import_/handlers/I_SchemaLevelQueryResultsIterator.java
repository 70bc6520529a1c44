/*
 * Declares a cursor over schema-level query results, where next() steps forward and the getters
 * give the catalog, schema and vendor result set at the current position.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.handlers;

import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;

public interface I_SchemaLevelQueryResultsIterator
{
	public boolean next();
	public Catalog getCurrentCatalog();
	public Schema getCurrentSchema();
	public VendorAccessResultSet getCurrentResultSet();
}
