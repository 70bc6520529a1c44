/*
 * Has the same shape as the functions rules: it inherits the schema-child and database-object
 * indexes, and its one added accessor returns ImportRules typed on StoredProcedure.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.norbevia.relmd.metadata._schema.StoredProcedure;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;

public interface ProceduresImportRules extends ImportRule,
	SchemaChildIndexes, DatabaseObjectIndexes
{
	ImportRules<StoredProcedure> proceduresImportRules();
}
