/*
 * Casts string elements to time values using a caller-supplied layout. Each non-empty string is
 * first rewritten to ISO form by the shared cast formatter, using the stored formatter and field
 * list, and is then parsed like a plain time cast. Both the formatter and the field list arrive
 * packed together in one ObjectValue given to the constructor.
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

public class XVectorCastStringToTimeWithFormat extends XVectorFunctionStringToTimestamp
{
	private static final long serialVersionUID = 1L;
	/**
	 * Formatter describing the input's custom layout, taken from slot 0 of the constructor's
	 * object array.
	 */
	private DateTimeFormatter dtf;
	/**
	 * Time fields handed, with the formatter, to the ISO rewrite; taken from slot 1.
	 */
	private ArrayList<ChronoField> accessors;

	public XVectorCastStringToTimeWithFormat(int columnNo, ObjectValue objectValue, int outputColumnNo) {
		super(columnNo, outputColumnNo);

		// The ObjectValue must wrap an Object array of at least two entries: formatter first,
		// field list second. Otherwise construction fails with a cast or index exception. The list
		// cast is unchecked, so its element types are not verified here.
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
				// value is reassigned to the ISO form. If parsing then fails, the error reports
				// the rewritten string; if the rewrite itself fails, it reports the original
				// input.
				value = LOCALCastFormatter.getInstance().convertToISOStandardFormat(value, DataTypeFactory.getTimeType(), accessors, dtf);
				tsUtil.parseTime(value,outputVector.vector[elementNo]);
			} catch (RuntimeException e) {
				if (this.getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
					throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", value, "time");
				else
					outputVector.setNull(elementNo);
			}
		}		
	}

}
