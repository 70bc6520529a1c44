package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class CollatorIfCp850DeEnEsFrItNl extends CustomCollatorFactory {

    private static RuleBasedCollator template =  null;
    
    private static final String RULES = 
            "";

    /**
     * Get the rules associated with the subclassed collator. 
     * 
     * @see com.norbevia.xqe.data.collators.CustomCollatorFactory#getRules()
     * 
     * @return a String containing the rules of the subclassed collator,
     *         and an empty String if the subclassed collator has no rules
     */
    public String getRules() {
        
        return RULES;
    }


    /**
     * Get the template associated with the subclassed collator.
     *  
     * @see com.norbevia.xqe.data.collators.CustomCollatorFactory#getTemplate()
     * 
     * @return the collator that's passed in to be used as the base of comparison
     *         associated with this subclassed collator, and null if the default -
     *         the root ICU collation - is used.
     */
    public RuleBasedCollator getTemplate() {
        return  template;
    }


    /** 
     * Set the template associated with the subclassed collator.
     * 
     * @see com.norbevia.xqe.data.collators.CustomCollatorFactory#setTemplate(RuleBasedCollator)
     * 
     * @param theTemplate
     *         The collator that will be used as the base of comparison.
     */
    public void setTemplate(RuleBasedCollator theTemplate) {
        template  = theTemplate;
    }
}
