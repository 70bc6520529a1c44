/*
 * Supplies a rule string and a class-wide template collator through the accessors
 * CustomCollatorFactory declares.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class CollatorCtCp1252 extends CustomCollatorFactory
{	
	/**
	 * Static and shared by all instances; stays null until setTemplate is called.
	 */
	private static RuleBasedCollator template = null;

	@Override
	public String getRules()
	{
		return RULES;
	}


	private static final String RULES = 
	"";

	@Override
	public RuleBasedCollator getTemplate()
	{
		return template;
	}


	@Override
	public void setTemplate(RuleBasedCollator theTemplate)
	{
		CollatorCtCp1252.template = theTemplate;
	}
	
}
