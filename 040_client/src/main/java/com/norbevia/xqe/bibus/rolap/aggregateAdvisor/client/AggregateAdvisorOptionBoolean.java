/*
 * Carries an option with a boolean value, which is sent as the text Boolean.toString gives, "true"
 * or "false".
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;

/**
 * Class for requesting AggregateAdvisor options having boolean values.
 */
public class AggregateAdvisorOptionBoolean extends AggregateAdvisorOption
{
	private boolean value;

	protected AggregateAdvisorOptionBoolean(AggregateAdvisorOptionName theName,
			boolean theValue)
	{
		super(theName);
		// No check is made here, since both values are accepted.
		value = theValue;
	}

	@Override
	public String getValue()
	{
		return Boolean.toString(value);
	}
}
