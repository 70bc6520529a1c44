/*
 * Scalar function that returns, as an integer, how many calendar quarters the first date-time
 * argument lies after the second. It uses only the year and quarter fields, so the position within
 * a quarter does not matter. A null in either argument gives a null result.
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

public class QuartersBetween extends ScalarFunction {

    public static final byte[][] ACCEPTED_TYPES = {
        {57, 
         59, 
         53},
        {57, 
         59, 
         53},
        };

	public QuartersBetween() {
        super("QuartersBetween", "quarters_between", ACCEPTED_TYPES);
	}

    /**
     * argNo must be 0 or 1; the first code of each row is reported as the parameter type.
     */
    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }    
    
	public void execute(final XDataContext context,
                        final IParameterEvaluator evaluator,
                        final IValue outputArg) throws XQERuntimeException {
        DateTimeValue op1 = (DateTimeValue) evaluator.getParameter(context, 0);
        DateTimeValue op2 = (DateTimeValue) evaluator.getParameter(context, 1);
        if (!op1.isNull() && !op2.isNull()) {
            int y1 = op1.getYear();
            int q1 = op1.getQuarter()-1;
            int y2 = op2.getYear();
            int q2 = op2.getQuarter()-1;
            // nQuarters counts from the first argument to the second and is then negated. For
            // example, first in year Y quarter 1 and second in year Y-1 quarter 3 gives (-1)*4 +
            // (2 - 0) = -2, so the output is 2.
            int nQuarters = (y2-y1)*4 + (q2-q1);
            ((Value) outputArg).set(-nQuarters);
        } else {
            outputArg.setNull();
        }        
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)  {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)  {
        return DataTypeFactory.getIntegerType();
    }    
}
