/*
 * Import rule that exposes the record index of the accessible catalog reference, with that record
 * index type named as a constant.
 */
package com.ibm.norbevia.relmd.session.query.rules;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;

public interface AccessibleCatalogsQueryRules extends ImportRule {
    public final static String RECORDINDEXTYPE_ACCESSIBLECATALOGREF = "accessibleCatalogRef";

    public int accessibleCatalogRefRecordIndex();
}
