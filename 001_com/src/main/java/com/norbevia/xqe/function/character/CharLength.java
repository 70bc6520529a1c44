/*
 * Scalar function that returns the number of Unicode code points in a text value as an integer. It
 * uses the charLength helper inherited from ScalarFunction, and a null argument gives a null
 * result instead of 0.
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

public class CharLength extends ScalarFunction
{
    public static final byte[][] ACCEPTED_TYPES = new byte[][]{ DataTypeCode.ALL_TEXT_TYPES };

    public CharLength() {
        super("CharLength", ACCEPTED_TYPES, true);
    }

    /**
     * Returns true so that metadata-typed arguments are allowed, matching what StringFunction
     * does.
     */
    public boolean isMetadataTypeArgumentAllowed()
    {
        return true;
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getIntegerType();
    }

    public static IDataType getParameterType(int argNo)
    {
        return DataTypeFactory.getCharType();
    }

    @Override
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

        String sInput = input.toString();

        // Counts code points, not UTF-16 units: "ab" plus one supplementary character gives 3,
        // while BitLength counts 4 chars for the same string.
        int count = charLength(sInput);
        ((Value)output).set(count);
    }

}
