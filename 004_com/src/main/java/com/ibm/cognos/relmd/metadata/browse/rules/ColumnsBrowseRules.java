package com.ibm.cognos.relmd.metadata.browse.rules;

import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowseRule;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectGrainSql;

/**
 * Use this interface to locate columns arising as simple results or expressions
 * involving columns.
 */
public interface ColumnsBrowseRules
extends
BrowseRule {
    //XML element tag for this element.
    public static final String TAGNAME = "columnsBrowseRules";

    //Mandatory SQL Rules are required to construct the
    //Db calls required to implement these rules.
    ObjectGrainSql getObjectGrainSql();
}
