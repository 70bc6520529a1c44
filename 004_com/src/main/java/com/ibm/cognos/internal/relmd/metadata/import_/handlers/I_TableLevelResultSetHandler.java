/*
 * Declares a callback that receives one table or other column container, with its catalog, schema
 * and the result set holding its columns.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.handlers;

import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainer;

import java.sql.ResultSet;

public interface I_TableLevelResultSetHandler 
{
	public void handleTable(Catalog catalog, Schema schema, ColumnContainer table, ResultSet columnsResultSet) throws Exception;
}
