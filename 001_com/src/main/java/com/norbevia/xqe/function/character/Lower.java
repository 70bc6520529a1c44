/*
 * Converts a text argument to lower case using the run locale of the current request, and returns
 * null for a null input. The result type is the argument's own type, or varchar for metadata-like
 * or string-coded arguments.
 */
package com.norbevia.xqe.function.character;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ITextValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.StringFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Lower extends StringFunction
{
    public static final String FUNCTION_NAME = "Lower";

    public static final byte[][] ACCEPTED_TYPES = new byte[][]{ DataTypeCode.ALL_TEXT_TYPES };

    public Lower() {
        super(FUNCTION_NAME, ACCEPTED_TYPES, true);

    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return getStringTypeForOlapMetadata(oDataTypes, 0);    
    }

    /**
     * argNo selects a row of ACCEPTED_TYPES, which has only row 0, so any other argNo throws
     * ArrayIndexOutOfBoundsException.
     */
    public static IDataType getParameterType(int argNo)
    {
        // Always accepts string values
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    public void execute(XDataContext context,
                        IParameterEvaluator pEvaluator,
                        IValue output) throws XQERuntimeException
    {
        Value input = (Value)pEvaluator.getParameter(context, 0);

        // The conversion depends on the locale: under a Turkish locale "I" lowers to a dotless
        // "ı", so the same input can give different output under different run locales.
        if (input.isNull())
        {
            output.setNull();
        }
        else
        {
            ((Value)output).set(((ITextValue)input).getString()
                    .toLowerCase(context.getEnvironment().getRequestEnvironment().getRunLocale()));
        }
    }
    
}
