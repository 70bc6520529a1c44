/*
 * Overrides the three RuleBasedCollatorFactory hooks: getRules returns a constant rule string, and
 * the template accessors read and write one shared static collator.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

/**
 * DB Collator for IbmDb2MvsE37Identity simulation
 */
public class IbmDb2MvsE37IdentityCollatorFactory extends RuleBasedCollatorFactory
{
    /**
     * Starts null and is kept per class, so the other factory keeps its own template apart from
     * this one.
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
