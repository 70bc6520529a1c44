package com.ibm.cognos.relmd.metadata.browse.rules;

import com.ibm.cognos.relmd.metadata.browse.rules.query.BrowseRule;
import com.ibm.cognos.relmd.metadata.browse.rules.query.SystemableObjectBrowseRule;

/**
 * Use this interface to locate procedures
 * that are real sources of browsable metadata.
 */
public interface ProceduresBrowseRules
extends BrowseRule, SystemableObjectBrowseRule {
    //XML element tag for this element.
    public static final String TAGNAME = "proceduresBrowseRules";
}
