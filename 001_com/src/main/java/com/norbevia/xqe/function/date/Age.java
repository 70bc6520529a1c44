package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.Date;

/**
 * Determine the interval between a date and the current date.
 */
public class Age extends ScalarFunction {
    public static final byte[][] ACCEPTED_TYPES = {{57, 59, 53}};

    /**
     * Constructor.
     */
    public Age() {
        super("Age", ACCEPTED_TYPES, true);
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] argumentTypes) {
        return getOutputType(argumentTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes) {
        // The result is always an integer, whatever the argument types.
        return IntegerType.INTEGERTYPE;
    }

    /**
     * Get the expected parameter data types.
     * 
     * @param argNo
     * @return
     */
    public static IDataType getParameterType(int argNo) {
        // Every argument index reports the date type.
        return DataTypeFactory.getDateType();
    }

    /**
     * Compute the interval between the given date and the current date as an integer.
     */
    @Override
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg)
        throws XQERuntimeException {

        IValue start = evaluator.getParameter(context, 0);
        // set the current date
        DateValue end = DataValueFactory.createDateValue();
        // The current date comes from the system clock here, unlike CurrentDate, which uses the
        // context's execution time.
        end.set(new Date());

        if (start.isNull()) {
            outputArg.setNull();
        }
        else {
            // The current date is passed first and the input date second; the false flag is passed
            // through to YMDIntBetween.calculateInterval.
            int result = YMDIntBetween.calculateInterval(end, (DateTimeValue)start, false);
            ((Value)outputArg).set(result);
        }
    }
}
