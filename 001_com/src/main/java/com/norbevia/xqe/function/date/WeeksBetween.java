package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Return the number of weeks representing the difference between two DateTimeValues
 *
 */
public class WeeksBetween extends ScalarFunction
{
    /**
     * Accepted types for the two date arguments
     */
    public static final byte ACCEPTED_TYPES[][] = {
                                                    {57, 59, 53},
                                                    {57, 59, 53}};

    /**
     * Constructor
     */

    public WeeksBetween()
    {
        super("WeeksBetween", "weeks_between", ACCEPTED_TYPES);
    }

    /**
     * Get the required data type for the argument
     * @param argNo
     * @return IDataType
     */
    static public IDataType getParameterType(int argNo)
    {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    /**
     * Return the number of weeks representing the difference between two DateTimeValues
     * @param context
     * @param evaluator
     * @param outputArg
     * @throws XQERuntimeException
     */
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg)
        throws XQERuntimeException
    {
        DateTimeValue op1 = (DateTimeValue)evaluator.getParameter(context, 0);
        DateTimeValue op2 = (DateTimeValue)evaluator.getParameter(context, 1);
        //if  either are null
        if (op1.isNull() || op2.isNull())
        {
            outputArg.setNull();
        }
        else
        {
            //create a date
            DateValue date1 = DataValueFactory.createDateValue();
            // Copying into a DateValue takes only the date, so time-of-day does not affect the
            // count.
            date1.copyFrom(op1);
            //create a date
            DateValue date2 = DataValueFactory.createDateValue();
            date2.copyFrom(op2);
            //get the difference, as DaysBetween does, so a DST change between the dates adds no hour
            int dif = (int)(DateTimeValue.subtractNoDST(date1.getCalendar(), date2.getCalendar()) / 604800000L);
            //return the value
            ((Value)outputArg).set(dif);
        }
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
     * Get the output data type
     * @param oDataTypes
     * @return IDataType
     */
    static public IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getIntegerType();
    }
}
