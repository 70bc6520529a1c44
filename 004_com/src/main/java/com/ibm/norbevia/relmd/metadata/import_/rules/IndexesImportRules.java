/*
 * Declares record indexes for storage type, uniqueness, sort order and index name, plus a
 * RefColumnIndexes accessor, on top of the query-object-child and database-object indexes.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefColumnIndexes;

public interface IndexesImportRules extends ImportRule, QueryObjectChildIndexes, DatabaseObjectIndexes
{
    int storageTypeRecordIndex();
    int isUniqueRecordIndex();
    RefColumnIndexes refColumnRules();
    int sortOrderRecordIndex();
    /**
     * Interface methods are public whether or not the modifier is written, so this member behaves
     * like its siblings.
     */
    public int indexNameRecordIndex();
}
