/*
 * Tests how the current property is spread over the expression's operands, using one of five
 * states parsed from the text of the setState attribute. isMet counts the operands that hold a
 * value for the property in context and how many of those values are empty. It then compares these
 * counts with the number of operands, as the chosen state requires. DONT_CARE is always met and is
 * decided before the formatter is consulted.
 */
package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertyDefinition;
import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.FormatResourceParsingException;
import com.norbevia.xqe.format.FormatService;

import java.util.Formatter;
import java.util.List;

/**
 * Represents a pattern of properties to match within an operand set.
 * 
 * <p>The pattern is matched by counting, across all operands, how many have a value for the
 * current property and how many of those values are empty.</p>
 * 
 */
public class SetPatternCondition implements ISetCondition
{
	
	public enum SetOperandState
	{
		NONE_PRESENT,
		SOME_MISSING,
		ALL_EMPTY,
		ALL_PRESENT,
		DONT_CARE;
		
    	private static final String LOGMSG_INVALID_OPERAND_STATE = "Invalid value '%s' for the setState attribute.";
    	
    	static SetOperandState parseSetOperandState(
    		String setOperandStateStr)
    		throws FormatResourceParsingException
    	{
    		SetOperandState state = null;

        	if (null == setOperandStateStr)
        	{
        		Formatter formatter = new Formatter();
    			formatter.format(LOGMSG_INVALID_OPERAND_STATE, "null");

    			String sErr = formatter.toString();
    			formatter.close();
    			
        		throw new FormatResourceParsingException(sErr);
        	}
        	
        	// Names must match exactly, including case; null and unrecognised text raise
        	// FormatResourceParsingException with the value in the message.
        	if ("nonePresent".equals(setOperandStateStr))
        	{
        		state = NONE_PRESENT;
        	}
        	else if ("someMissing".equals(setOperandStateStr))
        	{
        		state = SOME_MISSING;
        	}
        	else if ("allEmpty".equals(setOperandStateStr))
        	{
        		state = ALL_EMPTY;
        	}
        	else if ("allPresent".equals(setOperandStateStr))
        	{
        		state = ALL_PRESENT;
        	}
        	else if ("dontCare".equals(setOperandStateStr))
        	{
        		state = DONT_CARE;
        	}
        	else
        	{
        		Formatter formatter = new Formatter();
    			formatter.format(LOGMSG_INVALID_OPERAND_STATE, setOperandStateStr);

    			String sErr = formatter.toString();
    			formatter.close();
    			
        		throw new FormatResourceParsingException(sErr);
        	}
        	
        	return state;
    	}
		
	}

	private SetOperandState setState;
	
	/**
	 * Constructor for the set pattern condition
	 * @param state value from the SetOperandState enumeration
	 */
	public SetPatternCondition(SetOperandState state)
	{
		setState = state;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.format.formatter.ICondition#isMet()
	 */
	@Override
	public boolean isMet()
	{
		// Returning here means DONT_CARE needs no property in context, so it avoids the
		// IllegalStateException that getCurrentPropertyDefinition throws.
		if (setState.equals(SetOperandState.DONT_CARE))
		{
			return true;
		}
		
		ResultFormatter formatter = FormatService.getInstance().getCurrentFormatter();
		FormatPropertyDefinition propertyDefinition = formatter.getCurrentPropertyDefinition();
				
		List<FormatPropertySet> operandPropertySets = formatter.getAllOperandProperties();
		if (operandPropertySets.isEmpty())
		{
			return false;
		}
		
		int presentCount = 0;
		int emptyCount = 0;
		
		for (FormatPropertySet formatPropertySet : operandPropertySets)
		{
			FormatPropertyValue currentValue = formatPropertySet.getPropertyValue(
				propertyDefinition.getPropertyName());
			if (null != currentValue)
			{
				presentCount++;
				// emptyCount only counts values that are present, so it never exceeds
				// presentCount.
				if (currentValue.isEmpty())
				{
					emptyCount++;
				}
			}
		}
		
		// With three operands, where two hold the property and one of those two is empty,
		// presentCount is 2 and emptyCount is 1, so only SOME_MISSING is met.
		switch (setState)
		{
			case NONE_PRESENT:
				return (presentCount == 0) ? true : false;
			case SOME_MISSING:
				// Both bounds matter: no values at all is NONE_PRESENT and values in every operand
				// is ALL_PRESENT, and neither of these counts as some missing.
				return (presentCount > 0 && presentCount < operandPropertySets.size()) ? true : false;
			case ALL_EMPTY:
				// Every operand must hold the property with an empty value, since an absent value
				// is not counted as empty.
				return (emptyCount == operandPropertySets.size()) ? true : false;
			case ALL_PRESENT:
				return (presentCount == operandPropertySets.size()) ? true : false;
			default:
				return false;
		}
	}

	public SetOperandState getSetOperandState()
	{
		return setState;
	}

}
