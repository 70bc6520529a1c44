package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatPropertySet;
import com.norbevia.xqe.format.FormatPropertyValue;
import com.norbevia.xqe.format.FormatResourceParsingException;

import java.util.Formatter;

/**
 * Used by SearchCondition to evaluate a single criterion.
 *
 */
public class Criterion
{

    /**
     * Defines the comparison operators supported in the format spec for comparing
     * a named property against a value.
     * <p>The classic EQ and NEQ equality operators are supported.</p>
     * 
     *
     */
    public enum CriterionComparisonOperator
    {
        /** Equality operator: <b>eq</b> */
        EQ,
        /** Not equals operator: <b>neq</b> */
        NEQ;
        
    	private static final String LOGMSG_INVALID_COMPARATOR = "Invalid value '%s' for the attribute 'comparison'.";
    	
    	/**
    	 * Matching is exact and case-sensitive, so "EQ" or "Eq" is rejected; null is reported as
    	 * the text null rather than dereferenced.
    	 */
    	static CriterionComparisonOperator parseCriterionComparatorEnum(
    		String criterionComparatorStr)
    		throws FormatResourceParsingException
    	{
    		// Every path either assigns a constant or throws, so null is never returned.
    		CriterionComparisonOperator comparator = null;
    		
    		if (null == criterionComparatorStr)
    		{
    			Formatter formatter = new Formatter();
    			formatter.format(LOGMSG_INVALID_COMPARATOR, "null");

    			String sErr = formatter.toString();
    			formatter.close();
    			
    			throw new FormatResourceParsingException(sErr);
    		}
    		
    		if ("eq".equals(criterionComparatorStr))
    		{
    			comparator = CriterionComparisonOperator.EQ;
    		}
    		else if ("neq".equals(criterionComparatorStr))
    		{
    			comparator = CriterionComparisonOperator.NEQ;
    		}
    		else
    		{
    			Formatter formatter = new Formatter();
    			formatter.format(LOGMSG_INVALID_COMPARATOR, criterionComparatorStr);

    			String sErr = formatter.toString();
    			formatter.close();
    			
    			throw new FormatResourceParsingException(sErr);
    		}
    		
    		return comparator;
    	}
    	
    }
    
    private String propName;
    private CriterionComparisonOperator op;
    private String val;
    
    /**
     * 
     * @param propertyName String name of a format property that has been defined in Library V5_format
     * @param operator a CriterionComparisonOperator value
     * @param value String literal to be compared with the string value of the format property in a FormatPropertySet
     */
    public Criterion(
    	String propertyName, 
    	CriterionComparisonOperator operator,
    	String value)
    {
    	propName = propertyName;
    	op = operator;
    	val = value;
    }
    
    /**
     * 
     * @return String name of the property to test the criterion against
     */
    public String getPropertyName()
    {
    	return propName;
    }
    
    /**
     * 
     * @return the CriterionComparisonOperator to use in the criterion comparison
     */
    public CriterionComparisonOperator getComparisonOperator()
    {
    	return op;
    }
    
    /**
     * 
     * @return String value to compare to the format property value in a FormatPropertySet
     */
    public String getValue()
    {
    	return val;
    }
    
    /**
     * <p>Evaluates to true if the specified FormatPropertySet contains a value for the named property
     * that satisfies the criterion.</p>
     * 
     * <ul>
     * <li>If the name property does not exist in the FormatPropertySet, then 
     * this method returns true only if the comparison operator is NEQ.</li>
     * <li>If the name property exists in the FormatPropertySet, this method
     * compares the string value of the property to the value of the criterion to determine
     * the result.</li>
     * </ul>
     * 
     * @param operandSet FormatPropertySet to be evaluated in the criterion
     * @return true if the FormatPropertySet satisfies the criterion, false otherwise.
     * @see #getComparisonOperator()
     * @see #getPropertyName()
     * @see #getValue()
     * @see com.norbevia.xqe.format.FormatPropertySet
     */
    public boolean isMet(
    	FormatPropertySet operandSet)
    {
		FormatPropertyValue value = operandSet.getPropertyValue(propName);
		if (null == value)
		{
    		// A missing property can never equal the literal, so only NEQ is satisfied; EQ fails
    		// even when the literal itself is null.
    		return (op.equals(CriterionComparisonOperator.NEQ)) ? true : false;
		}
		else
		{
			// The property's string value is the receiver, so a null criterion value compares
			// unequal rather than failing.
			boolean propertyEqualsValue = 
				(value.getStringValue().equals(val)) ? true : false;
			// Any operator other than EQ or NEQ, including null, falls through to false.
			if (
				(op.equals(CriterionComparisonOperator.EQ) && propertyEqualsValue) ||
				(op.equals(CriterionComparisonOperator.NEQ) && (!propertyEqualsValue)))
			{
				return true;
			}
            else 
            {
                return false;
            }
		}

    }

}
