/*
 * Inherits the query-object-child and database-object indexes, then adds RefColumnIndexes and
 * RefUniqueKeyIndexes accessors and a foreign-key name record index.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefColumnIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefUniqueKeyIndexes;

public interface ForeignKeysImportRules extends ImportRule, QueryObjectChildIndexes, DatabaseObjectIndexes
{
    /**
     * The column rules and the key rules each come as a plain accessor and a ForGeneric accessor,
     * and both accessors of a pair return the same type.
     */
    RefColumnIndexes exportedColumnsRules();
    RefColumnIndexes exportedColumnsRulesForGeneric();
    RefUniqueKeyIndexes importedKeyRules();
    RefUniqueKeyIndexes importedKeyRulesForGeneric();
    int foreignKeyNameRecordIndex();
}
