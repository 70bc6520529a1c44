/*
 * Shifts a date-time value or a year-month interval by a whole number of months read from the
 * second argument as an int. The same getOutputType rule as in the other add functions decides the
 * result type: the first argument's type is kept unless its code is unknown, level label or
 * string, in which case a timestamp type is used. execute returns null if either input is null.
 * Otherwise it copies the first argument into the output value and adds the months to that copy,
 * so the first argument stays unchanged.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntervalYearMonthValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class AddMonths extends ScalarFunction {
    /**
     * Row 0 lists codes for the first argument and row 1 for the second; getParameterType takes
     * entry 0 of each. The second row has seven codes here, two more than the same row in
     * AddYears.
     */
    public static final byte[][] ACCEPTED_TYPES = {{57, 17, 59, 53},

    {6, 2, 4, 8, 12, 11, 10}};

    /**
     * Constructor.
     */
    public AddMonths() {
        super("AddMonths", ACCEPTED_TYPES, true);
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
     * cclDType is 0 until a non-null first type is present; only that first type is examined.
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
        // argNo must be 0 or 1; other values index past the two rows and throw
        // ArrayIndexOutOfBoundsException.
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    /**
     * Add months.
     */
    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException {
        IValue input1 = pEvaluator.getParameter(context, 0);
        IValue input2 = pEvaluator.getParameter(context, 1);

        // A null in either argument gives a null output and skips both casts below.
        if (input1.isNull() || input2.isNull()) {
            outputArg.setNull();
        }
        else {
            // The add call below changes outputArg itself, so the first argument must be copied in
            // first.
            outputArg.copyFrom(input1);
            // Here the alternative to DateTimeValue is IntervalYearMonthValue, not the day-time
            // interval used by the hour, minute and second functions; any other output class fails
            // the cast.
            if (outputArg instanceof DateTimeValue) {
                ((DateTimeValue)outputArg).addMonths(((NumericValue)input2).getInteger());
            } else { // interval year-month
                ((IntervalYearMonthValue)outputArg).addMonths(((NumericValue)input2)
                     .getInteger());
            }
        }
    }

}
