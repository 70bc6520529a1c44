/*
 * Combines the base ImportRule with the query-object-child, SQL-column and database-object index
 * contracts.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SqlColumnsIndexes;

public interface ColumnsImportRules extends ImportRule, QueryObjectChildIndexes, SqlColumnsIndexes, DatabaseObjectIndexes
{
    /**
     * Returns ImportRules typed on Column from the functions package, apart from all the index
     * accessors inherited above.
     */
    ImportRules<Column> columnsImportRules();
}
