/*
 * Declares a callback that receives each result set record with its catalog and schema, and one
 * completion notice at the end.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.handlers;

import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Schema;

import java.sql.ResultSet;

public interface I_SchemaLevelResultsHandler 
{
	public void handleResultSetRecord(Catalog catalog, Schema schema, ResultSet resultSet) throws Exception;
	public void handleCompletion();
}
