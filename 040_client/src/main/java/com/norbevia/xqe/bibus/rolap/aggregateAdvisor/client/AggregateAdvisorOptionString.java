/*
 * Carries an option with a text value, which is rejected at construction if it is missing.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACException;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACMessageKeys;

/**
 * Class for requesting AggregateAdvisor options having String values.
 */
public class AggregateAdvisorOptionString extends AggregateAdvisorOption
{
	private String value;

	protected AggregateAdvisorOptionString(AggregateAdvisorOptionName theName,
			String theValue) throws AACException
	{
		super(theName);
		// The value is assigned before validation because validateValue checks this field.
		value = theValue;
		validateValue();
	}

	@Override
	public String getValue()
	{
		return value;
	}

	private void validateValue() throws AACException
	{
		// Only null and zero length are rejected. A single space has length 1 and passes.
		if (value == null || value.length() == 0)
		{
			throw new AACException(
					AACMessageKeys.OPT_InvalidValueForOptionString,
					name.toString());
		}
	}	
}
