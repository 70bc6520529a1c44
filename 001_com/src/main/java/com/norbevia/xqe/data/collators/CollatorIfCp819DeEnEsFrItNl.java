/*
 * Returns its rule string and stores a collator template in a static field, so all instances of
 * this class share one template.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class CollatorIfCp819DeEnEsFrItNl extends CustomCollatorFactory {
	/**
	 * Stays null until setTemplate runs, so getTemplate returns null before then.
	 */
	private static RuleBasedCollator template = null;
	// No tailoring rules
	private static final String RULES =
		""					// $NON-NLS-1$
	;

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
