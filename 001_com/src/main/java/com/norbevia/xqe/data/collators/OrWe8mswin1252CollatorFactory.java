/*
 * Gives the inherited collator factory a constant rule string and a RuleBasedCollator template.
 * The template is kept in this class's own static field, so every instance shares one cached
 * template.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class OrWe8mswin1252CollatorFactory
    extends RuleBasedCollatorFactory {
    //=========================================================================
    // Static data and methods

    private static RuleBasedCollator template = null;

    private static final String RULES = "";

    //=========================================================================
    // Superclass

    @Override
    protected String getRules() {
        return RULES;
    }

    @Override
    protected RuleBasedCollator getTemplate() {
        return template;
    }
	
    /**
     * Replaces the class-wide template, so every instance's getTemplate returns this value from
     * then on.
     */
    @Override
    protected void setTemplate(RuleBasedCollator theTemplate) {
        template = theTemplate;
    }
}
