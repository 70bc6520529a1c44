/*
 * Scalar function that reads three parameters, turns each into text and hands the joined text to
 * the timestamp output to parse. ACCEPTED_TYPES holds one row of type codes per parameter, and
 * getParameterType reports the first code of a row as that parameter's declared type. The result
 * type is the timestamp type whatever the argument types are.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Builds a timestamp from year, month and day values, with the time set to all zeroes.
 */
public class MakeTimestamp extends ScalarFunction {

    private static final String HYPHEN = "-";
    /**
     * The row index equals the parameter position. The second row holds one more code than the
     * other two.
     */
    public static final byte[][] ACCEPTED_TYPES = {
    		{4,
    		 6,
    		 8,
    		 12},
    		{4,
      		 2,
             6,
             8,
             12},
    		{4,
      		 6,
             8,
             12}
    };
    
    public MakeTimestamp() {
        super("MakeTimestamp", ACCEPTED_TYPES, true);
    }

    @Override
	public IDataType getResultDataTypeImpl(IDataType[] argumentTypes) {
		return getOutputType(argumentTypes);
	}

    public static IDataType getOutputType(IDataType[] oDataTypes) {
        return TimestampType.TIMESTAMPTYPE;
    }
    
    /**
     * argNo must be 0, 1 or 2, or the array lookup throws ArrayIndexOutOfBoundsException.
     */
    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }    
    
    public void execute( final XDataContext context, final IParameterEvaluator evaluator, final IValue outputArg ) throws XQERuntimeException 
    { 
      final Value year   = (Value) evaluator.getParameter( context, 0 ); 
      final Value month   = (Value) evaluator.getParameter( context, 1 ); 
      final Value day   = (Value) evaluator.getParameter( context, 2 ); 
      // The text takes the form year-month-day followed by a midnight time. For inputs whose
      // strings are Y, M and D, the output receives "Y-M-D 00:00:00", so any parsing or range
      // checking is left to TimestampValue.set.
      StringBuilder outputStrBuf = new StringBuilder();
      outputStrBuf.append(year.getString());
      outputStrBuf.append(HYPHEN);
      outputStrBuf.append(month.getString());
      outputStrBuf.append(HYPHEN);
      outputStrBuf.append(day.getString());
      outputStrBuf.append(" 00:00:00");
      TimestampValue output = (TimestampValue) outputArg;
      output.set(outputStrBuf.toString());
    }
}
