/*
 * Implements days_between, the whole number of days from the second date-like argument to the
 * first. Each operand is copied into a fresh DateValue. The two calendars are subtracted with
 * DateTimeValue.subtractNoDST, and the millisecond result is reduced to days. A null operand gives
 * a null integer result.
 */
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

public class DaysBetween extends ScalarFunction
{
	/**
	 * Both parameters accept the same three codes; the first of each row is the preferred type.
	 */
	final static public byte[][] ACCEPTED_TYPES = new byte[][] {
		new byte[] {57, 59, 53},
		new byte[] {57, 59, 53}};

    public DaysBetween()
    {
        super("DaysBetween", "days_between", ACCEPTED_TYPES);
    }

    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg) throws XQERuntimeException
    {
        final DateTimeValue op1 = (DateTimeValue) evaluator.getParameter(context, 0);
        final DateTimeValue op2 = (DateTimeValue) evaluator.getParameter(context, 1);

        if(op1.isNull() || op2.isNull())
        {
            outputArg.setNull();
        }
        else
        {
        	// Copying into new DateValue objects makes the subtraction use date values instead of
        	// the original inputs, whatever their exact accepted type.
        	DateValue date1 = DataValueFactory.createDateValue();
        	date1.copyFrom(op1);
        	
        	DateValue date2 = DataValueFactory.createDateValue();
        	date2.copyFrom(op2);        	
        	
        	// The millisecond difference, with date1 passed first, is divided by 1000, 60, 60 and
        	// 24 using integer division, which truncates toward zero. So 172,800,000 ms gives 2,
        	// and -129,600,000 ms gives -1. The long is then narrowed to int.
        	int dif = (int) (DateTimeValue.subtractNoDST(date1.getCalendar(), date2.getCalendar()) / 60L / 60L / 24L / 1000L);    	
            ((Value)outputArg).set(dif);
        }
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes) 
    {
        return DataTypeFactory.getIntegerType();
    }
}
