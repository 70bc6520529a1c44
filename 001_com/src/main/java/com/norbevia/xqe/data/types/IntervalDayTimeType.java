/*
 * Describes day-time interval types, from a single day, hour, minute or second field up to day to
 * second. Each type holds a qualifier and leading precision from IntervalType, plus an optional
 * fractional-seconds precision. The qualifier sets the byte size reported by sizeOf and getLength
 * and the shape of the SQL type text, while getCCLLength stays at 24 whatever the qualifier.
 * Values are created through DataValueFactory and bound to this type.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntervalDayTimeValue;

public class IntervalDayTimeType extends IntervalType
{
	static final long serialVersionUID = -7597211022949863509L;
	public static final String TYPE_NAME = "interval day to time";	
	/**
	 * -1 (UNKNOWN_PRECISION) means no fractional-seconds precision was given;
	 * hasFractionalPrecision tests exactly this value.
	 */
	private int fractionalSecondsPrecision = UNKNOWN_PRECISION;
	private static final int CCLDTYPEINTERVAL2_SIZE = 24;	
	/**
	 * The default is day to second, with no leading or fractional precision set.
	 */
	public static final IntervalDayTimeType DEFAULT_INTERVALDAYTIMETYPE = loadDefaultTypeValue();
	
	/**
	 * @return a default day to second interval type
	 */
	private static IntervalDayTimeType loadDefaultTypeValue()
	{
		return new IntervalDayTimeType();		
	}

	IntervalDayTimeType()
	{
		this(IntervalQualifier.INTERVAL_DAY_TO_SECOND, UNKNOWN_PRECISION);
	}

	IntervalDayTimeType(IntervalQualifier pQualifier)
	{
		this(pQualifier, UNKNOWN_PRECISION);
	}

	IntervalDayTimeType(IntervalQualifier pQualifier, int leadPrecision)
	{
		super((byte) 60, DataSubType.INTERVALDTTYPE);
		qualifier = pQualifier;
		leadingPrecision = leadPrecision;		
	}

	/**
	 * The chained constructor sets the qualifier and leading precision first. The fractional value
	 * is assigned afterwards, so the field initializer's -1 does not overwrite it.
	 */
	IntervalDayTimeType(IntervalQualifier pQualifier, int leadPrecision, int fSecondsPrecision)
	{
		this(pQualifier, leadPrecision);
		fractionalSecondsPrecision = fSecondsPrecision;
	}
	
	public void setFractionalSecondsPrecision(int fSecondsPrecision)
	{
		fractionalSecondsPrecision = fSecondsPrecision;
	}

	public int getFractionalSecondsPrecision()
	{
		return fractionalSecondsPrecision;
	}
	
	/**
	 * Create an Interval2Value
	 * @return Interval Value
	 */
	@Override
	public IValue createValue()
	{
		return DataValueFactory.createIntervalDayTimeValue(this);
	}
	
	/**
	 * @return the encoded size of a day time interval value
	 */
	@Override
	public int getEncodedValueSize()
	{
		return IntervalDayTimeValue.getEncodedSize();
	}	
	
	// sizes: 1 byte header, 4 bytes per leading int field, 1 byte per byte field
	@Override
	public int sizeOf()
	{
		// Worked cases: INTERVAL_DAY_TO_SECOND gives 1 + 4+1+1+1+4 = 12, HOUR_TO_SECOND gives 11
		// and MINUTE_TO_SECOND gives 10. A qualifier not listed, such as INTERVAL_UNKNOWN or a
		// year-month qualifier, falls to the default and yields 1.
		int size = 1;
		switch (qualifier)
		{
			case INTERVAL_DAY:
				size  += 4;
				break;
			case INTERVAL_HOUR:
				size  += 4;
				break;						
			case INTERVAL_MINUTE:
				size  += 4;
				break;						
			case INTERVAL_SECOND:
				size  += 4;
				break;						
			case INTERVAL_DAY_TO_HOUR:
				size  += 4 + 1;
				break;						
			case INTERVAL_DAY_TO_MINUTE:
				size  += 4 + 1 + 1;
				break;						
			case INTERVAL_DAY_TO_SECOND:
				size  += 4 + 1 + 1 + 1 + 4;
				break;						
			case INTERVAL_HOUR_TO_MINUTE:
				size += 4 + 1;
				break;						
			case INTERVAL_HOUR_TO_SECOND:
				size += 4 + 1 + 1 + 4;
				break;						
			case INTERVAL_MINUTE_TO_SECOND:
				size += 4 + 1 + 4;
				break;
			default:
				// We shouldn't get here...
				break;
		}
		return size;
	}
	
	@Override
	public int getLength()
	{
		// Uses the same table as sizeOf, so the two methods return equal values; a change to one
		// case must be mirrored in the other to keep them in agreement.
		int size = 1;
		switch (qualifier)
		{
			case INTERVAL_DAY:
				size  += 4;
				break;
			case INTERVAL_HOUR:
				size  += 4;
				break;						
			case INTERVAL_MINUTE:
				size  += 4;
				break;						
			case INTERVAL_SECOND:
				size  += 4;
				break;						
			case INTERVAL_DAY_TO_HOUR:
				size  += 4 + 1;
				break;						
			case INTERVAL_DAY_TO_MINUTE:
				size  += 4 + 1 + 1;
				break;						
			case INTERVAL_DAY_TO_SECOND:
				size  += 4 + 1 + 1 + 1 + 4;
				break;						
			case INTERVAL_HOUR_TO_MINUTE:
				size += 4 + 1;
				break;						
			case INTERVAL_HOUR_TO_SECOND:
				size += 4 + 1 + 1 + 4;
				break;						
			case INTERVAL_MINUTE_TO_SECOND:
				size += 4 + 1 + 4;
				break;
			default:
				// We shouldn't get here...
				break;
		}
		return size;
	}	
	
	/**
	 * @see com.norbevia.xqe.data.DataType#getCCLLength()
	 */
	@Override
	public int getCCLLength()
	{
		return CCLDTYPEINTERVAL2_SIZE;
	}

	@Override
	public boolean hasFractionalPrecision()
	{
		// Overrides the base answer of false, so among the interval types only day-time intervals
		// can report a fractional precision.
		return fractionalSecondsPrecision != UNKNOWN_PRECISION;
	}

	@Override
	public String getSQLText()
	{
		// The start field is appended as it is returned; the final toUpperCase applies to every
		// part of the text.
		String typeName = TYPE_NAME_PREFIX + " " + qualifier.getStartField();
		// For a lone SECOND field, the fractional precision is printed only together with the
		// leading precision. Leading 5 with fractional 3 gives "(5,3)", leading 5 alone gives
		// "(5)", and a fractional precision alone prints nothing.
		if (qualifier == IntervalQualifier.INTERVAL_SECOND)
		{
			if (hasLeadingPrecision())
			{
				if (hasFractionalPrecision())
				{
					typeName += "(" + leadingPrecision + "," + getFractionalSecondsPrecision() + ")";
				}
				else
				{
					typeName += "(" + leadingPrecision + ")";
				}
			}
		}
		else
		{
			if (hasLeadingPrecision())
			{
				typeName += "(" + leadingPrecision + ")";		
			}
			// Qualifiers with an end field add " TO " and that field. The fractional precision is
			// appended only when the end field is second: day to second with leading 2 and
			// fractional 6 ends in "(2) TO SECOND(6)".
			if (qualifier.getEndField() != null)
			{
				typeName += " TO " + qualifier.getEndField().toUpperCase();
				if (qualifier.getEndField().equalsIgnoreCase("second") && hasFractionalPrecision())
				{
					typeName += "(" + getFractionalSecondsPrecision() + ")";
				}
			}
		}
		return typeName.toUpperCase();
	}
}
