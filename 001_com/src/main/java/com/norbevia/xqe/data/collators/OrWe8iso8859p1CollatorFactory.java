/*
 * Gives the parent collator factory a constant rule string, plus a static field holding the
 * template collator that is stored and read back through the subclass hooks.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class OrWe8iso8859p1CollatorFactory extends
		RuleBasedCollatorFactory {
   private static RuleBasedCollator template = null;
   private final static String RULES = "";

   protected String getRules()
   {
       return RULES;
   }

   protected void setTemplate(RuleBasedCollator template)
   {
       OrWe8iso8859p1CollatorFactory.template = template;
   }

   protected RuleBasedCollator getTemplate()
   {
       // Null until setTemplate has run once for this class.
       return template;
   }
}
