/*
 * Casts each string element to a timestamp-with-time-zone value in a timestamp column. getResult
 * is the per-element hook overridden from the inherited string-to-timestamp expression.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorFunctionStringToTimestamp;

public class XVectorCastStringToTimestampWithTZ extends XVectorFunctionStringToTimestamp
{
	private static final long serialVersionUID = 1L;

	public XVectorCastStringToTimestampWithTZ(int columnNo, int outputColumnNo) {
		super(columnNo, outputColumnNo);
	}

	@Override
	protected void getResult(TimestampColumnVector outputVector, StringColumnVector inputVector, int elementNo)
	{
		String value = inputVector.vector[elementNo];
		
		// Checking the null flag first keeps isEmpty off null slots. Empty strings are mapped to
		// null instead of being parsed.
		if(inputVector.isNull[elementNo] || value.isEmpty())
			outputVector.setNull(elementNo);
		else {
			try {
					// The zone-aware parser fills the object already present at this output index;
					// no new object is assigned to the slot.
					tsUtil.parseTimestampWithTZ(value,outputVector.vector[elementNo]);
			} catch (RuntimeException e) {
					// An ERROR policy surfaces a bad string as a conversion error naming it. Every
					// other policy nulls just this row.
					if (this.getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
						throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", value, "timestamp with time zone");
					else
						outputVector.setNull(elementNo);
			}
		}		
	}

}
