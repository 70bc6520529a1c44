/*
 * Casts double values to decimals row by row. In getResult a null input marks the output row null;
 * otherwise the raw double goes straight to the decimal vector's set, so any conversion to the
 * target scale is left to that vector.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionDoubleToDecimal;

public class XVectorCastDoubleToDecimal extends XVectorFunctionDoubleToDecimal {

	private static final long serialVersionUID = 1L;

	public XVectorCastDoubleToDecimal(int inColumnNo, int outColumnNo) {
        super(inColumnNo, outColumnNo);
	}

	@Override
	protected void getResult(DecimalColumnVector outputVector,
			DoubleColumnVector inputVector, int i) {
		if (inputVector.isNull[i]) {
			outputVector.isNull[i] = true;
		} else {
			outputVector.set(i, inputVector.vector[i]);
		}

	}

}
