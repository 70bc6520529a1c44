package com.norbevia.xqe.function.set.regression;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.BinarySetFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * The 'Corr' class is an aggregate function that calculates the correlation coefficient of a set of values.
 * 
 * Correlation coefficient measures the strength of the linear relationship between the paired sets of data.
 * 
 * r = sqrt( RegrR2 ), with the sign of RegrSlope
 * 
 */
public class Corr extends BinarySetFunction
{
    /**
     * Initialize Corr with its name and datatype construction mode.
     */
    public Corr() {
        // The third argument is passed through unchanged as the datatype construction mode.
        super("Corr", "corr", true);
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
        // Each call returns a fresh state, so concurrent groups never share running sums.
        return new Corr.State(type);
    }
	
    /**
     * The 'State' class holds the state of the sub-aggregate.
     *
     */
    protected static class State extends RegrR2.State {
        /**
         * The slope over the same pairs, whose sign is the sign of r that r^2 loses.
         */
        private RegrSlope.State slope;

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
            slope = new RegrSlope.State(type);
        }

        public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
            super.iterate(context, pEvaluator);
            slope.iterate(context, pEvaluator);
        }

        public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
            super.remove(context, pEvaluator);
            slope.remove(context, pEvaluator);
        }

        /**
         * Return the final value of the aggregate function.
         * @param context - The XDataContext.
         * @param iValue - The result of the aggregate function.
         */
        public void getResult(XDataContext context, IValue iValue) {
            // The cast assumes the caller passes a concrete Value; any other IValue fails with
            // ClassCastException.
            Value value = (Value)iValue;

            // RegrR2 writes r^2 or null into the value first; the square root is then taken in
            // place with the sign of the slope, and a null result stays null.
            super.getResult(context, value);
            if (!value.isNull()) {
                DoubleValue b = DataValueFactory.createDoubleValue();
                slope.getResult(context, b);
                double r = Math.sqrt(value.getDouble());
                value.set(!b.isNull() && b.getDouble() < 0 ? -r : r);
            }
        }
    }
}
