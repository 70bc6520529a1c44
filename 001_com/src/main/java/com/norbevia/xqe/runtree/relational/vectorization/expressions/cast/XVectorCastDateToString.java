/*
 * Casts date values held as longs to strings in year-month-day form. getResult handles one row: a
 * null input marks the output null. Otherwise the long is formatted and, for a CHAR target type
 * with a result shorter than its precision, right-padded with spaces.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionLongToString;

import java.text.SimpleDateFormat;

public class XVectorCastDateToString extends XVectorFunctionLongToString {

	private static final long serialVersionUID = 1L;

	public XVectorCastDateToString(int inColumnNo, int outColumnNo) {
        super(inColumnNo, outColumnNo);
	}

	@Override
	protected void getResult(StringColumnVector outputVector,
			LongColumnVector inputVector, int i) {

		if (inputVector.isNull[i]) {
			outputVector.isNull[i] = true;
		} else {
			// A new formatter is built for each row, and DateFormat.format(Object) takes the boxed
			// long as milliseconds.
			SimpleDateFormat dateFormat = new SimpleDateFormat();	
			dateFormat.applyPattern("yyyy-MM-dd");
			String result = dateFormat.format(inputVector.vector[i]);
			// Example: a ten-character result for a CHAR type of precision 12 gets two trailing
			// spaces; longer or non-CHAR results stay as formatted.
			if (dataType instanceof CharType && result.length() < dataType.getPrecision()) {
				result = StringUtil.rPad(result, dataType.getPrecision(), " ");
			}
			outputVector.set(i, result);
		}
	}

}
