/*
 * Implements days_to_end_of_month. It counts the days left from a date-like value to the last day
 * of its month. The month length is taken from the value's Calendar via getActualMaximum, so leap
 * years and 30- and 31-day months follow the calendar. The result is an integer; a null input
 * gives null.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.Calendar;

public class DaysToEndOfMonth extends ScalarFunction
{
    final static public byte[][] ACCEPTED_TYPES = new byte[][] {
        new byte[] {57, 59, 53}};

    public DaysToEndOfMonth()
    {
        super("DaysToEndOfMonth", "days_to_end_of_month", ACCEPTED_TYPES, true);
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] argumentTypes)
    {
        return getOutputType(argumentTypes);
    }
    
    /**
     *  Return the expected output type for given input types.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes) 
    {
        return IntegerType.INTEGERTYPE;
    }
    
    /**
     * Returns the date type for every argNo, instead of reading from ACCEPTED_TYPES.
     */
    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDateType();
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg) throws XQERuntimeException 
    {
        final DateTimeValue input = (DateTimeValue) evaluator.getParameter(context, 0);

        if(input.isNull())
        {
            outputArg.setNull();
        }
        else
        {
            Calendar cal = input.getCalendar();
            // getActualMaximum gives the real length of that month, for example 29 for a leap-year
            // February. A day of 10 then yields 19, and the last day of any month yields 0.
            int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            ((Value) outputArg).set(daysInMonth - input.getDay());
        }
    }
}
