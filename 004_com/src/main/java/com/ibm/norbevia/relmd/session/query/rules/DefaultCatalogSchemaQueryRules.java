/*
 * Import rule giving the record indexes where the default catalog and the default schema are
 * found, with each record index type named as a constant.
 */
package com.ibm.norbevia.relmd.session.query.rules;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;

public interface DefaultCatalogSchemaQueryRules extends ImportRule {
    public final static String RECORDINDEXTYPE_DEFAULTCATALOG = "defaultCatalog";
    public final static String RECORDINDEXTYPE_DEFAULTSCHEMA = "defaultSchema";

    public int defaultCatalogRecordIndex();

    public int defaultSchemaRecordIndex();
}
