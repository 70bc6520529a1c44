/*
 * Casts decimal values to a decimal of this expression's own precision and scale. getResult
 * handles one row: a null input marks the output null. Otherwise DecimalUtil.cast receives the
 * input value together with the target precision and scale from dataType, and the output vector
 * stores the result.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionDecimalToDecimal;

public class XVectorCastDecimalToDecimal extends XVectorFunctionDecimalToDecimal {

	private static final long serialVersionUID = 1L;

	public XVectorCastDecimalToDecimal(int inColumnNo, int outColumnNo) {
        super(inColumnNo, outColumnNo);
	}

	@Override
	protected void getResult(DecimalColumnVector outputVector,
			DecimalColumnVector inputVector, int i) {
		if (inputVector.isNull[i]) {
			outputVector.isNull[i] = true;
		} else {
			outputVector.set(i, DecimalUtil.cast(inputVector.vector[i], dataType.getPrecision(), dataType.getScale()));
		}
	}

}
