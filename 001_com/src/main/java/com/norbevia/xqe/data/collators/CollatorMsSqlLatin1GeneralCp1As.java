package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class CollatorMsSqlLatin1GeneralCp1As extends CustomCollatorFactory {

    private static RuleBasedCollator template = null;
    
    private static final String RULES = 
        "";
    
    
    /**
	 * Get the template rules.
	 * 
	 * @return String of rules to be added to created collator.
	 */
    public String getRules() {
        return RULES;
    }
    
    /**
	 * Get the collator that was loaded scratch.
	 * 
	 * @return RuleBasedCollator the template collator.
	 */
    public RuleBasedCollator getTemplate() {
        return CollatorMsSqlLatin1GeneralCp1As.template;
    }

    /**
	 * Set the template created from scratch.
	 * 
	 * @param theTemplate the newly created collator.
	 */
	public void setTemplate(RuleBasedCollator theTemplate) {
	    CollatorMsSqlLatin1GeneralCp1As.template = theTemplate;
	}

}
