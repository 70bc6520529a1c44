/*
 * Adds a RefColumnIndexes accessor and a unique-key name record index to the query-object-child
 * and database-object index contracts. The index rules declare the same RefColumnIndexes accessor.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefColumnIndexes;

public interface UniqueKeysImportRules extends ImportRule, QueryObjectChildIndexes, DatabaseObjectIndexes
{
	RefColumnIndexes refColumnRules();
	int uniqueKeyNameRecordIndex();
}
