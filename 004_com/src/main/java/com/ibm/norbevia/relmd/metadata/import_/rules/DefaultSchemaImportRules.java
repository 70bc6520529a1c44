/*
 * Extends ImportRule with two record-index accessors and with names for their index types.
 */
package com.ibm.norbevia.relmd.metadata.import_.rules;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;

public interface DefaultSchemaImportRules extends ImportRule
{
    /**
     * Interface fields are implicitly public, static and final, so these two strings are constants
     * even without the final keyword.
     */
    static String RECORDINDEXTYPE_DEFAULTCATALOG = "defaultCatalog";
    static String RECORDINDEXTYPE_DEFAULTSCHEMA = "defaultSchema";
    
    int defaultCatalogRecordIndex();
    int defaultSchemaRecordIndex();
}
