/*
 * Computes the coefficient of determination for regr_r2. It works from five running sums over the
 * rows where both arguments are non-null: x, x squared, y, y squared, and x times y. iterate adds
 * a row's terms and remove subtracts them. getResult combines the sums with the count of complete
 * pairs, so the rows are never read a second time. Parameter 0 is y and parameter 1 is x. Corr's
 * state extends this state and turns the value this getResult writes into a signed square root.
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
 * The 'RegrR2' class is an aggregate function that calculates the coefficient of determination 
 * of the regression line.
 * 
 * Coefficient of determination measures the goodness of fit of the linear regression model.
 * 
 * r^2 = ( count * sum(x*y) - (sum(x)*sum(y)) )^2 / 
 *       ( ( count * sum(x^2) - (sum(x)^2) ) * ( count * sum(y^2) - (sum(y)^2) ) )
 * 
 */
public class RegrR2 extends BinarySetFunction
{
    /**
     * Initialize RegrR2 with its name and datatype construction mode.
     */
    public RegrR2() {
        super("RegrR2", "regr_r2", true);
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
        return new RegrR2.State(type);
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
            // Each sum starts at zero, so the first complete pair is added to a defined value.
            sumX = DataValueFactory.createDoubleValue();
            sumX.set(0);

            sumX2 = DataValueFactory.createDoubleValue();
            sumX2.set(0);

            sumY = DataValueFactory.createDoubleValue();
            sumY.set(0);

            sumY2 = DataValueFactory.createDoubleValue();
            sumY2.set(0);

            sumXY = DataValueFactory.createDoubleValue();
            sumXY.set(0);
        }
	
        public long getCount() {
            return count;
        }

        public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
            NumericValue y = (NumericValue)pEvaluator.getParameter(context, 0);
            NumericValue x = (NumericValue)pEvaluator.getParameter(context, 1);

            // Every row raises count. A null in either argument raises nullCount and adds no sums,
            // so only complete pairs enter the fit.
            ++count;
            if (y.isNull() || x.isNull()) {
                ++nullCount;
                return;
            }
            sumX.add(x);
            sumY.add(y);
            double result = sumXY.getDouble() + x.getDouble() * y.getDouble();
            sumXY.set(result);
            result = sumX2.getDouble() + x.getDouble() * x.getDouble();
            sumX2.set(result);
            result = sumY2.getDouble() + y.getDouble() * y.getDouble();
            sumY2.set(result);
        }
	
        public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
            NumericValue y = (NumericValue)pEvaluator.getParameter(context, 0);
            NumericValue x = (NumericValue)pEvaluator.getParameter(context, 1);

            // Only rows that iterate has seen, with the same values, may be passed here, so all
            // five sums and both counts return to their earlier state.
            --count;
            if (y.isNull() || x.isNull()) {
                --nullCount;
                return;
            }
            sumX.subtract(x);
            sumY.subtract(y);
			
            double result = sumXY.getDouble() - x.getDouble() * y.getDouble();
            sumXY.set(result);
            result = sumX2.getDouble() - x.getDouble() * x.getDouble();
            sumX2.set(result);
            result = sumY2.getDouble() - y.getDouble() * y.getDouble();
            sumY2.set(result);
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
                // In exact arithmetic, nops times the sum of x squared equals the square of the x
                // sum only when every x is the same. In that case there is no spread to fit a line
                // to, so the result is null. The test compares the two doubles exactly.
                double s1 = sumX.getDouble() * sumX.getDouble();
                double s2 = nops * sumX2.getDouble();
                if (s1 == s2) {
                    pValue.setNull();
                }
                else {
                    // The same test is applied to y. When every y is equal, the fit is taken as
                    // perfect and the result is 1.
                    s1 = sumY.getDouble() * sumY.getDouble();
                    s2 = nops * sumY2.getDouble();
                    if (s1 == s2) {
                        pValue.set(1);
                    }
                    else {
						
                        // Calculate r^2
						
                        double r2 = Math.pow(nops * sumXY.getDouble() - sumX.getDouble() * sumY.getDouble(), 2);
                        // The denominator multiplies the x spread by the y spread. Both were
                        // checked as nonzero above, so this division is by a nonzero value.
                        r2 /= (nops * sumX2.getDouble() - sumX.getDouble() * sumX.getDouble()) * 
                              (nops * sumY2.getDouble() - sumY.getDouble() * sumY.getDouble());
						
                        // Example: (x,y) pairs of (1,2), (2,4) and (3,7) give sums 6, 14, 13, 69
                        // and 31. The numerator is (3*31 - 6*13)^2 = 225 and the denominator is
                        // (42 - 36) * (207 - 169) = 228, so r^2 is about 0.987.
                        pValue.set(r2);
                    }
                }
            }
        }
	
        public void terminate(XDataContext context) {
        }

        private DoubleValue sumX;
        private DoubleValue sumX2;
        private DoubleValue sumY;
        private DoubleValue sumY2;
        private DoubleValue sumXY;
        private int count;
        private int nullCount;
    }
}
