/*
 * Describes year-month interval types (year, month, or year to month), keeping the qualifier and
 * leading precision in the IntervalType fields. It reports a byte size of 5, or 6 for year to
 * month, and a fixed CCL length of 12. Its SQL type text is built from the qualifier's start and
 * end fields.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntervalYearMonthValue;

public class IntervalYearMonthType extends IntervalType
{
	static final long serialVersionUID = -4626683555857289270L;
	public static final String TYPE_NAME = "interval year to month";	
	private static final int CCLDTYPEYMINTERVAL_SIZE = 12;	
	public static final IntervalYearMonthType DEFAULT_INTERVALYEARMONTHTYPE = loadDefaultTypeValue();
	
	/**
	 * @return a default year to month interval type
	 */
	private static IntervalYearMonthType loadDefaultTypeValue()
	{
		return new IntervalYearMonthType();		
	}

	IntervalYearMonthType()
	{
		this(IntervalQualifier.INTERVAL_YEAR_TO_MONTH, UNKNOWN_PRECISION);
	}

	IntervalYearMonthType(IntervalQualifier pQualifier)
	{
		this(pQualifier, UNKNOWN_PRECISION);
	}

	IntervalYearMonthType(IntervalQualifier pQualifier, int leadPrecision)
	{
		// Uses type code 17 with the year-month subtype; the qualifier and leading precision are
		// set after the base constructor returns.
		super((byte) 17, DataSubType.INTERVALYMTYPE);
		qualifier = pQualifier;
		leadingPrecision = leadPrecision;		
	}

	/**
	 * Create an Interval Value
	 * @return Interval Value
	 */
	@Override
	public IValue createValue()
	{
		return DataValueFactory.createIntervalYearMonthValue(this);
	}
	
	/**
	 * @return the encoded size of a year month interval value
	 */
	@Override
	public int getEncodedValueSize()
	{
		return IntervalYearMonthValue.getEncodedSize();
	}
	/**
	 * @see com.norbevia.xqe.data.types.IDataType#sizeOf()
	 */
	@Override
	public int sizeOf()
	{
		// The size is 4 bytes for the leading field plus 1, with one more byte when a month
		// follows the year: YEAR_TO_MONTH gives 6, and YEAR or MONTH alone gives 5. getLength
		// repeats this calculation.
		int size = 4 + 1;
		if (qualifier == IntervalQualifier.INTERVAL_YEAR_TO_MONTH)
		{
			size += 1;
		}
		return size;
	}
	
	/**
	 * @see com.norbevia.xqe.data.types.IDataType#getLength()
	 */
	@Override
	public int getLength()
	{
		int size = 4 + 1;
		if (qualifier == IntervalQualifier.INTERVAL_YEAR_TO_MONTH)
		{
			size += 1;
		}
		return size;
	}
	
	/**
	 * @see com.norbevia.xqe.data.DataType#getCCLLength()
	 */
	@Override
	public int getCCLLength()
	{
		return CCLDTYPEYMINTERVAL_SIZE;
	}	
	
	@Override
	public String getSQLText()
	{
		String typeName = getTypeName();
		// Without a leading precision the text is just the uppercased type name. With one, such as
		// 4, it is INTERVAL, the start field and "(4)", then " TO " and the end field when the
		// qualifier has one, all uppercased.
		if (hasLeadingPrecision())
		{
			typeName = TYPE_NAME_PREFIX + " " + qualifier.getStartField() + "(" + leadingPrecision + ")";		
			if (qualifier.getEndField() != null)
			{
				typeName += " TO " + qualifier.getEndField();
			}
		}
		return typeName.toUpperCase();
	}		
}
