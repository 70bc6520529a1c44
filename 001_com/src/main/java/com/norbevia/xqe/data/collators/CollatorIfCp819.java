/*
 * Extends CustomCollatorFactory by supplying a fixed rule string and storing a collator template
 * for getTemplate and setTemplate.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class CollatorIfCp819 extends CustomCollatorFactory {
    /**
     * Class-wide slot: a setTemplate call on any instance replaces the template that every
     * instance returns.
     */
    private static RuleBasedCollator s_template = null;

    private static final String RULES = "";

    public String getRules() {
        return RULES;
    }

    public RuleBasedCollator getTemplate() {
        return s_template;
    }

    public void setTemplate(RuleBasedCollator theTemplate) {
        s_template = theTemplate;
    }
    
}
