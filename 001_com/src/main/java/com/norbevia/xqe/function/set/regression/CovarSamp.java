package com.norbevia.xqe.function.set.regression;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.function.BinarySetFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * The 'CovarSamp' class is an aggregate function that returns the sample covariance
 * of a set of values.
 * 
 */
public class CovarSamp extends BinarySetFunction
{
    /**
     * Initialize CovarSamp with its name and datatype construction mode.
     */
    public CovarSamp() {
    	super("CovarSamp", "covar_samp", true);
    }

    /**
     * Initialize the function 
     * @param context - The XDataContext.
     * @param pEvaluator - Parameter evaluator.
     * @param type - Parameter datatype
     * @return
     */
    public ISetFunctionState initialize(XDataContext context,
                                    IParameterEvaluator pEvaluator,
                                    IDataType type)       {
        // Each evaluation gets its own state and sums.
        return new CovarSamp.State(type);
    }
	
    /**
     * The 'State' class holds the state of the sub-aggregate.
     *
     */
    protected static class State extends RegrSXY.State {
    	/**
         * State Constructor.
         */
        public State() {
        }

        /**
         * Initialize the function 
    	 * @param type - Parameter datatype
         */
        public State(IDataType type) {
            super(type);
        }

        /**
         * Return the final value of the aggregate function.
         * @param context - The XDataContext.
         * @param iValue - The result of the aggregate function.
         */
        public void getResult(XDataContext context, IValue iValue) {
            NumericValue value = (NumericValue)iValue;
            int n = getCardinality();
            // One usable pair would divide by n - 1 = 0, so the result is null instead.
            if (n == 1) {
                value.setNull();
            }
            else {
                // With n of zero the parent sets null and the division below is skipped.
                super.getResult(context, value);
                if (!value.isNull()) {
                    // Example: sxy 6 over 4 pairs gives 6 / 3 = 2.
                    value.set(value.getDouble() / (n - 1));
                }
            }
        }
    }
}
