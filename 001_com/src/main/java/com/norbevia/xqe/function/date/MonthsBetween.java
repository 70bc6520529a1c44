/*
 * Scalar function that counts whole calendar months between two date-time arguments and returns an
 * integer, positive when the first argument falls on a later day. It orders the values so op1 is
 * the earlier one, counts months from op1 to op2 using year, month and day fields, then restores
 * the sign. A null in either argument yields null, and two values on the same day yield 0.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;
import java.util.Calendar;

public class MonthsBetween extends ScalarFunction {

    public static final byte[][] ACCEPTED_TYPES = {
        {57, 
         59, 
         53},
        {57, 
         59, 
         53}
    };

    public MonthsBetween() {
        this("MonthsBetween", "months_between");
    }

    /**
     * Both constructors register the same ACCEPTED_TYPES table; only the names differ.
     */
    public MonthsBetween(final String fName, final String fSyntacticName) {
        super(fName, fSyntacticName, ACCEPTED_TYPES);
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)  {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)  {
        return DataTypeFactory.getIntegerType();
    }

    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    public void execute( final XDataContext context,
                         final IParameterEvaluator evaluator,
                         final IValue outputArg ) throws XQERuntimeException {
      DateTimeValue op1 = (DateTimeValue) evaluator.getParameter(context, 0);
      DateTimeValue op2 = (DateTimeValue) evaluator.getParameter(context, 1);
      int flip = 0;
      if (!op1.isNull() && !op2.isNull()) {
          // flip is the difference in whole days since the epoch, with each operand truncated
          // separately, so two times within the same day compare equal. Only its sign is used
          // afterward.
          flip = (int) ((op1.getMilliseconds()/86400000L - op2.getMilliseconds()/86400000L));
          // When the first argument is the later one, the swap makes op1 the earlier value for the
          // field arithmetic below.
          if (flip > 0) {
              DateTimeValue tempOp = op1;
              op1 = op2;
              op2 = tempOp;
          } else if (flip == 0) {
              ((Value) outputArg).set(0);
              return;
          }
          int year1 = op1.getYear();
          int month1 = op1.getMonth();
          int day1 = op1.getDay();
          int year2 = op2.getYear();
          int month2 = op2.getMonth();
          int day2 = op2.getDay();
          int total = 0;
          total = (year2 - year1)*12;
          // When month and day match, the span is a whole number of years and total stays at 12
          // per year. Otherwise the month difference is added to total.
          if (month1 == month2 && day1 == day2) {                
              //do nothing, and return the original result
          } else if (day1 > day2) {
              // if day2 is not the last day of month2
              if (day2 != op2.getCalendar().getActualMaximum(Calendar.DAY_OF_MONTH)) {
                  // If the earlier day-of-month exceeds the later one, the final month is
                  // incomplete and is not counted, unless the later date is the last day of its
                  // month. Within one year, month 1 day 31 to month 2 day 28, where 28 is that
                  // month's last day, gives 2 - 1 = 1; to day 27 it gives 2 - 1 - 1 = 0.
                  total = total + month2 - month1 - 1; 
              } else {
                  total = total + month2 - month1;
              }
          } else {
              total = total + month2 - month1;                
          }
          // flip still holds the sign from before the swap. A later first argument gives +total
          // and an earlier one gives -total, so the first example above, called with the earlier
          // value first, returns -1.
          if (flip > 0) {
              ((Value) outputArg).set(total);
          } else {
              ((Value) outputArg).set(-total);
          }
      } else {
          outputArg.setNull();
      }        
    }
}
