/*
 * Shifts a date-time value or a day-time interval by a whole number of hours. The hour count is
 * read from the second argument as an int. getOutputType reuses the first argument's type unless
 * that type's code is unknown, level label or string, in which case a timestamp type is used.
 * execute first evaluates both parameters, then turns any null into a null result, and otherwise
 * copies the first argument into the output value and adds the hours to that copy in place.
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

public class AddHours extends ScalarFunction {
    /**
     * The row index is the argument number. getParameterType reads entry 0 of a row, so the order
     * matters: AddHours' second row starts with code 6, and getParameterType(1) returns the type
     * for 6.
     */
    public static final byte[][] ACCEPTED_TYPES = {{14, 58, 52, 60, 59, 53},

    {6, 2, 4, 8, 12}};

    /**
     * Constructor.
     */
    public AddHours() {
        super("AddHours", ACCEPTED_TYPES, true);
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
     * Only the first argument's type code is consulted; a second type in the array has no effect
     * on the result type.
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
        // Any argNo other than 0 or 1 has no row and throws ArrayIndexOutOfBoundsException.
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    /**
     * Add hours.
     */
    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException {
        IValue input1 = pEvaluator.getParameter(context, 0);
        IValue input2 = pEvaluator.getParameter(context, 1);

        // A null in either argument makes the whole result null, before any cast of input2 takes
        // place.
        if (input1.isNull() || input2.isNull()) {
            outputArg.setNull();
        }
        else {
            // outputArg receives a copy of input1, and the addHours call then changes only that
            // copy.
            outputArg.copyFrom(input1);
            // The output value decides the branch. A value that is neither DateTimeValue nor
            // IntervalDayTimeValue fails the cast with a ClassCastException, and input2 must be a
            // NumericValue in both branches.
            if (outputArg instanceof DateTimeValue) {
                ((DateTimeValue)outputArg).addHours(((NumericValue)input2).getInteger());
            }
            else {
                ((IntervalDayTimeValue)outputArg).addHours(((NumericValue)input2).getInteger());
            }
        }
    }

}
