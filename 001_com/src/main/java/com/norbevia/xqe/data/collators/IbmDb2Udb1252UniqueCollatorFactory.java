package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

/**
 * Implementation of the <tt>RuleBasedCollatorFactory</tt> for the DB2 UDB 1252
 * sort order.
 * 
 * See the description in <tt>RuleBasedCollatorFactory</tt>.
 */
public class IbmDb2Udb1252UniqueCollatorFactory extends RuleBasedCollatorFactory {

    static private RuleBasedCollator template = null;
    
    // we don't implement tailoring using RBC, for this collation
    final static private String RULES = "";
    
    protected String getRules() {
        return RULES;
    }
	
	protected RuleBasedCollator getTemplate() {
		return template;
	}
	
	protected void setTemplate(RuleBasedCollator theTemplate) {
		template = theTemplate;
    }
	
}
