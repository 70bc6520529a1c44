/*
 * The shared base of both argument-rule variants: it inherits the SQL-column, query-object-child
 * and database-object indexes and adds six int accessors.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SqlColumnsIndexes;

public interface RoutineArgumentsImportRules extends ImportRule, 
    SqlColumnsIndexes, QueryObjectChildIndexes,
    DatabaseObjectIndexes
{
    int signatureIndex();
    /**
     * These five return int like signatureIndex does, though their names have no Index suffix.
     */
    int mode();
    int occurs();
    int ordinalPosition();
    int dataLevel();
    int dataLevelPosition();
}
