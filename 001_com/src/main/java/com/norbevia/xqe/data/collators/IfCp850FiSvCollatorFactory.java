/*
 * Hands the parent collator factory a constant rule string and a per-class slot in which a built
 * RuleBasedCollator template is kept.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class IfCp850FiSvCollatorFactory extends
		RuleBasedCollatorFactory {
	/**
	 * Static, so every instance shares one template; it stays null until setTemplate is called.
	 */
	private static RuleBasedCollator template = null;
    private final static String RULES = "";

    protected String getRules()
    {
        return RULES;
    }

	protected void setTemplate(RuleBasedCollator template) {
		IfCp850FiSvCollatorFactory.template = template;
	}

	protected RuleBasedCollator getTemplate() {
		return template;
	}
}
