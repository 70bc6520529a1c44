/*
 * Gives RuleBasedCollatorFactory a fixed rule string through getRules, and a class-wide
 * RuleBasedCollator slot that getTemplate reads and setTemplate overwrites.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

/**
 * DB Collator for CtRoman8Dictionary simulation
 */
public class CtRoman8DictionaryCollatorFactory extends RuleBasedCollatorFactory
{
    /**
     * Static, so every instance of this factory shares one template; it stays null until
     * setTemplate first stores one.
     */
    private static RuleBasedCollator template = null;
    private static final String RULES =
        "" +
        "" +
        "" +
        "" +
        "";

    protected String getRules()
    {
        return RULES;
    }

    protected RuleBasedCollator getTemplate()
    {
        return template;
    }

    protected void setTemplate(RuleBasedCollator theTemplate)
    {
        template = theTemplate;
    }
}
