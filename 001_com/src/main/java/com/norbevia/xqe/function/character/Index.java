/*
 * Finds the first occurrence of a character pattern in a text value and returns its 1-based
 * position, or 0 when the pattern is absent. A null in either argument gives a null result.
 */
package com.norbevia.xqe.function.character;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.ClobType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Index extends ScalarFunction
{
    public static final byte[][] ACCEPTED_TYPES = new byte[][]{ DataTypeCode.ALL_TEXT_TYPES,
                                                                            DataTypeCode.ALL_CHARACTER_TYPES };

    public Index() {
        super("Index", ACCEPTED_TYPES, true);
    }

    public boolean isMetadataTypeArgumentAllowed()
    {
        return true;
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
    	// Compares by identity with the shared CLOBTYPE instance, so only that exact object
    	// selects a long result; every other type gives an integer.
    	if (oDataTypes[0] == ClobType.CLOBTYPE)
        	return DataTypeFactory.getLongType();
    	else
    		return DataTypeFactory.getIntegerType();
    }

    public static IDataType getParameterType(int argNo)
    {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    public void execute(XDataContext context,
                        IParameterEvaluator pEvaluator,
                        IValue output) throws XQERuntimeException
    {
        IValue input1 = pEvaluator.getParameter(context, 0);
        Value input2 = (Value)pEvaluator.getParameter(context, 1);

        if (input1.isNull() || input2.isNull())
        {
            output.setNull();
            return;
        }

        String sInput1 = input1.toString();
        // indexOf is 0-based and returns -1 when the pattern is missing, so adding 1 maps
        // "hello"/"ll" to 3 and "hello"/"x" to 0. An empty pattern gives 1. Positions count UTF-16
        // units, not code points.
        String pattern = input2.getString();
        ((Value)output).set(sInput1.indexOf(pattern) + 1);
    }

}
