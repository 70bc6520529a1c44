/*
 * Casts each long row to a double through the generated long-to-double function base, which calls
 * getResult for each row index.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionLongToDouble;

public class XVectorCastLongToDouble extends XVectorFunctionLongToDouble {

	private static final long serialVersionUID = 1L;

	public XVectorCastLongToDouble(int inColumnNo, int outColumnNo) {
		super(inColumnNo, outColumnNo);
	}

	@Override
	protected void getResult(DoubleColumnVector outputVector,
			LongColumnVector inputVector, int i) {
		// A null row only has its null flag set; its value slot is not written.
		if (inputVector.isNull[i]) {
			outputVector.isNull[i] = true;
		} else {
			// Longs beyond 2^53 round to the nearest double.
			outputVector.set(i, (double) inputVector.vector[i]);
		}
	}

}
