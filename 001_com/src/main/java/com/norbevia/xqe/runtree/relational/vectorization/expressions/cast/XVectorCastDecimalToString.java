/*
 * Casts decimal values to strings row by row. In getResult a null input marks the output null.
 * Otherwise the decimal's toString text is used, right-padded with spaces to the precision when
 * the target is a CHAR type and the text is shorter.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionDecimalToString;

public class XVectorCastDecimalToString extends XVectorFunctionDecimalToString {

	private static final long serialVersionUID = 1L;

	public XVectorCastDecimalToString(int inColumnNo, int outColumnNo) {
        super(inColumnNo, outColumnNo);
	}

	@Override
	protected void getResult(StringColumnVector outputVector,
			DecimalColumnVector inputVector, int i) {

		if (inputVector.isNull[i]) {
			outputVector.isNull[i] = true;
		} else {
			String result = inputVector.vector[i].toString();
			// Example: the text 12.5 for a CHAR type of precision 6 becomes 12.5 followed by two
			// spaces.
			if (dataType instanceof CharType && result.length() < dataType.getPrecision()) {
				result = StringUtil.rPad(result, dataType.getPrecision(), " ");
			}
			outputVector.set(i, result);
		}
	}

}
