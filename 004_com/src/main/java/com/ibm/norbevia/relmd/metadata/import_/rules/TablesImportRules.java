/*
 * Joins the schema-child indexes, ImportRule and the database-object indexes, then adds one
 * accessor that returns ImportRules typed on Table. Java gives the order of the extends list no
 * meaning.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;

public interface TablesImportRules extends
	SchemaChildIndexes, ImportRule, DatabaseObjectIndexes
{
	ImportRules<Table> tablesImportRules();
}
