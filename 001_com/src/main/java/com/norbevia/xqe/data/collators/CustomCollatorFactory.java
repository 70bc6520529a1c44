package com.norbevia.xqe.data.collators;

import com.ibm.icu.text.RuleBasedCollator;

public abstract class CustomCollatorFactory implements ICustomCollatorFactory
{
	public Object newCollator() throws Exception
	{
		// Build the shared template once, then hand out copies of it
		if(this.getTemplate() == null)
			setTemplate(new RuleBasedCollator(getRules()));
		
		return getTemplate().clone();
	}
	
	public abstract String getRules();
	public abstract RuleBasedCollator getTemplate();
	public abstract void setTemplate(RuleBasedCollator theTemplate);
}
