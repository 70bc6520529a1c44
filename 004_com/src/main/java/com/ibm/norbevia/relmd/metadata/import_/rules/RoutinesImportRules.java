/*
 * Adds a single routine-type record index to the schema-child and database-object index contracts
 * that it inherits along with ImportRule.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;

public interface RoutinesImportRules extends ImportRule,
	SchemaChildIndexes, DatabaseObjectIndexes
{
	int routineTypeRecordIndex();
}
