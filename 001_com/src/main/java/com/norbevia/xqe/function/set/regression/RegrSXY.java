/*
 * Computes, for regr_sxy, the sum of products of the deviations of x and y from their means, over
 * the rows where both arguments are non-null. Running sums of x, y and x times y are raised by
 * iterate and lowered by remove, and getResult forms sum(xy) - sum(x)sum(y) / n from them.
 * CovarPop and CovarSamp extend this state. They take the value from getResult and divide it by
 * getCardinality, or by one less than getCardinality.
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
 * The 'RegrSXY' class is an aggregate function that 
 * returns regr_count(x,y) * corr(x,y) * RegrStdDev(y) * RegrStdDev(x).
 *
 */
public class RegrSXY extends BinarySetFunction
{
    /**
     * Initialize RegrSXY with its name and datatype construction mode.
     */
    public RegrSXY() {
        super("RegrSXY", "regr_sxy", true);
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
            // All three sums start at zero, so the first complete pair is added to a defined
            // value.
            sumX = DataValueFactory.createDoubleValue();
            sumX.set(0);

            sumY = DataValueFactory.createDoubleValue();
            sumY.set(0);

            sumXY = DataValueFactory.createDoubleValue();
            sumXY.set(0);
        }
	
        /**
         * Return the number of non-null values in the result set
         * @return int
         */
        public int getCardinality() {
            // The number of complete pairs, which is the same n that getResult divides by. It is
            // zero when the set is empty or every row has a null argument.
            return count - nullCount;
        }

        public long getCount() {
            return count;
        }

        public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
            NumericValue y = (NumericValue)pEvaluator.getParameter(context, 0);
            NumericValue x = (NumericValue)pEvaluator.getParameter(context, 1);

            // Every row raises count. A null in either argument raises nullCount and leaves all
            // three sums unchanged.
            ++count;
            if (y.isNull() || x.isNull()) {
                ++nullCount;
                return;
            }
            sumX.set(sumX.getDouble() + x.getDouble());
            sumY.set(sumY.getDouble() + y.getDouble());
            double result = sumXY.getDouble() + x.getDouble() * y.getDouble();
            sumXY.set(result);
        }

        public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
            NumericValue y = (NumericValue)pEvaluator.getParameter(context, 0);
            NumericValue x = (NumericValue)pEvaluator.getParameter(context, 1);

            // Only rows that iterate has seen, with the same values, may be passed here, so the
            // sums and counts step back exactly.
            --count;
            if (y.isNull() || x.isNull()) {
                --nullCount;
                return;
            }
            sumX.set(sumX.getDouble() - x.getDouble());
            sumY.set(sumY.getDouble() - y.getDouble());
            double result = sumXY.getDouble() - x.getDouble() * y.getDouble();
            sumXY.set(result);
        }
	
        public void getResult(XDataContext context, IValue value) {
            NumericValue pValue = (NumericValue)value;
            int nops = count - nullCount;
            // With no complete pairs the result is null. CovarPop and CovarSamp test for null
            // before they divide.
            if (count == 0 || nops == 0) {
                pValue.setNull();
            }
            else {
                // Example: (x,y) pairs of (1,2), (2,4) and (3,7) give sumXY 31, sumX 6 and sumY
                // 13, so the result is 31 - 6 * 13 / 3 = 5. From that, CovarPop yields 5 / 3 and
                // CovarSamp yields 5 / 2.
                double sxy = sumXY.getDouble() - sumX.getDouble() * sumY.getDouble() / nops;
                pValue.set(sxy);
            }
        }
	
        public void terminate(XDataContext context) {
        }

        private DoubleValue sumX;
        private DoubleValue sumY;
        private DoubleValue sumXY;
        private int count;
        private int nullCount;
    }
}
