/*
 * Converts row i of a long column to a string. The input type's scale decides where a decimal
 * point goes or how many zeros are appended. For CHAR output types, short results go to
 * StringUtil.rPad with a space fill. A null input only sets the output null flag.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionLongToString;
import com.norbevia.xqe.util.MathUtil;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Casts a Long(int, bigint, etc) to a String
 */
public class XVectorCastLongToString extends XVectorFunctionLongToString
{
    private static final long        serialVersionUID     = 1L;

    public XVectorCastLongToString(int inColumnNo, int outColumnNo)
    {
        super(inColumnNo, outColumnNo);
    }

    @Override
    protected void getResult(StringColumnVector outputVector, LongColumnVector inputVector, int i)
    {
        if(inputVector.isNull[i])
        {
            outputVector.isNull[i] = true;
            return;
        }

        long input = inputVector.vector[i];
        String result = null;

        int scale = inputVector.getDataType().getScale();

        // Scale 0 prints the long as is. A negative scale multiplies by 10^-scale, so 12 with
        // scale -2 gives "1200". A positive scale reads the long as unscaled digits, so 12345 with
        // scale 2 gives "123.45", and toPlainString never uses exponent form.
        if(scale == 0)
            result = Long.toString(input);
        else if(scale < 0)
            result = (new BigInteger(String.valueOf(input * (long)MathUtil.pow10(-scale)))).toString();
        else
            result = BigDecimal.valueOf(input, scale).toPlainString();

        if(dataType instanceof CharType)
        {
            if(result.length() < dataType.getPrecision())
                result = StringUtil.rPad(result, dataType.getPrecision(), " ");
        }

        outputVector.set(i, result);
    }
}
