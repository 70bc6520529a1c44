/*
 * Supplies a constant rules string and keeps one collator template in a static field, so every
 * instance shares whichever template was set last.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class CollatorOrWe8iso8859p1 extends CustomCollatorFactory {
    /**
     * Null until setTemplate runs; getTemplate returns null before then.
     */
    private static RuleBasedCollator template = null;
    private final static String RULES = "";

    public String getRules() {
        return RULES;
    }
    
    public RuleBasedCollator getTemplate() {
        return template;
    }

    @Override
    public void setTemplate(RuleBasedCollator theTemplate) {
        CollatorOrWe8iso8859p1.template = theTemplate;
    }
}
