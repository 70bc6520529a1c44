/*
 * Gives the factory base class a fixed rules string and a class-wide cached collator template.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class CollatorCtIso1Dictionary extends CustomCollatorFactory {

    private static final String RULES = ""; 

    /**
     * Static, so all instances share one template; it stays null until setTemplate stores one.
     */
    private static RuleBasedCollator template = null;
    public String getRules() { return RULES; }
    public RuleBasedCollator getTemplate() { return template; }
    public void setTemplate(RuleBasedCollator theTemplate) { template = theTemplate; }
}
