/*
 * Parses row i of a string column as a long and, when the output type's scale is not zero,
 * multiplies it by 10 to the power of that scale. Null and empty strings yield null. Text that is
 * not an integer throws ValueConversionException under the ERROR policy and yields null otherwise.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorFunctionStringToLong;
import com.norbevia.xqe.util.MathUtil;

/**
 * Casts a String to a Long(int, bigint, etc)
 */
public class XVectorCastStringToLong extends XVectorFunctionStringToLong
{
    private static final long   serialVersionUID = 1L;

    public XVectorCastStringToLong(int inColumnNo, int outColumnNo)
    {
        super(inColumnNo, outColumnNo);
    }

    @Override
    protected void getResult(LongColumnVector outputVector, StringColumnVector inputVector, int i)
    {
        String input = inputVector.vector[i];

        if(!inputVector.isNull[i] && !input.isEmpty())
        {
            //trim string first
            try
            {
                // After trimming, Long.parseLong accepts only an optional sign and digits, so " 42
                // " gives 42 but "1.5" fails. With scale 2, "12" is stored as 1200.
                long result = Long.parseLong(input.trim());
                if(dataType.getScale() == 0)
                    outputVector.set(i, result);
                else
                    outputVector.set(i, result * (long)MathUtil.pow10(dataType.getScale()));
            }
            catch(NumberFormatException e)
            {
                if(getOnErrorPolicy() == SQLAbstractFunction.OnErrorPolicy.ERROR)
                    throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, e, "string", input,
                            "long");
                else
                    outputVector.setNull(i);
            }

            return;
        }

        outputVector.setNull(i);
    }
}
