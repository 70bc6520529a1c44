package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

/**
 * The specific factory of custom collators, for Cp1252.
 */
public class CollatorIfCp1252DeEnEsFrItNl extends CustomCollatorFactory {
    private static RuleBasedCollator template = null;
    
    private static final String RULES = 
        "";

    /**
     * This function defines the collation rules, that means the actual collation order.
     * 
     * @return A string containing the rules.
     */
    @Override
    public String getRules() {
        return RULES;
    }

    /**
     * {@link CustomCollatorFactory#template}
     */
    @Override
    public RuleBasedCollator getTemplate() {
        return CollatorIfCp1252DeEnEsFrItNl.template;
    }

    
    /**
     * {@link CustomCollatorFactory#template}
     */
    @Override
    public void setTemplate(final RuleBasedCollator theTemplate) {
        CollatorIfCp1252DeEnEsFrItNl.template = theTemplate;
    }
}
