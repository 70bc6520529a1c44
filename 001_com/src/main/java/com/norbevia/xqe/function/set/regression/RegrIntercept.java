package com.norbevia.xqe.function.set.regression;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.function.BinarySetFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * The 'RegrIntercept' class is an aggregate function that 
 * returns the y-intercept of the regression line.
 * 
 * Y-intercept is calculated as:
 * 
 *  y-intercept = (sum(y)*sum(x^2) - sum(x)*sum(x*y)) / (count*sum(x^2) - sum(x)^2)
 */
public class RegrIntercept extends BinarySetFunction
{
    /**
     * Initialize RegrIntercept with its name and datatype construction mode.
     */
    public RegrIntercept() {
        super("RegrIntercept", "regr_intercept", true);
    }

    /**
     * Initialize the function 
     * @param context - The XDataContext.
     * @param pEvaluator - Parameter evaluator.
     * @param type - Parameter datatype
     * @return
     */
    public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type) {
        return new State(type);
    }

    /**
     * The 'State' class holds the state of the sub-aggregate.
     *
     */
    protected static class State extends RegrSlope.State {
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
         * @param value - The result of the aggregate function.
         */
        public void getResult(XDataContext context, IValue value) {
            NumericValue pValue = (NumericValue)value;
            // Reuses the running sums kept by RegrSlope's state.
            int nops = count - nullCount;
            // No usable pairs gives null.
            if (count == 0 || nops == 0) {
                pValue.setNull();
            }
            else {
                double s1 = sumX.getDouble() * sumX.getDouble();
                double s2 = nops * sumX2.getDouble();
                // n*sum(x^2) equal to sum(x)^2 means every x is the same, so the line is vertical
                // and has no intercept; null is returned. Example: x = 2, 2 gives 4 * 2 = 16 and
                // 4^2 = 16.
                if (s1 == s2) {
                    pValue.setNull();
                }
                else {
                    double result = sumY.getDouble() * sumX2.getDouble() - sumX.getDouble() * sumXY.getDouble();
                    // Example: pairs (1,3), (2,5), (3,7) give (15*14 - 6*34) / (3*14 - 36) = 6 / 6
                    // = 1.
                    result /= s2 - s1;
                    pValue.set(result);
                }
            }
        }
    }
}
