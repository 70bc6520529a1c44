/*
 * Orders tuple values or cells by their cell values, and mostly gives the reverse of natural
 * order, so larger values come first. When both values are Value instances, numeric pairs go to
 * NumericValue.compareTo with the null handling. Other pairs put errors after non-errors, then
 * place nulls by the null handling and direction, and then compare text with the collator or
 * non-text values in reverse. Raw Java values (String, Double, Long or others) are coerced to
 * Double where possible and compared in reverse, with a NaN flipping the sign. In the shown paths,
 * the ascending flag only changes where nulls go.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.ibm.icu.text.Collator;

import java.util.Comparator;

/**
 * Both arguments must be TupleValue instances or both Cell instances, since a cell is read from
 * each.
 */
public class SimpleTupleValueComparator implements Comparator<Object>
{
    private Collator collator;
    private boolean ascending = true;
    private NullBehavior nullHandling = NullBehavior.ZERO;

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    private static final String INVALID_COMPARISON_OF_DATA_VALUES = "Invalid comparison of data values: ";
    private static final String COMMA = ", ";

    public SimpleTupleValueComparator(Collator theCollator, boolean asc, NullBehavior nh)
    {
        collator = theCollator;
        ascending = asc;
        nullHandling = nh;
    }

    /**
     * Compares the cell values of two tuple values or two cells. Values are
     * generally compared in reverse order; null, error and NaN values are
     * placed according to the null handling and sort direction.
     * 
     * @param o1 the first tuple value or cell
     * @param o2 the second tuple value or cell
     */
    public int compare(Object o1, Object o2)
    {
    	Cell cell1 = null;
    	Cell cell2 = null;
    	
        if ((o1 instanceof TupleValue) && (o2 instanceof TupleValue))
        {
        	cell1 = ((TupleValue) o1).getCell();
        	cell2 = ((TupleValue) o2).getCell();
        }
        else if (o1 instanceof Cell && o2 instanceof Cell)
        {
        	cell1 = (Cell) o1;
        	cell2 = (Cell) o2;
        }
        
    	Object value1 = cell1.getObjectValue();
    	Object value2 = cell2.getObjectValue();
    	
    	if(value1 instanceof Value && value2 instanceof Value)
    	{
    		if(value1 instanceof NumericValue && value2 instanceof NumericValue)
    		{
				// Negating puts larger numbers first: for 5 against 3, compareTo is positive and
				// the result is negative.
				return -1 * (((NumericValue) value1).compareTo((NumericValue) value2, nullHandling));
    		}
    		else
    		{
		        // Errors sort after all non-errors, and two errors compare as equal.
		        if (((Value) value1).isError())
		        {
		        	if (((Value) value2).isError())
		        	{
		        		return 0;
		        	}
		        
		        	return 1;
		        	
		        }
		        else
		        {
		        	if (((Value) value2).isError())
		        	{
		        		return -1;
		        	}
		        }
		        
		        // When only one side is null, the start value is 1, or -1 if value1 is null;
		        // NULL_LAST negates it and ascending negates it again. For example, NULL_FIRST
		        // with ascending and value1 null gives -1, which becomes 1.
		        if (nullHandling == NullBehavior.NULL_FIRST || nullHandling == NullBehavior.NULL_LAST)
    	        {
	            	boolean v1IsNull = ((Value) value1).isNull();
	            	boolean v2IsNull = ((Value) value2).isNull();
	            
	            	if (v1IsNull || v2IsNull)
	            	{
	            		if (v1IsNull && v2IsNull)
	            		{
	            			return 0;
	            		}
	            	
	            		int compValue = 1;
	            	
	            		if (v1IsNull)
	            		{
	            			compValue = -1;
	            		}
	            	
	            		if (nullHandling == NullBehavior.NULL_LAST)
	            		{
	            			compValue = -1 * compValue;
	            		}
	            	
	            		if (ascending)
	            		{
	            			compValue = -1 * compValue;
	            		}
	            	
	            		return compValue;
	            	}	            	
    	        }

	            boolean hasNullValue = false;
	            int compValue = 0;
	            
	    		// Non-text values: value2 is compared to value1 to reverse the order. When a null
	    		// is involved and the order is descending with NULL_LAST or ascending with
	    		// NULL_FIRST, the sign is flipped.
	    		if ((!(value1 instanceof TextValue)) && (!(value2 instanceof TextValue)))
	    		{
				    try
				    {
					    if (((Value) value1).isNull() || ((Value) value2).isNull())
	                    {
						    hasNullValue = true;
	                    }

					    compValue = ((Value) value2).compareTo(value1, nullHandling);
					    if (hasNullValue && ((!ascending && (nullHandling == NullBehavior.NULL_LAST)) || 
	        			    (ascending && (nullHandling == NullBehavior.NULL_FIRST))))
	                    {
					    compValue  = -compValue;
	                    }
					    
				    }
				    catch (XQERuntimeException xqerex)
				    {
					    // If comparing from value2's side fails, value1 is compared against value2
					    // and the result negated, which gives the same reversed order.
					    compValue = -1 * ((Value) value1).compareTo(value2, nullHandling);
				    }
				    catch (UnsupportedOperationException usoex)
				    {
					    compValue = -1 * ((Value) value1).compareTo(value2, nullHandling);
				    }

                    // a NaN on either side reverses the comparison
                    if (((Value) value1).isNumeric() && Double.isNaN(((NumericValue) value1).getDouble()) 
    					    || ((Value) value2).isNumeric() && Double.isNaN(((NumericValue) value2).getDouble()))
                    {
                        compValue *= -1;
                    }
	    		}
	    		else
	    		{	    			
		    	    // Text, or text mixed with another type: a null on one side starts as "after",
		    	    // for example value1 null against a non-null gives 1.
		    	    if (((Value) value1).isNull())
		    	    {
		    		    hasNullValue = true;
		    		    if (((Value) value2).isNull())
		    		    {
		    			    compValue = 0;
		    		    }
		    		    else
		    		    {
		    			    compValue = 1;
		    		    }
		    	    }
		    	    else if (((Value) value2).isNull())
		    	    {
		    		    hasNullValue = true;
		    		    compValue = -1;
		    	    }

        		    // Nulls are moved to the other end in these two cases; for example, ascending
        		    // with NULL_LAST turns 1 into -1.
        		    boolean ascendingNullLast = (ascending && (nullHandling == NullBehavior.ZERO_LAST 
        				    || nullHandling == NullBehavior.NULL_LAST 
        				    || nullHandling == NullBehavior.ZERO_STABLE_ELSE_LAST));
        		    boolean descendingNullFirst = (!ascending && (nullHandling == NullBehavior.ZERO_FIRST 
        				    || nullHandling == NullBehavior.NULL_FIRST 
        				    || nullHandling == NullBehavior.ZERO_STABLE_ELSE_FIRST));
        		    
        		    // Under ZERO, a null goes on to the collator comparison like any other text
        		    // value.
        		    if (hasNullValue && nullHandling != NullBehavior.ZERO)
        		    {
        			    if (ascendingNullLast || descendingNullFirst)
        			    {
        				    compValue = -compValue;
        			    }
        		    }
        		    else
        		    {
					    // The collator comparison is always made with the TextValue side as
					    // receiver, and negated when that side is value1, so text comes out in
					    // reverse collation order.
					    if (value2 instanceof TextValue)
					    {
					    	compValue = ((TextValue) value2).compareTo(value1, collator);
					    }
					    else
					    {
						    compValue = -1 * (((TextValue) value1).compareTo(value2, collator));
					    }
        		    }
    		}
	    		
	    	
	    	return compValue;
    		}
    	}

		// A String against a non-String is compared as numbers when both convert to Double.
		// Otherwise value2 is turned into a String so that the string branch below handles the
		// pair.
		if (value1 instanceof String && !(value2 instanceof String))
		{
			try
			{
				Double v1 = toDouble(value1);
				Double v2 = toDouble(value2);
				value1 = v1;
				value2 = v2;
			}
			catch (InterpreterException e)
			{
				value2 = value2 + "";
			}
		}
		
		if (value1 instanceof String)
		{
			// Arguments are swapped so that strings come out in reverse collation order.
			return collator.compare((String) value2, (String) value1);
		}
		else if (value1 instanceof Double)
		{
			if (value2 instanceof Double == false)
			{
				try
				{
					value2 = toDouble(value2);
				}
				catch (InterpreterException e)
				{
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, e,
							INVALID_COMPARISON_OF_DATA_VALUES + value1.toString() + COMMA + value2.toString());
				}
			}

			// Reversed numeric order; Double.compareTo ranks NaN above every number, and a NaN on
			// either side flips the result.
			int compValue = ((Double) value2).compareTo((Double) value1);
            // a NaN on either side reverses the comparison
            if (Double.isNaN(((Double) value1).doubleValue()) || Double.isNaN(((Double) value2).doubleValue()))
            {
                compValue *= -1;
            }

            return compValue;
		}
		else if (value1 instanceof Long)
		{
			if (false == value2 instanceof Long)
			{
				// A value2 that is not a long is compared as a double, or as text when it is not numeric.
				try
				{
					// A Long against a non-Long is compared as doubles, with a NaN in value2
					// flipping the sign; if value2 cannot convert, both sides are compared as
					// text.
					Double v2 = toDouble(value2);
					int compValue = v2.compareTo(toDouble(value1));
					if (Double.isNaN(v2.doubleValue()))
					{
						compValue *= -1;
					}
					return compValue;
				}
				catch (InterpreterException e)
				{
					return collator.compare(value2 + "", value1 + "");
				}
			}
			
			return ((Long) value2).compareTo((Long) value1);
		}
		else
		{
			// Any other pair must convert to Double, or else an XQERuntimeException is thrown that
			// names both values.
			try
			{
				Double v1 = toDouble(value1);
				Double v2 = toDouble(value2);
				value1 = v1;
				value2 = v2;
			}
			catch (InterpreterException e)
			{
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, e,
						INVALID_COMPARISON_OF_DATA_VALUES + value1.toString() + COMMA + value2.toString());
			}

			int compValue = ((Double) value2).compareTo((Double) value1);
			if (Double.isNaN(((Double) value1).doubleValue()) || Double.isNaN(((Double) value2).doubleValue()))
            {
                compValue *= -1;
            }			
			return compValue;
		}
    }

	// TypeCoercion takes no Long, so a Long is widened here.
	private static Double toDouble(Object value) throws InterpreterException
	{
		return value instanceof Long ? Double.valueOf(((Long) value).doubleValue()) : TypeCoercion.getDoubleOperand(value);
	}
}
