/*
 * Gives a fixed rule string and holds a RuleBasedCollator template, set through setTemplate, for
 * later getTemplate calls.
 */
package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public class CollatorIbmDb2MvsE37Identity extends CustomCollatorFactory
{

	private static final String RULES = "";
	/**
	 * One class-wide value; getTemplate returns null before any setTemplate call.
	 */
	private static RuleBasedCollator template = null;

	@Override
	public String getRules()
	{
		return RULES;
	}

	@Override
	public RuleBasedCollator getTemplate()
	{
		return template;
	}

	@Override
	public void setTemplate(RuleBasedCollator theTemplate)
	{
		template = theTemplate;
	}
}
