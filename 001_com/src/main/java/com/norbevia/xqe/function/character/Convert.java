/*
 * Encodes the first text argument into bytes using the character set named by the second argument,
 * and stores the resulting byte array in the output. The result type follows the first argument,
 * or is varchar when that argument is metadata-like or string-coded.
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

import java.io.UnsupportedEncodingException;

public class Convert extends StringFunction
{
    public static final String FUNCTION_NAME = "Convert";

    public static final byte[][] ACCEPTED_TYPES = new byte[][]{ DataTypeCode.ALL_TEXT_TYPES,
                                                                            DataTypeCode.ALL_TEXT_TYPES };
	
	
    public Convert() {
        super(FUNCTION_NAME, ACCEPTED_TYPES, true);
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return getStringTypeForOlapMetadata(oDataTypes, 0);   
    }

    public static IDataType getParameterType(int argNo)
    {
        // Always accepts two string values
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    @SuppressWarnings("oracle.jdeveloper.java.string-instantiation")
    @Override
    public void execute(XDataContext context,
                        IParameterEvaluator pEvaluator,
                        IValue output) throws XQERuntimeException
    {
        Value input1 = (Value)pEvaluator.getParameter(context, 0);

        // Only the first argument is checked for null; the encoding name is fetched only when
        // there is a value to encode.
        if (input1.isNull())
        {
            output.setNull();
        }
        else
        {
            ITextValue input2 = (ITextValue)pEvaluator.getParameter(context, 1);
            // String.getBytes(String) throws UnsupportedEncodingException for a charset name the
            // JVM does not know, and it is rethrown as XQERuntimeException. Example: "é" gives two
            // bytes with "UTF-8" and one byte with "ISO-8859-1".
            try
            {
                ((Value)output).set(((ITextValue)input1).getString().getBytes(input2.getString()));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new XQERuntimeException(e);
            }
        }

    }
}
