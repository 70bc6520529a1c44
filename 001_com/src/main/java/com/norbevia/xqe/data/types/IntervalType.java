/*
 * Base class for interval data types. It holds an interval qualifier and a leading precision,
 * which the year-month and day-time subclasses set in their constructors. Qualifiers map to and
 * from a bit mask of PRECISION_* flags, one bit per field from year (32) down to second (1).
 * getPrecision builds the mask from the qualifier and the static getQualifier(int) reads one back.
 * Type names come from the qualifier's descriptor, and exact equivalence compares only qualifiers.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;

public abstract class IntervalType extends DataType
{
	static final long serialVersionUID = 2956124479365978808L;	
	protected static final String TYPE_NAME_PREFIX = "interval";
	/**
	 * Starts as INTERVAL_UNKNOWN until a subclass constructor or setQualifier replaces it.
	 */
	protected IntervalQualifier qualifier = IntervalQualifier.INTERVAL_UNKNOWN;
	/**
	 * -1 (UNKNOWN_PRECISION) marks a leading precision that was not set; hasLeadingPrecision and
	 * the SQL text builders test for it.
	 */
	protected int leadingPrecision = UNKNOWN_PRECISION;	
	public static final int DEFAULT_LEADING_PRECISION = 9;
	public static final int MINIMUM_NON_FRACTIONAL_PRECISION = 1;
	public static final int UNKNOWN_PRECISION = -1;
	/**
	 * Each PRECISION_* constant is a distinct bit, so a set of fields can be combined with OR
	 * without collisions.
	 */
	public static final int PRECISION_YEAR = 32;
	public static final int PRECISION_MONTH = 16;	
	public static final int PRECISION_DAY = 8;
	public static final int PRECISION_HOUR = 4;
	public static final int PRECISION_MINUTE = 2;
	public static final int PRECISION_SECOND = 1;

	protected IntervalType(byte dType, DataSubType subType)
	{
		super(dType, subType);
	}

	@Override
	public String getTypeName()
	{
		return TYPE_NAME_PREFIX + " " + qualifier.getDescriptor();
	}
	
	public void setQualifier(IntervalQualifier theQualifier)
	{
		qualifier = theQualifier;
	}

	public IntervalQualifier getQualifier()
	{
		return qualifier;
	}
	
	/**
	 * Maps a combination of PRECISION_* bits to its interval qualifier
	 * @param precision
	 * @return the qualifier, or INTERVAL_UNKNOWN
	 */
	public static IntervalQualifier getQualifier(int precision)
	{
		// Only the thirteen listed masks map to a qualifier; 8|4|2 = 14, for example, gives
		// INTERVAL_DAY_TO_MINUTE. Any other value returns INTERVAL_UNKNOWN. This includes 0, a
		// mask with a gap such as DAY|MINUTE (10), and a mask spanning both families such as
		// MONTH|DAY (24).
		IntervalQualifier q = IntervalQualifier.INTERVAL_UNKNOWN;
		switch (precision)
		{
			case PRECISION_YEAR:
				q = IntervalQualifier.INTERVAL_YEAR;
				break;
			case (PRECISION_YEAR | PRECISION_MONTH):
				q = IntervalQualifier.INTERVAL_YEAR_TO_MONTH;
				break;
			case (PRECISION_MONTH):
				q = IntervalQualifier.INTERVAL_MONTH;
				break;
			case (PRECISION_DAY):
				q = IntervalQualifier.INTERVAL_DAY;
				break;
			case (PRECISION_DAY | PRECISION_HOUR):
				q = IntervalQualifier.INTERVAL_DAY_TO_HOUR;
				break;
			case (PRECISION_DAY | PRECISION_HOUR | PRECISION_MINUTE):
				q = IntervalQualifier.INTERVAL_DAY_TO_MINUTE;
				break;
			case (PRECISION_DAY | PRECISION_HOUR | PRECISION_MINUTE | PRECISION_SECOND):
				q = IntervalQualifier.INTERVAL_DAY_TO_SECOND;
				break;
			case (PRECISION_HOUR):
				q = IntervalQualifier.INTERVAL_HOUR;
				break;
			case (PRECISION_HOUR | PRECISION_MINUTE):
				q = IntervalQualifier.INTERVAL_HOUR_TO_MINUTE;
				break;
			case (PRECISION_HOUR | PRECISION_MINUTE | PRECISION_SECOND):
				q = IntervalQualifier.INTERVAL_HOUR_TO_SECOND;
				break;				
			case (PRECISION_MINUTE):
				q = IntervalQualifier.INTERVAL_MINUTE;
				break;
			case (PRECISION_MINUTE | PRECISION_SECOND):
				q = IntervalQualifier.INTERVAL_MINUTE_TO_SECOND;
				break;				
			case (PRECISION_SECOND):				
				q = IntervalQualifier.INTERVAL_SECOND;
				break;				
			default:				
		}
		return q;
	}

	public void setLeadingPrecision(int precision)
	{
		leadingPrecision = precision;
	}

	public int getLeadingPrecision()
	{
		return leadingPrecision;
	}
	
	@Override
	public String toString()
	{		
		return  TYPE_NAME_PREFIX + " " + qualifier.getDescriptor();
	}
	
	/**
	 * @see com.norbevia.xqe.data.DataType#getPrecision()
	 */
	@Override
	public int getPrecision()
	{
		// Inverse of getQualifier(int) for each of the thirteen qualifiers listed, so
		// getQualifier(getPrecision()) gives back the same qualifier; INTERVAL_HOUR_TO_SECOND, for
		// example, yields 4|2|1 = 7. INTERVAL_UNKNOWN and any unlisted qualifier give 0, which
		// maps back to INTERVAL_UNKNOWN.
		int precision = 0;
		switch (qualifier)
		{
			case INTERVAL_YEAR:
				precision = IntervalType.PRECISION_YEAR;			
				break;
			case INTERVAL_MONTH:				
				precision = IntervalType.PRECISION_MONTH;			
				break;
			case INTERVAL_YEAR_TO_MONTH:
				precision = IntervalType.PRECISION_YEAR | IntervalType.PRECISION_MONTH;			
				break;
			case INTERVAL_DAY:
				precision = IntervalType.PRECISION_DAY;						
				break;
			case INTERVAL_HOUR:
				precision = IntervalType.PRECISION_HOUR;			
				break;
			case INTERVAL_MINUTE:
				precision = IntervalType.PRECISION_MINUTE;						
				break;
			case INTERVAL_SECOND:
				precision = IntervalType.PRECISION_SECOND;						
				break;
			case INTERVAL_DAY_TO_HOUR:
				precision = IntervalType.PRECISION_DAY | IntervalType.PRECISION_HOUR;
				break;						
			case INTERVAL_HOUR_TO_MINUTE:
				precision = IntervalType.PRECISION_HOUR | IntervalType.PRECISION_MINUTE;
				break;						
			case INTERVAL_DAY_TO_MINUTE:
				precision = IntervalType.PRECISION_DAY | IntervalType.PRECISION_HOUR | IntervalType.PRECISION_MINUTE;
				break;						
			case INTERVAL_DAY_TO_SECOND:
				precision = IntervalType.PRECISION_DAY | IntervalType.PRECISION_HOUR | IntervalType.PRECISION_MINUTE | IntervalType.PRECISION_SECOND;
				break;						
			case INTERVAL_HOUR_TO_SECOND:
				precision = IntervalType.PRECISION_HOUR | IntervalType.PRECISION_MINUTE | IntervalType.PRECISION_SECOND;
				break;						
			case INTERVAL_MINUTE_TO_SECOND:
				precision = IntervalType.PRECISION_MINUTE | IntervalType.PRECISION_SECOND;
				break;
			default:	
				// We shouldn't get here...
			break;
		}
		return precision;
	}
	
	public boolean hasPrecision()
	{
		// Always true for interval types, because the precision they report is the field mask from
		// getPrecision.
		return true;
	}
	
	public boolean hasLeadingPrecision()
	{
		return leadingPrecision != UNKNOWN_PRECISION;
	}
	
	public boolean hasFractionalPrecision()
	{
		// Base answer; the day-time subclass overrides it to report whether a fractional-seconds
		// precision is set.
		return false;
	}	
	
	@Override
	public boolean exactlyEquivalent(Object obj)
	{
		// Only the qualifier is compared. Two intervals with the same qualifier but different
		// leading or fractional precision therefore count as exactly equivalent, and a
		// non-interval object, including null, gives false.
		if (!(obj instanceof IntervalType)) return false;
		
		return getQualifier().equals(((IntervalType)obj).getQualifier());
	}		
}
