/*
 * Implements first_of_month. It maps a date-like value to the first day of its month by calling
 * setFirstOfMonth on the output with the input. The result type copies the input type, except that
 * unknown, level-label and string inputs become a timestamp. A null input gives a null output.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class FirstOfMonth extends ScalarFunction
{
    final static public byte[][] ACCEPTED_TYPES = new byte[][] {
        new byte[] {57, 59, 53}};

    public FirstOfMonth()
    {
        super("FirstOfMonth", "first_of_month", ACCEPTED_TYPES, true);
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }
    
    /**
     *  Return the expected output type for given input types.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes) 
    {
        // 0 is the code used when no first argument type is given. With an empty array, what
        // happens next depends on whether 0 equals one of the three codes tested below; otherwise
        // oDataTypes[0] throws.
        int cclDType = 0;
        if ( oDataTypes.length > 0 && oDataTypes[0] != null )
            cclDType = oDataTypes[0].getCCLTypeCode();
        // These three codes do not carry a date type of their own, so a timestamp is reported
        // instead.
        if ( cclDType == DataTypeCode.CCLDTYPEUNKNOWN || cclDType == DataTypeCode.CCLDTYPELEVELLABEL || cclDType == DataTypeCode.CCLDTYPESTRING )
            return DataTypeFactory.getTimestampType();
        // Keeping the input type lets, for example, a timestamp argument keep its time part and
        // precision in the reported type.
        return oDataTypes[0];       //  keep same type as input
    }
    
    public static IDataType getParameterType(int argNo) {
        // Gives the date type for every argNo, whatever ACCEPTED_TYPES lists.
        return DataTypeFactory.getDateType();
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException 
    {
        final DateTimeValue input = (DateTimeValue) pEvaluator.getParameter(context, 0);
        final DateTimeValue output = (DateTimeValue) outputArg;

        if(!input.isNull())
        {
            // The output is computed from the input by the output value itself; execute adds no
            // logic beyond the null check.
            output.setFirstOfMonth(input);
        }
        else
        {
            output.setNull();
        }
    }
}
