/*
 * Casts each string element to a time value held in a timestamp column. getResult is the
 * per-element hook overridden from the inherited string-to-timestamp expression.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorFunctionStringToTimestamp;

public class XVectorCastStringToTime extends XVectorFunctionStringToTimestamp
{
	private static final long serialVersionUID = 1L;

	public XVectorCastStringToTime(int columnNo, int outputColumnNo) {
		super(columnNo, outputColumnNo);
	}

	@Override
	protected void getResult(TimestampColumnVector outputVector, StringColumnVector inputVector, int elementNo)
	{
		String value = inputVector.vector[elementNo];
		
		// The null flag is tested first, so isEmpty is never called on a null slot's value. An
		// empty string is treated as SQL null, not as a parse error.
		if(inputVector.isNull[elementNo] || value.isEmpty())
			outputVector.setNull(elementNo);
		else {
			try {
					// The parsed time goes into the object already held at this output slot; this
					// method assigns no new object to the slot.
					tsUtil.parseTime(value,outputVector.vector[elementNo]);
			} catch (RuntimeException e) {
					// Under the ERROR policy a bad string aborts with a conversion error naming
					// the input. Any other policy turns just this row into null.
					if (this.getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
						throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", value, "time");
					else
						outputVector.setNull(elementNo);
			}
		}		
	}

}
