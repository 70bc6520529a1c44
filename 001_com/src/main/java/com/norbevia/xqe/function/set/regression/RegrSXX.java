/*
 * Computes, for regr_sxx, the sum of squared deviations of x from its mean, over the rows where
 * both arguments are non-null. It keeps running sums of x and of x squared, which iterate raises
 * and remove lowers. getResult forms sum(x^2) - sum(x)^2 / n from these sums, so no rows are
 * stored. Parameter 0 is y and parameter 1 is x; y is read only to decide whether a row counts.
 */
package com.norbevia.xqe.function.set.regression;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.function.BinarySetFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * The 'RegrSXX' class is an aggregate function that 
 * returns sum(x^2) - sum(x)^2 / regr_count(y,x).
 *
 */
public class RegrSXX extends BinarySetFunction
{
    /**
     * Initialize RegrSXX with its name and datatype construction mode.
     */
    public RegrSXX() {
        super("RegrSXX", "regr_sxx", true);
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
    protected static class State implements ISetFunctionState {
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
            // Both sums start at zero, so the first complete pair is added to a defined value.
            sumX = DataValueFactory.createDoubleValue();
            sumX.set(0);

            sumX2 = DataValueFactory.createDoubleValue();
            sumX2.set(0);
        }
	
        public long getCount() {
            return count;
        }

        public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
            NumericValue y = (NumericValue)pEvaluator.getParameter(context, 0);
            NumericValue x = (NumericValue)pEvaluator.getParameter(context, 1);

            // Every row raises count. A row with a null in either argument raises nullCount
            // instead of feeding the sums, so a null y also keeps that row's x out.
            ++count;
            if (y.isNull() || x.isNull()) {
                ++nullCount;
                return;
            }
            sumX.add(x);
            double result = x.getDouble() * x.getDouble() + sumX2.getDouble();
            sumX2.set(result);
        }

        public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
            NumericValue y = (NumericValue)pEvaluator.getParameter(context, 0);
            NumericValue x = (NumericValue)pEvaluator.getParameter(context, 1);

            // Only rows that iterate has seen, with the same values, may be passed here, so both
            // sums and both counts step back exactly.
            --count;
            if (y.isNull() || x.isNull()) {
                --nullCount;
                return;
            }
            sumX.subtract(x);
            double result = sumX2.getDouble() - x.getDouble() * x.getDouble();
            sumX2.set(result);
        }
	
        public void getResult(XDataContext context, IValue value) {
            NumericValue pValue = (NumericValue)value;
            // nops is the number of complete pairs. With no rows, or only incomplete pairs, the
            // result is null.
            int nops = count - nullCount;
            if (count == 0 || nops == 0) {
                pValue.setNull();
            }
            else {
                double sx = sumX.getDouble();
                // Example: x values 1, 2 and 3 give sumX2 14 and sumX 6, so the result is 14 - 36
                // / 3 = 2. A single pair, or x values that are all equal, give 0 rather than null.
                double sxx = sumX2.getDouble() - sx * sx / nops;
                pValue.set(sxx);
            }
        }
	
        public void terminate(XDataContext context) {
        }

        private DoubleValue sumX;
        private DoubleValue sumX2;
        private int count;
        private int nullCount;
    }
}
