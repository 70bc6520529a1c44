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

/**
 * Each inner array lists the accepted type codes for one argument, the first for the value to
 * shift and the second for the day count.
 */
public class AddDays extends ScalarFunction {
    public static final byte[][] ACCEPTED_TYPES = {{57, 60, 59, 53},

    {6, 2, 4, 8, 12}};

    public AddDays() {
        super("AddDays", ACCEPTED_TYPES, true);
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

    public static IDataType getOutputType(IDataType[] oDataTypes) {
        int cclDType = 0;

        if ((oDataTypes.length > 0) && (oDataTypes[0] != null)) {
            cclDType = oDataTypes[0].getCCLTypeCode();
        }

        // Codes 0, 34 and 1 fall back to a timestamp result; code 0 also covers an empty type
        // array or a null first type.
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
        // Index 0 of each argument's list is the preferred type, so reordering a list changes the
        // type reported here; an argNo past the last list throws.
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    /**
     * Calculate addDays on a date or time value.
     * 
     * @param context
     * @param pEvaluator
     * @param outputArg
     * @throws XQERuntimeException
     */
    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException {
        IValue input1 = pEvaluator.getParameter(context, 0);
        IValue input2 = pEvaluator.getParameter(context, 1);

        // Either argument being null makes the result null, and no arithmetic is attempted.
        if (input1.isNull() || input2.isNull()) {
            outputArg.setNull();
        }
        else {
            // The shift is applied to the copy in outputArg, so input1 itself is left unchanged.
            outputArg.copyFrom(input1);
            // Anything that is not a DateTimeValue is cast to an interval, so a third value kind
            // would fail here with a ClassCastException.
            if (outputArg instanceof DateTimeValue) {
                ((DateTimeValue)outputArg).addDays(((NumericValue)input2).getInteger());
            }
            else {
                ((IntervalDayTimeValue)outputArg).addDays(((NumericValue)input2).getInteger());
            }
        }
    }
}
