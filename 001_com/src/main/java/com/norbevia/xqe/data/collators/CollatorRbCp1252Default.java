/*
 * Supplies a rule string to the inherited factory, and keeps one ICU collator template for it.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class CollatorRbCp1252Default extends CustomCollatorFactory {
	/**
	 * Declared here, so it is separate from other subclasses' templates; null until setTemplate
	 * runs.
	 */
	private static RuleBasedCollator template = null;

	private static final String RULES = "";

	@Override
	public String getRules() {
		return RULES;
	}

	@Override
	public RuleBasedCollator getTemplate() {
		return template;
	}

	@Override
	public void setTemplate(RuleBasedCollator theTemplate) {
		template = theTemplate;
	}

}
