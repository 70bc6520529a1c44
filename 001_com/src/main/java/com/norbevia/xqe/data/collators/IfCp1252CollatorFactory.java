/*
 * Gives RuleBasedCollatorFactory this class's collation rule text and a static slot for holding
 * and returning a RuleBasedCollator template.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class IfCp1252CollatorFactory extends RuleBasedCollatorFactory {
	/**
	 * Static, so all instances share one template; it stays null until setTemplate is called.
	 */
	private static RuleBasedCollator template = null;

	private static final String RULES = "";

	@Override
	protected String getRules() {
		return RULES;
	}

	@Override
	protected RuleBasedCollator getTemplate() {
		return template;
	}

	@Override
	protected void setTemplate(RuleBasedCollator theTemplate) {
		template = theTemplate;
	}
	
	

}
