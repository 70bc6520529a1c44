/*
 * Gives the base factory its own rule string and a cached collator template, kept apart from other
 * collator classes.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class CollatorTdAsciiCi extends CustomCollatorFactory
{
   /**
    * A private static field separate from CollatorTdAscii's, so setting one template leaves the
    * other unchanged.
    */
   private static RuleBasedCollator template = null; //Cached value for re-use
   private static final String RULES = "";
   
   public String getRules()
   {
      return RULES;
   }
   
   public RuleBasedCollator getTemplate()
   {
      return template;
   }
   
   public void setTemplate(RuleBasedCollator theTemplate)
   {
      template = theTemplate;
   }
   
}
