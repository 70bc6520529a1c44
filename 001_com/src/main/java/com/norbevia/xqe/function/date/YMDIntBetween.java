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
import java.util.GregorianCalendar;

/**
 * Returns an integer whose magnitude is the difference in years, months
 * and days between two dates.
 * The digits of the returned integer have the following interpretation:
 * YYYYMMDD
 *   Y is the number of years
 *   M is the number of months
 *   D is the number of days
 * Each of the three groups of digits is decimal.
 * For example, the returned integer 20103 corresponds to 2 years, 1 month and 3 days
 * 403 corresponds to 4 months and 3 days and the number 5 corresponds to 5 days.
 * The difference in months follows these rules: 
 * If the month difference and the day difference have the same sign, they are used as they are.
 * If the month difference is positive and the day difference negative, one month is borrowed and
 * the length of the month before the end month is added to the days.
 * If the month difference is negative and the day difference positive, one month is given back and
 * the length of the end month is subtracted from the days.
 *
 */
public class YMDIntBetween extends ScalarFunction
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
    public YMDIntBetween()
    {
        // The true flag is passed through to the superclass unchanged.
        super("YMDIntBetween", ACCEPTED_TYPES, true);
    }

    public IDataType getResultDataTypeImpl (IDataType[] argumentTypes)
    {
        return getOutputType (argumentTypes);
    }

    /**
     * Get the output data type
     * @return IDataType
     * @param oDataTypes
     */
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return IntegerType.INTEGERTYPE;
    }

    /**
     * Get the required data type for the argument
     * @param argNo
     * @return IDataType
     */
    static public IDataType getParameterType(int argNo)
    {
        return DataTypeFactory.getDateType();
    }

    
    private static final int YEAR_MULTIPLIER = 10000;
    private static final int MONTH_MULTIPLIER = 100;

    /**
     * Evaluate the YMDIntBetween function
     * @param context
     * @param evaluator
     * @param outputArg
     * @throws XQERuntimeException
     */
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg)
        throws XQERuntimeException
    {
        DateTimeValue end = (DateTimeValue)evaluator.getParameter(context, 0);
        DateTimeValue start = (DateTimeValue)evaluator.getParameter(context, 1);
        //check nulls
        if (end.isNull() || start.isNull())
        {
            outputArg.setNull();
        }
        else
        {
        	// calculateInterval needs abs
            int result = calculateInterval(end, start, true);

            //return the value
            ((Value)outputArg).set(result);
        }
    }
    
    /** Calculate the YMDIntBetween function. The absMonths argument decides whether to return 
     * the absolute value of the result or not. Without it, a negative number is returned 
     * when the end DateTimeValue is before the start DateTimeValue.
     * @param end
     * @param start
     * @param absMonths if true return the absolute value of the result
     * @return the difference encoded as YYYYMMDD
     */
    public static int calculateInterval(DateTimeValue end, DateTimeValue start, boolean absMonths) {
        // The months are counted as a total first, so a year difference combined with an opposite
        // month difference nets out correctly. For example, 2021-01 to 2019-11 gives 24 - 10 = 14
        // months.
        int yearDif = end.getYear() - start.getYear();
        int months = (yearDif * 12);
        int monthDif = end.getMonth() - start.getMonth();
        months = months + monthDif;
        int days = end.getDay() - start.getDay();

        //first day of the end date's month
        GregorianCalendar t = new GregorianCalendar(end.getYear(), end.getMonth() - 1, end.getCalendar().getActualMinimum(Calendar.DAY_OF_MONTH));
        if (months > 0 && days < 0) {
            //borrow a month: add the length of the month before the end month
            months--;
            t.add(Calendar.MONTH, -1);
            // For example, with an end of 2021-03-05 and a start of 2021-01-20, the result is 2
            // months and -15 days, which becomes 1 month and -15 + 28 = 13 days, because February
            // 2021 has 28 days.
            days += t.getActualMaximum(Calendar.DAY_OF_MONTH);

        } else if (months < 0 && days > 0) {
            //give back a month: subtract the length of the end month
            months++;
            days -= t.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        // split the months into years and months
        int years = months / 12;
        // Java's / and % truncate toward zero, so a negative total keeps its sign in both years
        // and months. For example, -14 gives -1 year and -2 months.
        months = months % 12;

        // The result packs years into the digits above 10000 and months into the hundreds. A days
        // value outside 0–99 in magnitude, or mixed signs, would overlap the other fields.
        int result = (years * YEAR_MULTIPLIER) + (months * MONTH_MULTIPLIER) + days;
		// calculateInterval needs abs
        if (absMonths && result < 0) {
            // When absMonths is set, only the sign of the packed total is flipped; the individual
            // fields are not normalised.
            result = -result;
        }
        
        return result;
    }

}
