/*
 * Carries an int option and checks it at construction against the range registered for its name,
 * so an out-of-range instance is never created.
 */
package com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client;

import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionName;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorOptionValueConstraintInt;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACException;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.client.exception.AACMessageKeys;

/**
 * Class for requesting AggregateAdvisor options having int values.
 */
public class AggregateAdvisorOptionInt extends AggregateAdvisorOption
{
	private int value;

	protected AggregateAdvisorOptionInt(AggregateAdvisorOptionName theName,
			int theValue) throws AACException
	{
		super(theName);
		// The value must be stored before validation, because validateValue reads it and formats
		// it through getValue.
		value = theValue;
		validateValue();
	}

	@Override
	public String getValue()
	{
		return Integer.toString(value);
	}

	private void validateValue() throws AACException
	{
		AggregateAdvisorOptionValueConstraintInt valueConstraint = AggregateAdvisorOptionValueConstraintInt
				.getValue(name);
		// A name with no registered constraint accepts any int.
		if (valueConstraint == null)
		{
			return;
		}

		int minValue = valueConstraint.getMinValue();
		int maxValue = valueConstraint.getMaxValue();
		// Both bounds are inclusive. With a range of 1 to 100, the values 1 and 100 pass, while 0
		// throws and reports "0", "1" and "100".
		if (value < minValue || value > maxValue)
		{
			throw new AACException(AACMessageKeys.OPT_InvalidValueForOptionInt,
					name, getValue(), Integer.toString(minValue),
					Integer.toString(maxValue));
		}
	}
}
