/*
 * Supplies RuleBasedCollatorFactory with an empty rule string and a template that getTemplate and
 * setTemplate read and write.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class IfCp850DeEnEsFrItNlCollatorFactory extends RuleBasedCollatorFactory
{
	/**
	 * Static and private to this class, so it is shared by its instances but kept apart from other
	 * factories' templates.
	 */
	private static RuleBasedCollator template = null;

    // no tailoring rules
    private final static String rules = 
            ""
    ;

    protected String getRules() 
    {
        return rules;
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
