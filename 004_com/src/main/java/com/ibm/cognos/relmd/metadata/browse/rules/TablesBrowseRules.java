package com.ibm.cognos.relmd.metadata.browse.rules;

import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowseRule;
import com.ibm.cognos.relmd.metadata.browse.rules.query.SchemaLevelBrowseQuery;
import com.ibm.cognos.relmd.metadata.browse.rules.query.SystemableObjectBrowseRule;

/**
 * Use this interface to locate tables
 * that are real sources of browsable metadata.
 */
public interface TablesBrowseRules
extends BrowseRule, SchemaLevelBrowseQuery, SystemableObjectBrowseRule {
    //XML element tag for this element.
    public static final String TAGNAME = "tablesBrowseRules";
}
