/*
 * Casts each string element to a time-with-time-zone value held in a timestamp column. getResult
 * is the per-element hook overridden from the inherited string-to-timestamp expression.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorFunctionStringToTimestamp;

public class XVectorCastStringToTimeWithTZ extends XVectorFunctionStringToTimestamp
{
	private static final long serialVersionUID = 1L;

	public XVectorCastStringToTimeWithTZ(int columnNo, int outputColumnNo) {
		super(columnNo, outputColumnNo);
	}

	@Override
	protected void getResult(TimestampColumnVector outputVector, StringColumnVector inputVector, int elementNo)
	{
		String value = inputVector.vector[elementNo];
		
		// Null is tested before isEmpty, so a null slot's value is never dereferenced. An empty
		// string yields null, not an error.
		if(inputVector.isNull[elementNo] || value.isEmpty())
			outputVector.setNull(elementNo);
		else {
			try {
					// The zone-aware parser fills the object already sitting in the output slot;
					// no new object is stored there.
					tsUtil.parseTimeWithTZ(value,outputVector.vector[elementNo]);
			} catch (RuntimeException e) {
					// The ERROR policy turns a parse failure into a conversion error citing the
					// input. Otherwise the row silently becomes null.
					if (this.getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
						throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", value, "time with time zone");
					else
						outputVector.setNull(elementNo);
			}
		}		
	}

}
