package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Return the week of the year of a date value
 */
public class WeekOfYear extends ScalarFunction
{
    /**
     * Accepted types for the date argument
     */
    public static final byte ACCEPTED_TYPES[][] = {
                                                    {57, 59, 53}};

    /**
     * Constructor
     */
    public WeekOfYear()
    {
        // The true flag is passed through to the superclass unchanged.
        super("WeekOfYear", "week_of_year", ACCEPTED_TYPES, true);
    }

    /**
     * A delegate to getOutputType
     * @param oDataTypes
     * @return IDataType
     */
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }

    /**
     * Get function output data type
     * @param oDataTypes
     * @return IDataType
     */
    static public IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getIntegerType();
    }

    /**
     * Get the required data type for the argument
     * 
     * @param argNo
     * @return getDateType()
     */
    static public IDataType getParameterType(int argNo)
    {
        // The date type is returned for every argument, even though timestamp codes are also
        // accepted.
        return DataTypeFactory.getDateType();
    }

    /**
     * Return the week of the year of the argument
     * @param context
     * @param evaluator
     * @param outputArg
     * @throws XQERuntimeException
     */
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg)
        throws XQERuntimeException
    {
        // The cast assumes that every accepted argument type evaluates to a DateTimeValue.
        DateTimeValue input = (DateTimeValue)evaluator.getParameter(context, 0);
        IntegerValue output = (IntegerValue)outputArg;
        if (!input.isNull())
        {
            // The week numbering comes from DateTimeValue.weekOfYear; this method applies no rule
            // of its own.
            output.set(input.weekOfYear());
        }
        else
        {
            output.setNull();
        }
    }
}
