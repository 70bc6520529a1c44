/*
 * Declares a cursor over table extraction results, giving the catalog, schema, table and result
 * set at the current position.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.iterators;

import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.Table;

import java.sql.ResultSet;

public interface I_TablesExtractionIterator 
{
	public boolean next();
	public Catalog getCurrentCatalog();
	public Schema getCurrentSchema();
	public Table getCurrentTable();
	public ResultSet getCurrentResultSet();
}
