/*
 * Casts string elements in a caller-supplied layout to timestamp-with-time-zone values. Each
 * non-empty string is rewritten into ISO form by the shared cast formatter, using the stored
 * formatter, field list and the timestamp-with-zone type. The result is then parsed by the
 * zone-aware timestamp parser. The formatter and field list come packed in one ObjectValue given
 * to the constructor.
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

public class XVectorCastStringToTimestampWithTZWithFormat extends XVectorFunctionStringToTimestamp
{
	private static final long serialVersionUID = 1L;
	/**
	 * Formatter describing the input layout, unpacked from index 0.
	 */
	private DateTimeFormatter dtf;
	/**
	 * Field list forwarded to the ISO rewrite, unpacked from index 1.
	 */
	private ArrayList<ChronoField> accessors;

	public XVectorCastStringToTimestampWithTZWithFormat(int columnNo, ObjectValue objectValue, int outputColumnNo) {
		super(columnNo, outputColumnNo);

		// Needs an Object array holding the formatter and then the field list; other shapes throw
		// during construction. The list's element type is not checked.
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
				// The reassignment means a parse failure reports the ISO-rewritten text. An
				// exception from the rewrite itself still reports the string as it was read.
				value = LOCALCastFormatter.getInstance().convertToISOStandardFormat(value, DataTypeFactory.getTimestampWithTZType(), accessors, dtf);
				tsUtil.parseTimestampWithTZ(value,outputVector.vector[elementNo]);
			} catch (RuntimeException e) {
				// ERROR policy: abort with a conversion error naming the value. Otherwise the
				// failing row becomes null and the batch continues.
				if (this.getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
					throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", value, "timestamp with time zone");
				else
					outputVector.setNull(elementNo);
			}
		}		
	}

}
