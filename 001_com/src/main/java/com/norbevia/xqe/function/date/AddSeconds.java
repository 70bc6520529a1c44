/*
 * Shifts a date-time value or a day-time interval by the second argument. The second argument is
 * converted by getLong using its own declared precision and NANO_EXPONENT, and the result is
 * passed to addNanoSeconds or addNanoseconds. getOutputType keeps the first argument's type unless
 * its code is unknown, level label or string, in which case a timestamp type is used. execute
 * propagates nulls and otherwise copies the first argument into the output value before changing
 * that copy in place.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntervalDayTimeValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class AddSeconds extends ScalarFunction {
    /**
     * Row 0 lists accepted codes for the first argument and row 1 for the second.
     * getParameterType(1) returns the type for code 6, the first entry of row 1.
     */
    public static final byte[][] ACCEPTED_TYPES = {{14, 58, 52, 60, 59, 53},

    {6, 2, 4, 8, 12}};

    /**
     * constructor + call super constructor of ScalarFunction
     */
    public AddSeconds() {
        super("AddSeconds", ACCEPTED_TYPES, true);
    }

    /**
     * Get the result data type. In this case, the output type is the same as the first parameter's type,
     * except that a missing type or certain type codes give a timestamp.
     * 
     * @param oDataTypes
     * @return
     */
    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    /**
     * Only the type of the first argument matters; when it is missing, cclDType stays 0.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes) {
        int cclDType = 0;

        if ((oDataTypes.length > 0) && (oDataTypes[0] != null)) {
            cclDType = oDataTypes[0].getCCLTypeCode();
        }

        if ((cclDType != DataTypeCode.CCLDTYPEUNKNOWN) && (cclDType != DataTypeCode.CCLDTYPELEVELLABEL) && (cclDType != DataTypeCode.CCLDTYPESTRING)) {
            return oDataTypes[0];
        }

        return DataTypeFactory.getTimestampType();
    }

    /**
     * Get the expected parameter data types.
     * 
     * @param argNo
     * @return
     */
    public static IDataType getParameterType(int argNo) {
        // An argNo outside 0 and 1 throws ArrayIndexOutOfBoundsException.
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    /**
     * Compute AddSeconds.
     */
    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException {
        // nanoseconds is assigned only on the non-null path and used only there.
        long nanoseconds;
        IValue input1 = pEvaluator.getParameter(context, 0);
        IValue input2 = pEvaluator.getParameter(context, 1);

        // A null in either argument makes the result null before input2 is cast.
        if (input1.isNull() || input2.isNull()) {
            outputArg.setNull();
        }
        else {
            // The copy must precede the add, because the add calls change outputArg itself.
            outputArg.copyFrom(input1);
            // The precision is read from the runtime type of this particular input2 value rather
            // than from a fixed setting.
            IDataType dType = input2.getDataType();
            // Unlike AddFractionalSeconds, which uses getLong() directly, this call passes the
            // precision and an exponent of 9 so that getLong produces the count handed on as
            // nanoseconds.
            nanoseconds = ((NumericValue)input2).getLong(dType.getPrecision(), NANO_EXPONENT);
            // The output value must be a DateTimeValue or an IntervalDayTimeValue; any other class
            // fails the cast.
            if (outputArg instanceof DateTimeValue) {
                ((DateTimeValue)outputArg).addNanoSeconds(nanoseconds);
            }
            else {
                ((IntervalDayTimeValue)outputArg).addNanoseconds(nanoseconds);
            }
        }
    }

    /**
     * The constant is a compile-time constant, so it can be declared after execute uses it without
     * any ordering issue.
     */
    private static final int NANO_EXPONENT = 9;
}
