/*
 * Gives the base factory, through overridden hooks, this collator's rule text and a static slot
 * that holds its template collator.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class IfCp819CollatorFactory extends RuleBasedCollatorFactory {
	/**
	 * Each factory class keeps its own static slot, so templates of different collators never
	 * overwrite each other.
	 */
	private static RuleBasedCollator template = null;

	// Specifies rules for the if-cp819 collator.

	private static final String RULES = "";

	protected String getRules() {
		return RULES;
	}

	protected RuleBasedCollator getTemplate() {
		return template;
	}

	protected void setTemplate(RuleBasedCollator theTemplate) {
		template = theTemplate;
	}
}
