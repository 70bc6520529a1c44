package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.Value;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 
 * Utility interpreters to deal with casting issues in MDX.
 * 
 */

public class TypeCoercion {
    private static final String ERROR_DETAIL_STR = "String, Boolean, Integer, Double, NULL";

/**
   * coerse an data into boolean
   * @param o to coerce
   * @return a boolean representation
   */
    
    public static Boolean getBooleanOperand(Object o) throws InterpreterException {
        // Null and NullObject become false; a Double is true when nonzero, and a string is true
        // only when it reads "true", ignoring case.
        if (o == null || o instanceof NullObject)
        {
            return Boolean.FALSE;
        }
        else if (o instanceof Boolean)
        {
            return (Boolean) o;
        }
        else if (o instanceof Double)
        {
            if (((Double) o).doubleValue() == 0)
            {
                return Boolean.FALSE;    
            }
            else
            {
                return Boolean.TRUE;
            }
        }
        else if (o instanceof String)
        {
            return Boolean.valueOf((String) o);
        }
        else
        {
            // Detail message is for ambiguity
            throw new InterpreterException("X01490", new String[] {o.getClass().toString(), "getBooleanOperand",
                "String, Boolean, Double" });
        }
    }
    
	/**
   * coerse an data into Double
   * @param o to coerce
   * @return a double representation
   */
    
	public static Double getDoubleOperand(Object o) throws InterpreterException {
		// Null maps to zero, booleans to 0 or 1, and a Timestamp to its milliseconds since the
		// epoch.
		if (o == null || o instanceof NullObject)
			return(Double.valueOf(0)); // null coerced to zero.
		else if (o instanceof Double)
			return(Double)o;
		else if (o instanceof Integer)
			return(new Double(((Integer)o).doubleValue()));
		else if (o instanceof Boolean) {
			if ( ! ((Boolean)o).booleanValue())
				return Double.valueOf(0);
			else
				return Double.valueOf(1);
		} else if (o instanceof String) {
			// The "#ERR" marker becomes NaN, not an exception.
			if ("#ERR".equals(o)) {
                return Double.valueOf(Double.NaN); // coerced to NaN
			}
			try {
				return Double.valueOf((String) o);
			} catch (Exception e) {
				// Something may be an invalid number, but may be a DateTime
				// instead
				Double d = getDoubleDateOperand(o);
				if(d==null)
				{
					throw new InterpreterException("X01434", new String[]{o.getClass().getSimpleName(), 
							"CMP_TYPENUMERIC"}, e);
				}
				else
				{
					return d;
				}
			}
		} else if (o instanceof Timestamp)
			return Double.valueOf( ((Timestamp)o).getTime() );
		else
		{
			//Detail message is for ambiguity
			throw new InterpreterException("X01434", new String[]{o.getClass().toString(), 
					ERROR_DETAIL_STR});
		}

	}
	
    /**
     * Null values give 0 and booleans give 0 or 1; any failure of getDouble is rethrown as an
     * InterpreterException.
     */
    public static double getDouble(Value v)
    throws InterpreterException{
        double d;
        if (v.isNull()) {
            d=0d;
        } else if (v instanceof BooleanValue) {
            boolean b=v.getBoolean();
            if (b) {
                d=1d;
            } else {
                d=0d;
            }
        } else {
           try {
               d=v.getDouble();
           } catch (Exception e) {
               throw new InterpreterException("X01434", new String[]{v.getClass().toString(), 
                       ERROR_DETAIL_STR}, e);
           }
        }
        return d;
    }

	
	/**
	* Parses the passed in string as a date and returns its time
	* as a double. If none of the date formats match, returns null.
	* 
	*/
	private static Double getDoubleDateOperand(Object o)
	{
		long time = 0;
		
		DateFormat df = null;
		
		try
		{
			// Tries the default locale pattern first, then each explicit pattern in order, and the
			// first one that parses wins.
			df = new SimpleDateFormat();
			time = df.parse((String)o).getTime();
			return new Double(time);
		}
		catch (ParseException e)
		{
		}
		
		// Order matters, because a lenient earlier pattern can accept a string that a later
		// pattern would read differently.
		String formats[] = {
				"yyyy-MM-dd HH:mm:ss", 
				"yyyy.MM.dd G 'at' HH:mm:ss z",
				"EEE, MMM d, ''yy",
				"h:mm a",
				"hh 'o''clock' a, zzzz",
				"K:mm a, z",
				"yyyyy.MMMMM.dd GGG hh:mm aaa",
				"EEE, d MMM yyyy HH:mm:ss Z",
				"HH:mm:ss",
				"yyyy-MM-dd"
		};

		for (String format : formats)
		{
			try
			{
				df = new SimpleDateFormat(format);
				time = df.parse((String)o).getTime();
				return new Double(time);
			}
			catch(ParseException e){}
		}
		
		return null;
	}
}
