/*
 * Carries an option with a long value, sent as decimal text, so -5 becomes "-5". Unlike the int
 * option, no range check is made.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;

/**
 * Class for requesting AggregateAdvisor options having long values.
 */
public class AggregateAdvisorOptionLong extends AggregateAdvisorOption
{
	private long value;

	protected AggregateAdvisorOptionLong(AggregateAdvisorOptionName theName,
			long theValue)
	{
		super(theName);
		value = theValue;
	}

	@Override
	public String getValue()
	{
		return Long.toString(value);
	}
}
