/*
 * Scalar function that gives the bit length of a character value as an integer. It multiplies the
 * Java string length by 16 bits per char, and a null input gives a null result rather than 0.
 */
package com.norbevia.xqe.function.character;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class BitLength extends ScalarFunction
{
    private static final int BITS_PER_BYTE = 8;

    public static final byte[][] ACCEPTED_TYPES = new byte[][]{ DataTypeCode.ALL_CHARACTER_TYPES };

    public BitLength() {
        super("BitLength", ACCEPTED_TYPES, true);
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getIntegerType();
    }

    /**
     * argNo is ignored: every argument position is described as a char type.
     */
    public static IDataType getParameterType(int argNo)
    {
        return DataTypeFactory.getCharType();
    }

    public void execute(XDataContext context,
                        IParameterEvaluator pEvaluator,
                        IValue output) throws XQERuntimeException 
    {
        // Input and Output values
        IValue input = pEvaluator.getParameter(context, 0);

        if (input.isNull())
        {    
        	output.setNull();
        	return;
        }

        // Example: "abc" has length 3, so the result is 3 * 2 * 8 = 48. A supplementary character
        // occupies two chars and therefore adds 32 bits.
        String sInput = input.toString();

        ((Value)output).set(sInput.length() * 2 * BITS_PER_BYTE);    // JAVA character is 16 bits
    }

}
