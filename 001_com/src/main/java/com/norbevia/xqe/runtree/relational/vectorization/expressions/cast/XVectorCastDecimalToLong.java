/*
 * Casts decimal values to longs row by row. In getResult a null input marks the output row null;
 * otherwise the result of the stored decimal's longValue is written into the long column. For
 * non-null rows the null flag is left as it was.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionDecimalToLong;

public class XVectorCastDecimalToLong extends XVectorFunctionDecimalToLong {

	private static final long serialVersionUID = 1L;

	public XVectorCastDecimalToLong(int inColumnNo, int outColumnNo) {
        super(inColumnNo, outColumnNo);
	}

	@Override
	protected void getResult(LongColumnVector outputVector,
			DecimalColumnVector inputVector, int i) {
		
		if (inputVector.isNull[i]) {
			outputVector.isNull[i] = true;
		} else {
			outputVector.set(i, inputVector.vector[i].longValue());
		}
	}

}
