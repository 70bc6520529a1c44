package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorPropertyName;

/**
 * A property passed with an AggregateAdvisor request, or returned in its reply.
 */
public class AggregateAdvisorProperty
{
	/**
	 * The version of the recommendations this client writes; sent with every stored
	 * recommendation.
	 */
	public static final AggregateAdvisorProperty PROPERTY_CLIENT_VERSION = new AggregateAdvisorProperty(
			AggregateAdvisorPropertyName.CLIENT_VERSION, "1");

	/**
	 * The user the server records when the request names none.
	 */
	public static final AggregateAdvisorProperty PROPERTY_USERID_ANONYMOUS = new AggregateAdvisorProperty(
			AggregateAdvisorPropertyName.USER_ID, "Anonymous");

	/**
	 * Both fields are set only by the constructor, so the shared constants above never change.
	 */
	private String name;
	private String value;

	public AggregateAdvisorProperty(AggregateAdvisorPropertyName theName,
			String theValue)
	{
		name = theName.toString();
		// The value is stored as given and may be null; a null theName fails on the line above.
		value = theValue;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
