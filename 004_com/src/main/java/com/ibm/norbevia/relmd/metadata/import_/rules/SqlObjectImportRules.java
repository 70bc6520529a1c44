/*
 * Declares no members of its own and joins ImportRule with the schema-child, SQL-object and
 * synonym-target index contracts in one type.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefSynonymTargetIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SqlObjectIndexes;

public interface SqlObjectImportRules extends ImportRule,
	SchemaChildIndexes, SqlObjectIndexes, RefSynonymTargetIndexes
{
}
