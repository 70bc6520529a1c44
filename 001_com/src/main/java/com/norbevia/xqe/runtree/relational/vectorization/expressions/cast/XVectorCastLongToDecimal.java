/*
 * Converts row i of a long column to a decimal. The long becomes an exact BigDecimal of scale 0,
 * so 42 stays 42 with scale 0, and DecimalUtil.cast then fits it to the target dataType. A null
 * input only sets the output null flag and leaves the value slot unchanged.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionLongToDecimal;

import java.math.BigDecimal;

public class XVectorCastLongToDecimal extends XVectorFunctionLongToDecimal
{
	private static final long serialVersionUID = 1L;

	public XVectorCastLongToDecimal(int inColumnNo, int outColumnNo)
	{
		super(inColumnNo, outColumnNo);
	}

	@Override
	protected void getResult(DecimalColumnVector outputVector, LongColumnVector inputVector, int i)
	{
        if(inputVector.isNull[i])
        {
            outputVector.isNull[i] = true;
            return;
        }

        outputVector.set(i, DecimalUtil.cast(BigDecimal.valueOf(inputVector.vector[i]), dataType));
	}
}
