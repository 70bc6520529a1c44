/*
 * Declares nothing itself and combines ImportRule with the schema-child, database-object and
 * synonym-target indexes, taking DatabaseObjectIndexes where the SQL-object rules take
 * SqlObjectIndexes.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefSynonymTargetIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;

public interface SynonymsImportRules extends ImportRule,
	SchemaChildIndexes, DatabaseObjectIndexes, RefSynonymTargetIndexes
{
}
