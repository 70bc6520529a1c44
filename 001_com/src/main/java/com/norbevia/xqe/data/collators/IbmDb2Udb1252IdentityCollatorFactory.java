/*
 * Supplies RuleBasedCollatorFactory's hooks with a fixed rule string and a cached collator
 * template stored in a static field.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class IbmDb2Udb1252IdentityCollatorFactory extends
        RuleBasedCollatorFactory {

    /**
     * Static, so all instances share one template; it stays null until setTemplate runs.
     */
    static private RuleBasedCollator template = null;
    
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
