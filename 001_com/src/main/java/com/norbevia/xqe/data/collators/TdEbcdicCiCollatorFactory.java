package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

/**
 * Returns RuleBasedCollators built from a shared, lazily stored template.
 * Singleton implementation of the template.
 */
public class TdEbcdicCiCollatorFactory extends RuleBasedCollatorFactory {

  private static RuleBasedCollator template = null;

  //The rules are hard-coded in this class
  private static final String RULES = 
      "";

  protected String getRules() {
    return RULES;
  }

  /* (non-Javadoc)
   * Singleton implementation of the template
   * @see com.norbevia.xqe.data.collators.RuleBasedCollatorFactory#getTemplate()
   */
  protected RuleBasedCollator getTemplate() {
    return template;
  }

  /* (non-Javadoc)
   * Singleton implementation of the template
   * @see com.norbevia.xqe.data.collators.RuleBasedCollatorFactory#setTemplate(com.ibm.icu.text.RuleBasedCollator)
   */
  protected void setTemplate(RuleBasedCollator theTemplate) {
    template = theTemplate;
  }

}
