package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

/**
 * As a factory this collator is used to define the rule-based collation
 * to be used when we sort objects in an ebcdic order.
 */
public class TdEbcdicCollatorFactory extends RuleBasedCollatorFactory {

	// Template collator shared by all instances of this factory.
	static private RuleBasedCollator template = null;

	// ICU rule-based collation rules.
	static private final String RULES = "";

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
