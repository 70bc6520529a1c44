package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;

/**
 * Base class for requesting AggregateAdvisor options. Each subclass holds a value of the type that
 * its option name declares, and gives it as text for the request.
 */
public abstract class AggregateAdvisorOption
{
	/**
	 * The option's name, as it is written in requests and replies.
	 */
	protected String name;

	protected AggregateAdvisorOption(AggregateAdvisorOptionName theName)
	{
		// The name's text is taken once here and never changes; a null theName fails right here.
		name = theName.toString();
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the option's value as it is written in requests.
	 */
	public abstract String getValue();
}
