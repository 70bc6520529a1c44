/*
 * Produces the date of the current execution as a date value with no arguments. execute copies the
 * context's execution time into the output value instead of reading the system clock.
 * getOutputType always answers with the date type, and isNullable always answers false.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class CurrentDate extends ScalarFunction {

    /**
     * Constructor.
     */
    public CurrentDate() {
        // No accepted-type table is passed; this uses a different ScalarFunction constructor from
        // the add functions.
        super("CurrentDate", "current_date");
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException {
        // The output value must be a DateValue; any other class throws ClassCastException.
        // pEvaluator is not used.
        DateValue output = (DateValue)outputArg;
        output.copyFrom(context.getExecutionTime());

    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    /**
     * The argument types are ignored, so the result type is the date type in every case.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes) {
        return DataTypeFactory.getDateType();
    }

    /**
     * The current date is never null.
     */
    @Override
    public boolean isNullable(boolean[] argNullable) {
        // The answer is false whatever argNullable holds, since the result does not depend on any
        // argument.
        return false;
    }

}
