/*
 * Boolean function that tests whether two periods overlap by delegating to PeriodValue.overlaps on
 * the first argument. A null input or a null answer gives a null result. ACCEPTED_TYPES lists the
 * accepted type codes for each of the two arguments.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.PeriodValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class PeriodOverlaps extends BooleanFunction {

    public static final byte[][] ACCEPTED_TYPES = {
        {108, 
         109, 
         111},
        {108, 
         109, 
         111}
    };
            
	public PeriodOverlaps() {
        super("PeriodOverlaps", ACCEPTED_TYPES, true);
	}

    /**
     * Returns the type for the first code in the argument's row; argNo must be 0 or 1.
     */
    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }    

	public void execute(final XDataContext context, final IParameterEvaluator pEvaluator, final IValue outputArg) throws XQERuntimeException {
		Value output = (Value) outputArg;
        PeriodValue period1 = (PeriodValue)pEvaluator.getParameter(context, 0);
        PeriodValue period2 = (PeriodValue)pEvaluator.getParameter(context, 1);
        // overlaps runs only when both periods are non-null. Its Boolean answer may be null, and
        // that is written as a null output rather than false, keeping the three outcomes apart.
        if (!period1.isNull() && !period2.isNull()) {
            final Boolean result = period1.overlaps(period2);
            if (result ==  null) {
                output.setNull();
            } else {
                output.set(result);
            }
        } else {
            output.setNull();
        }        
    }

}
