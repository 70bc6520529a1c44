/*
 * Casts decimal values to doubles row by row. In getResult a null input marks the output row null;
 * otherwise the stored decimal's doubleValue is written into the double column, and for non-null
 * rows the null flag is left as it was.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionDecimalToDouble;

public class XVectorCastDecimalToDouble extends XVectorFunctionDecimalToDouble {

	private static final long serialVersionUID = 1L;

	public XVectorCastDecimalToDouble(int inColumnNo, int outColumnNo) {
        super(inColumnNo, outColumnNo);
	}

	@Override
	protected void getResult(DoubleColumnVector outputVector,
			DecimalColumnVector inputVector, int i) {
		if (inputVector.isNull[i]) {
			outputVector.isNull[i] = true;
		} else {
			outputVector.set(i, inputVector.vector[i].doubleValue());
		}
	}

}
