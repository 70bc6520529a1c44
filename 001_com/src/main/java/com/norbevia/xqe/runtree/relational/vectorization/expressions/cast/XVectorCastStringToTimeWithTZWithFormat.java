/*
 * Casts string elements in a caller-supplied layout to time-with-time-zone values. Each non-empty
 * string is rewritten to ISO form by the shared cast formatter, with the stored formatter and
 * field list and the time-with-zone type. The result is then parsed by the zone-aware time parser.
 * The constructor unpacks the formatter and field list from one ObjectValue.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.providers.relational.LOCALCastFormatter;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.ObjectValue;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorFunctionStringToTimestamp;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.ArrayList;

public class XVectorCastStringToTimeWithTZWithFormat extends XVectorFunctionStringToTimestamp
{
	private static final long serialVersionUID = 1L;
	/**
	 * Formatter for the input's custom layout, read from index 0 of the constructor's array.
	 */
	private DateTimeFormatter dtf;
	/**
	 * Field list passed along to the ISO rewrite, read from index 1.
	 */
	private ArrayList<ChronoField> accessors;

	public XVectorCastStringToTimeWithTZWithFormat(int columnNo, ObjectValue objectValue, int outputColumnNo) {
		super(columnNo, outputColumnNo);

		// Requires an Object array holding the formatter then the field list. A different shape
		// throws during construction. The generic list cast is unchecked.
		Object[] objects = (Object[]) objectValue.getObject();

		dtf = (DateTimeFormatter) objects[0];
		accessors = (ArrayList<ChronoField>) objects[1];
	}

	@Override
	protected void getResult(TimestampColumnVector outputVector, StringColumnVector inputVector, int elementNo)
	{
		String value = inputVector.vector[elementNo];
		
		if(inputVector.isNull[elementNo] || value.isEmpty())
			outputVector.setNull(elementNo);
		else {
			try {
				// value now holds the ISO form. A later parse failure reports this rewritten text,
				// while a failure inside the rewrite reports the original string.
				value = LOCALCastFormatter.getInstance().convertToISOStandardFormat(value, DataTypeFactory.getTimeWithTZType(), accessors, dtf);				
				tsUtil.parseTimeWithTZ(value,outputVector.vector[elementNo]);
			} catch (RuntimeException e) {
				// ERROR policy: throw a conversion error naming the value. Any other policy: mark
				// this row null and continue.
				if (this.getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
					throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", value, "time with time zone");
				else
					outputVector.setNull(elementNo);
			}
		}		
	}

}
