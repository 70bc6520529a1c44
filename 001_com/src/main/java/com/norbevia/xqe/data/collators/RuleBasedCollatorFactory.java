package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

/**
 * Produces a tailored RuleBasedCollator defined by the static data structure
 * returned by getRules().
 * This is a statefull class; it uses the first-created rule-based collator
 * as a template for subsequent collators.
 */
public abstract class RuleBasedCollatorFactory implements ICustomCollatorFactory {
	/**
	 * Creates a new rule-based collator based on the rules returned by
	 * getRules().
	 * This method retains the first-created RuleBasedCollator as a template
	 * from which subsequent collators are cloned.  
	 * @return An instance of a rule-based collator.
	 */
	public Object newCollator()
		throws Exception
	{
		if (getTemplate() == null) {
			setTemplate(new RuleBasedCollator(getRules()));
		}
		return getTemplate().clone();
	}

	/**
	 * Returns a static (declared-final) data structure containing the rules
	 * used to define the collation routine which this factory implements.
	 * @return a String that is compatible with the ICU syntax for tailoring
	 * rules.
	 */
	protected abstract String getRules();
	
	/**
	 * Returns the Collator that was created first, and used as a template
	 * from which all newly created Collator instances are cloned.
	 * @return The Collator that was created first, and used as a template
	 * from which all newly created Collator instances are cloned.
	 */
	protected abstract RuleBasedCollator getTemplate();

	/**
	 * Retains the given Collator instance as the template from which all
	 * newly created Collator instances are cloned.
	 */
	protected abstract void setTemplate(RuleBasedCollator theTemplate);
}
