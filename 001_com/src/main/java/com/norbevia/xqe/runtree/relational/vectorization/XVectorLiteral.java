/*
 * Holds one constant and writes it into a vector batch column, or returns it as a row value. The
 * public setValue maps the value's data type to a CCL type code and stores the value in the
 * matching typed field. evaluate switches on that code to choose the column vector subclass to
 * fill. executeImpl serves the row-based path from the original Value object, and capture reads
 * only the output column before delegating.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntervalValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * Vectorized representation of a literal (constant) value
 * 
 *
 */
public class XVectorLiteral extends XVectorExpression {
	private static final long serialVersionUID = 1;

	/**
	 * Index into batch.columns that evaluate writes and getColumnNo reports.
	 */
	private int outputColumnNo;
	private Value valueObj;
	protected long longValue = 0;
	private double doubleValue = 0;
	private String stringValue = null;
	private BigDecimal decimalValue = null;
	private TimestampColumnVector.UnixTimestamp uxTimestamp;
	private IntervalColumnVector.IntervalStruct intervalValue;
	// CCL type code of the value, selects the field holding it
	private byte type;

	@Override
	public int getType() {
		return XNodeTypeEnum.XVECTORLITERAL;
	}

	/**
	 * Execute the vectorized literal in a row-based context
	 * <p>
	 * This is normally not called since both row and vector execution engines come
	 * together at scan and sink operators.
	 * </p>
	 */
	@Override
	protected IValue executeImpl(XDataContext context) {
		// A text value without a collator is rebuilt as a new value of the same data type using
		// the context's local collator, with the string copied over; valueObj itself is not
		// changed.
		Value returnValue = valueObj;
		if (valueObj instanceof TextValue && ((TextValue) valueObj).getCollator() == null) {
			returnValue = (Value) valueObj.getDataType().createValue(context.getLocalCollator());

			returnValue.set(valueObj.getString());
		}

		return returnValue;
	}

	/**
	 * The branch order decides the stored form. Boolean and integer both take the long path. A
	 * date becomes its millisecond count under CCLDTYPEINT64, so evaluate writes it into a
	 * LongColumnVector. Any type no earlier branch matches falls through to getBigDecimal.
	 */
	public void setValue(int outputColumn, IDataType dType, Value inValue) {
		valueObj = inValue;
		outputColumnNo = outputColumn;
		if (dType.isBoolean() || dType.isInteger()) {
			setValue(inValue.getLong());
		} else if (dType.isApproximateNumeric()) {
			setValue(inValue.getDouble());
		} else if (dType.isTextType()) {
			setValue(inValue.getString());
		} else if (dType.isDate()) {
			setValue(((DateValue) inValue).getMilliseconds());
		} else if (dType.isTime() || dType.isTimestamp()) {
			setValue((DateTimeValue) inValue);
		} else if (dType.isInterval()) {
			setValue((IntervalValue) inValue);
		} else {
			setValue(inValue.getBigDecimal());
		}
	}

	private void setValue(long value) {
		type = DataTypeCode.CCLDTYPEINT64;
		// Each overload fills stringValue, which dumpExtraInfo prints as the value attribute.
		stringValue = String.valueOf(value);
		longValue = value;
	}

	private void setValue(double value) {
		type = DataTypeCode.CCLDTYPEDOUBLE;
		stringValue = String.valueOf(value);
		doubleValue = value;
	}

	private void setValue(String value) {
		type = DataTypeCode.CCLDTYPESTRING;
		stringValue = value;
	}

	private void setValue(BigDecimal value) {
		type = DataTypeCode.CCLDTYPEDECIMAL;
		stringValue = String.valueOf(value);
		decimalValue = value;
	}

	/**
	 * Sets only the decimal field and column; valueObj stays as it was, so executeImpl does not
	 * return this value.
	 */
	public void setValue(int outputColumn, BigDecimal value) {
		setValue(value);
		outputColumnNo = outputColumn;
	}

	/**
	 * Returns the field chosen by the type code, boxing long and double; codes the switch does not
	 * list give null.
	 */
	public Object getValue() {
		switch (type) {
		case DataTypeCode.CCLDTYPESTRING:
			return stringValue;
		case DataTypeCode.CCLDTYPEINT64:
			return longValue;
		case DataTypeCode.CCLDTYPEDOUBLE:
			return doubleValue;
		case DataTypeCode.CCLDTYPEDECIMAL:
			return decimalValue;
		case DataTypeCode.CCLDTYPEYMINTERVAL:
		case DataTypeCode.CCLDTYPEINTERVAL2:
			return intervalValue;
		case DataTypeCode.CCLDTYPETIMETZ:
		case DataTypeCode.CCLDTYPETIMESTAMPTZ:
		case DataTypeCode.CCLDTYPETIME2:
		case DataTypeCode.CCLDTYPETIMESTAMP2:
			return uxTimestamp;
		}

		return null;
	}

	private void setValue(DateTimeValue value) {
		type = value.getDataType().getCCLTypeCode();
		stringValue = value.getString();

		// The type code is passed into the timestamp, and a time zone offset (the zone's raw
		// offset) is attached only for the two TZ codes.
		uxTimestamp = new TimestampColumnVector.UnixTimestamp(type, value.getMilliseconds(), value.getNanoseconds());

		if (type == DataTypeCode.CCLDTYPETIMETZ || type == DataTypeCode.CCLDTYPETIMESTAMPTZ) {
			uxTimestamp.setTimeZoneOffset(value.getTimeZone().getRawOffset());
		}
	}

	private void setValue(IntervalValue value) {
		type = value.getDataType().getCCLTypeCode();
		stringValue = value.getString();

		intervalValue = new IntervalColumnVector.IntervalStruct(value.getSign(), value.getFields());
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		// Only slot 0 is written; with isRepeating set, readers such as XVectorJoin.compareValues
		// use index 0 for every row of the batch, whatever the batch size or selection.
		ColumnVector outputColumnVector = batch.columns[outputColumnNo];
		// Initialize output vector
		outputColumnVector.isRepeating = true;
		// A literal of this class is never null, so noNulls is set to true.
		outputColumnVector.noNulls = true;

		// For a type code not listed here, the output vector keeps only the repeating and noNulls
		// flags set above.
		switch (type) {
		case DataTypeCode.CCLDTYPESTRING:
			((StringColumnVector) outputColumnVector).set(0, stringValue);
			break;
		case DataTypeCode.CCLDTYPEINT64:
			((LongColumnVector) outputColumnVector).set(0, longValue);
			break;
		case DataTypeCode.CCLDTYPEDOUBLE:
			((DoubleColumnVector) outputColumnVector).set(0, doubleValue);
			break;
		case DataTypeCode.CCLDTYPEDECIMAL:
			((DecimalColumnVector) outputColumnVector).set(0, decimalValue);
			break;
		case DataTypeCode.CCLDTYPEYMINTERVAL:
		case DataTypeCode.CCLDTYPEINTERVAL2:
			((IntervalColumnVector) outputColumnVector).set(0, intervalValue);
			break;
		case DataTypeCode.CCLDTYPETIMETZ:
		case DataTypeCode.CCLDTYPETIMESTAMPTZ:
		case DataTypeCode.CCLDTYPETIME2:
		case DataTypeCode.CCLDTYPETIMESTAMP2:
			((TimestampColumnVector) outputColumnVector).set(0, uxTimestamp);
			break;
		}
	}

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {

		trace.attribute("dataType", dataType);
		trace.attribute("value", stringValue);
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// Parsed before super.capture; if the attribute is absent, Integer.valueOf receives null
		// and throws NumberFormatException.
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}
}
