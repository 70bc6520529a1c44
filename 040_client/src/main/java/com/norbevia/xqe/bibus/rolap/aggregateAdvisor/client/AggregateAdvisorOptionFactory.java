/*
 * Builds the option subclass that matches the Java type of the value. The client's option check
 * needs this subclass to match the value type registered for the name, so callers must use the
 * overload for that type.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACException;

/**
 * Factory for creating AggregateAdvisorOption objects having various types.
 */
public class AggregateAdvisorOptionFactory
{
	public static AggregateAdvisorOption createOption(
			AggregateAdvisorOptionName name, boolean value)
	{
		return new AggregateAdvisorOptionBoolean(name, value);
	}

	/**
	 * The int and String overloads can throw AACException because those constructors validate the
	 * value; the boolean and long overloads do not.
	 */
	public static AggregateAdvisorOption createOption(
			AggregateAdvisorOptionName name, int value) throws AACException
	{
		return new AggregateAdvisorOptionInt(name, value);
	}

	public static AggregateAdvisorOption createOption(
			AggregateAdvisorOptionName name, long value)
	{
		return new AggregateAdvisorOptionLong(name, value);
	}

	public static AggregateAdvisorOption createOption(
			AggregateAdvisorOptionName name, String value) throws AACException
	{
		return new AggregateAdvisorOptionString(name, value);
	}
}
