/*
 * Casts string elements written in a caller-supplied layout to timestamp values. Each non-empty
 * string is rewritten to ISO form by the shared cast formatter, using the stored formatter, field
 * list and timestamp type. It is then parsed as a plain timestamp. The constructor takes the
 * formatter and field list packed together in one ObjectValue.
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

public class XVectorCastStringToTimestampWithFormat extends XVectorFunctionStringToTimestamp
{
	private static final long serialVersionUID = 1L;
	/**
	 * Formatter for the input's custom layout, from slot 0 of the constructor's array.
	 */
	private DateTimeFormatter dtf;
	/**
	 * Fields handed to the ISO rewrite together with the formatter, from slot 1.
	 */
	private ArrayList<ChronoField> accessors;

	public XVectorCastStringToTimestampWithFormat(int columnNo, ObjectValue objectValue, int outputColumnNo) {
		super(columnNo, outputColumnNo);

		// The wrapped object must be an Object array with the formatter first and the field list
		// second. Any other shape throws here. The list cast is unchecked.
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
				// value is replaced by its ISO form. If the timestamp parse then fails, the error
				// shows the rewritten text; a failure in the rewrite shows the original input.
				value = LOCALCastFormatter.getInstance().convertToISOStandardFormat(value, DataTypeFactory.getTimestampType(), accessors, dtf);
				tsUtil.parseTimestamp(value,outputVector.vector[elementNo]);
			} catch (RuntimeException e) {
				if (this.getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
					throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", value, "timestamp");
				else
					outputVector.setNull(elementNo);
			}
		}		
	}

}
