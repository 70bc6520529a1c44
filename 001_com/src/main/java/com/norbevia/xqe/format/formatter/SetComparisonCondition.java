/*
 * Decides whether the current property's values agree across all operands of the expression being
 * formatted. The comparator is parsed from the text of the "comparison" attribute. isMet reads the
 * formatter's current property definition and operand sets, so a property must be in context when
 * it runs. Each operand's value is compared with the first operand's value: EQ is met when all of
 * them match, NEQ when any differ, and neither is met when a value is missing.
 */
package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.FormatResourceParsingException;
import com.norbevia.xqe.format.FormatService;

import java.util.Formatter;
import java.util.Iterator;
import java.util.List;

/**
 * Represents an equals or not-equals comparison operator for an operand set.
 * <p>The current property's value in each operand is compared with its value in the first
 * operand; the condition fails if any operand lacks the property.</p>
 * 
 *
 */
public class SetComparisonCondition implements ISetCondition
{
	
	public enum SetComparatorEnum
	{
		EQ,
		NEQ;
		
    	private static final String LOGMSG_INVALID_COMPARATOR = "Invalid value '%s' for the attribute 'comparison'.";
    	
    	static SetComparatorEnum parseSetComparatorEnum(
    		String setComparatorStr)
    		throws FormatResourceParsingException
    	{
    		SetComparatorEnum comparator = null;
    		
        	// Only the exact lowercase strings "eq" and "neq" are accepted; null and any other
        	// text, including "EQ", raise FormatResourceParsingException.
        	if (null == setComparatorStr)
        	{
        		Formatter formatter = new Formatter();
        		formatter.format(LOGMSG_INVALID_COMPARATOR, "null");

    			String sErr = formatter.toString();
    			formatter.close();
    			
        		throw new FormatResourceParsingException(sErr);
        	}
        	
        	if ("eq".equals(setComparatorStr))
        	{
        		comparator = SetComparatorEnum.EQ;
        	}
        	else if ("neq".equals(setComparatorStr))
        	{
        		comparator = SetComparatorEnum.NEQ;
        	}
        	else
        	{
        		Formatter formatter = new Formatter();
        		formatter.format(LOGMSG_INVALID_COMPARATOR, setComparatorStr);

    			String sErr = formatter.toString();
    			formatter.close();
    			
        		throw new FormatResourceParsingException(sErr);
        	}
        	
        	return comparator;
    	}
	}
		
	private SetComparatorEnum setComparator;

	/**
	 * 
	 * @param comparator SetComparatorEnum value for the comparator of the setCondition
	 */
	public SetComparisonCondition(
		SetComparatorEnum comparator)
	{
		setComparator = comparator;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.format.formatter.ICondition#isMet()
	 */
	@Override
	public boolean isMet()
	{
		ResultFormatter formatter = FormatService.getInstance().getCurrentFormatter();
		// Throws IllegalStateException when the formatter has no property in context.
		FormatPropertyDefinition propertyDefinition = formatter.getCurrentPropertyDefinition();
				
		List<FormatPropertySet> operandPropertySets = formatter.getAllOperandProperties();
		if (operandPropertySets.isEmpty())
		{
			return false;
		}
		
		Iterator<FormatPropertySet> operandItr = operandPropertySets.iterator();
		FormatPropertyValue firstValue = operandItr.next().getPropertyValue(
			propertyDefinition.getPropertyName());
		// A missing value in the first operand makes the condition false for both EQ and NEQ.
		if (null == firstValue)
		{
			return false;
		}
		
		// With a single operand the loop never runs, so the operands count as equal: EQ is met and
		// NEQ is not.
		boolean operandsAreEqual = true;
		while (operandItr.hasNext())
		{
			FormatPropertyValue currentValue = 
				operandItr.next().getPropertyValue(propertyDefinition.getPropertyName());
			// The loop keeps going after a mismatch, so a missing value in any later operand still
			// returns false; for the values A, B and missing, neither comparator is met.
			if (null == currentValue)
			{
				return false;
			}
			
			if (!firstValue.equals(currentValue))
			{
				operandsAreEqual = false;
			}
		}
			
		if (
			(setComparator.equals(SetComparatorEnum.EQ) && operandsAreEqual) ||
			(setComparator.equals(SetComparatorEnum.NEQ) && (!operandsAreEqual)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public SetComparatorEnum getComparator()
	{
		return setComparator;
	}

}
