/*
 * Converts row i of a double column to a string with Double.toString. For CHAR output types,
 * results shorter than the type's precision go to StringUtil.rPad with a space fill. A null input
 * only sets the output null flag.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionDoubleToString;

//casts a double to a string (char, varchar, etc)
public class XVectorCastDoubleToString extends XVectorFunctionDoubleToString
{
	private static final long serialVersionUID = 1L;

	public XVectorCastDoubleToString(int inColumnNo, int outColumnNo)
	{
		super(inColumnNo, outColumnNo);
	}

	@Override
	protected void getResult(StringColumnVector outputVector, DoubleColumnVector inputVector, int i)
	{
        if(inputVector.isNull[i])
        {
            outputVector.isNull[i] = true;
            return;
        }

        // Double.toString switches to exponent form outside 10^-3 to 10^7, so 12345678.0 becomes
        // "1.2345678E7" while 1.5 stays "1.5".
        String result = Double.toString(inputVector.vector[i]);

        if(dataType instanceof CharType)
        {
            if(result.length() < dataType.getPrecision())
                result = StringUtil.rPad(result, dataType.getPrecision(), " ");
        }

        outputVector.set(i, result);
	}
}
