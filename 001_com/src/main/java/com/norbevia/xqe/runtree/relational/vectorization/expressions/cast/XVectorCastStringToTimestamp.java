/*
 * Casts each string element to a timestamp value in a timestamp column. getResult is the
 * per-element hook overridden from the inherited string-to-timestamp expression.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorFunctionStringToTimestamp;

public class XVectorCastStringToTimestamp extends XVectorFunctionStringToTimestamp
{
	private static final long serialVersionUID = 1L;

	public XVectorCastStringToTimestamp(int columnNo, int outputColumnNo) {
		super(columnNo, outputColumnNo);
	}

	@Override
	protected void getResult(TimestampColumnVector outputVector, StringColumnVector inputVector, int elementNo)
	{
		String value = inputVector.vector[elementNo];
		
		// The null check precedes isEmpty, so a null entry is never dereferenced. An empty string
		// becomes null rather than failing to parse.
		if(inputVector.isNull[elementNo] || value.isEmpty())
			outputVector.setNull(elementNo);
		else {
			try {
					// Parsing writes into the object already held by the output slot; this method
					// stores nothing new in the slot.
					tsUtil.parseTimestamp(value,outputVector.vector[elementNo]);
			} catch (RuntimeException e) {
					// With the ERROR policy, an unparsable string raises a conversion error naming
					// it. Otherwise only this row is set to null.
					if (this.getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
						throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", value, "timestamp");
					else
						outputVector.setNull(elementNo);
			}
		}		
	}

}
