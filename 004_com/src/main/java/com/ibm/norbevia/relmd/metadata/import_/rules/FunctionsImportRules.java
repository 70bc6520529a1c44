/*
 * Merges the base import rule with the schema-child and database-object index contracts, and its
 * one added method exposes ImportRules typed on UserDefinedFunction.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.norbevia.relmd.metadata._schema.UserDefinedFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;

public interface FunctionsImportRules extends ImportRule, 
	SchemaChildIndexes, DatabaseObjectIndexes
{
	ImportRules<UserDefinedFunction> functionsImportRules();
}
