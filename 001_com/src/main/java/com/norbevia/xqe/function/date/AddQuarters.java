package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class AddQuarters extends ScalarFunction {
    /**
     * Only three first-argument codes are listed, none of them interval types, which is why
     * execute casts straight to DateTimeValue.
     */
    public static final byte[][] ACCEPTED_TYPES = {{57, 59, 53},

    {6, 2, 4, 8, 12}};

    /**
     * Constructor.
     */
    public AddQuarters() {
        super("AddQuarters", ACCEPTED_TYPES, true);
    }

    /**
     * Get the expected parameter data types.
     * 
     * @param argNo
     * @return
     */
    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    /**
     * Add quarters.
     */
    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException {
        IValue input1 = pEvaluator.getParameter(context, 0);
        NumericValue input2 = (NumericValue)pEvaluator.getParameter(context, 1);

        // This cast runs before the null check, so any output that is not a DateTimeValue throws
        // even for null input.
        DateTimeValue output = (DateTimeValue)outputArg;

        if (input1.isNull() || input2.isNull()) {
            output.setNull();
        }
        else {
            output.copyFrom(input1);
            output.addQuarters(input2.getInteger());
        }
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

        // Codes 0, 34 and 1, or a missing first type, give a timestamp result.
        if ((cclDType != DataTypeCode.CCLDTYPEUNKNOWN) && (cclDType != DataTypeCode.CCLDTYPELEVELLABEL) && (cclDType != DataTypeCode.CCLDTYPESTRING)) {
            return oDataTypes[0];
        }

        return DataTypeFactory.getTimestampType();
    }

}
