/*
 * Scalar function that returns, as a long, the signed number of whole seconds found by subtracting
 * the second date-time argument from the first. A null in either argument gives a null result.
 * ACCEPTED_TYPES lists the allowed type codes per argument, and getParameterType reports the first
 * code of a row.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class SecondsBetween extends ScalarFunction {
    
    public static final byte[][] ACCEPTED_TYPES = {
        {14, 
         58, 
         52, 
         59, 
         53},
        {14, 
         58, 
         52, 
         59, 
         53},
        };
    
    public SecondsBetween() {
        super("SecondsBetween", "seconds_between", ACCEPTED_TYPES);
    }

    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }        

    public void execute(final XDataContext context,
            final IParameterEvaluator evaluator, final IValue outputArg) throws XQERuntimeException {
        DateTimeValue op1 = (DateTimeValue) evaluator.getParameter(context, 0);
        DateTimeValue op2 = (DateTimeValue) evaluator.getParameter(context, 1);
        if (!op1.isNull() && !op2.isNull()) {
            // Each operand is truncated to whole seconds before subtracting, so milliseconds are
            // dropped on each side separately. For example, 1999 ms minus 1000 ms gives 1 - 1 = 0,
            // while 2000 ms minus 999 ms gives 2 - 0 = 2. Java integer division truncates toward
            // zero for values before the epoch.
            long dif = (op1.getMilliseconds()/1000L - op2.getMilliseconds()/1000L);
            ((Value) outputArg).set(dif);
        } else {
            outputArg.setNull();
        }
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)  {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)  {
        return DataTypeFactory.getLongType();
    }
}
