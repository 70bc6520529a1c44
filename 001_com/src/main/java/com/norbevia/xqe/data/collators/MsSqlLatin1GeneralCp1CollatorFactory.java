/*
 * Supplies the parent collator factory with a fixed rule string, and stores and returns a template
 * collator that this class keeps for itself.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class MsSqlLatin1GeneralCp1CollatorFactory extends
		RuleBasedCollatorFactory {
	private static RuleBasedCollator template = null;
    private final static String RULES = "";

    protected String getRules()
    {
        return RULES;
    }

	protected void setTemplate(RuleBasedCollator template) {
		// Writes the static field, so the new template replaces any earlier one for all instances.
		MsSqlLatin1GeneralCp1CollatorFactory.template = template;
	}

	protected RuleBasedCollator getTemplate() {
		return template;
	}
}
