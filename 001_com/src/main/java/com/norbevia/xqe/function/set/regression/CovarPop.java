package com.norbevia.xqe.function.set.regression;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.function.BinarySetFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * The 'CovarPop' class is an aggregate function that calculates the population covariance
 * of a set of values.
 * 
 */
public class CovarPop extends BinarySetFunction
{
    /**
     * Initialize CovarPop with its name and datatype construction mode.
     */
    public CovarPop() {
    	super("CovarPop", "covar_pop", true);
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
        // A new state per evaluation keeps the sums of separate groups apart.
        return new CovarPop.State(type);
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

            // The parent leaves sum(xy) - sum(x)*sum(y)/n here, or null when no row had both
            // inputs.
            super.getResult(context, value);
            // The null check matters: getCardinality is zero exactly when the parent set null, so
            // dividing without it would give NaN or infinity. Example: sxy 6 over 3 pairs gives 2.
            if (!value.isNull()) {
                value.set(value.getDouble() / getCardinality());
            }
        }
    }
}
