/*
 * Computes the regr_slope aggregate, the least-squares slope of y against x, from four running
 * double sums kept per group in State. iterate and remove add or subtract a row's x, y, x*y and
 * x*x, so a window can move without a full recount. getResult forms (N*sumXY - sumX*sumY) /
 * (N*sumX2 - sumX^2), with N the number of rows where neither argument is null. No rows, only rows
 * with a null, or a zero denominator give SQL null.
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

public class RegrSlope extends BinarySetFunction {

	public RegrSlope() {
		super("RegrSlope", "regr_slope", true);
	}

	@Override
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType result) {
		return new State(result);
	}

    /**
     * Only x is squared and summed, since the slope formula needs no sum of y squared.
     */
    static protected class State implements ISetFunctionState {

        protected DoubleValue sumX;
        protected DoubleValue sumX2;
        protected DoubleValue sumY;
        protected DoubleValue sumXY;
        /**
         * count includes rows with a null argument; nullCount counts those rows, so their
         * difference is N.
         */
        protected int count;
        protected int nullCount;

        public State() {
        }

        public State(IDataType p) {
          // don't need more info!
          sumX = DataValueFactory.createDoubleValue();
          sumX.set(0);
          sumX2 = DataValueFactory.createDoubleValue();
          sumX2.set(0);
          sumY = DataValueFactory.createDoubleValue();
          sumY.set(0);
          sumXY = DataValueFactory.createDoubleValue();
          sumXY.set(0);
        }

        @Override
        public long getCount() {
          return count;
        }
		@Override
		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
			// Parameter 0 is y and parameter 1 is x, in the order regr_slope(y, x) takes them.
			NumericValue y = (NumericValue) pEvaluator.getParameter(context, 0);
			NumericValue x = (NumericValue) pEvaluator.getParameter(context, 1);
			// Incremented before the null test, so getCount also counts rows with a null.
			count++;
			if (y.isNull() || x.isNull()) {
				nullCount++;
				return;
			}

			sumX.add(x);
			sumY.add(y);
			double d = sumXY.getDouble() + x.getDouble() * y.getDouble();
			sumXY.set(d);

			d = sumX2.getDouble() + x.getDouble() * x.getDouble();
			sumX2.set(d);

		}
		@Override
		public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
			NumericValue y = (NumericValue) pEvaluator.getParameter(context, 0);
			NumericValue x = (NumericValue) pEvaluator.getParameter(context, 1);
			count--;
			if (y.isNull() || x.isNull()) {
				nullCount--;
				return;
			}
			sumX.subtract(x);
			sumY.subtract(y);
			double d = sumXY.getDouble() - (x.getDouble() * y.getDouble());
			sumXY.set(d);

			d = sumX2.getDouble() - (x.getDouble() * x.getDouble());
			sumX2.set(d);
		}
		@Override
		public void getResult(XDataContext context, IValue result) {
			NumericValue pValue = (NumericValue) result;
			int nonNullCount = count - nullCount;
			if (count != 0 && nonNullCount != 0) {
				// d is sumX squared and d1 is N times sumX2; they match when every x is the same,
				// e.g. x = 2, 2 gives 16 and 16, and the result is null.
				double d = sumX.getDouble() * sumX.getDouble();
				double d1 = nonNullCount * sumX2.getDouble();
				if (d == d1) {
					// the denominator is = 0
					pValue.setNull();
					return;
				}
				// Example: x 1, 2, 3 with y 2, 4, 6 gives sumX 6, sumY 12, sumXY 28 and sumX2 14,
				// so (3*28 - 6*12) / (42 - 36) = 12 / 6 = 2.
				double x = nonNullCount * sumXY.getDouble() - sumX.getDouble() * sumY.getDouble();
			    x = x / (d1 - d);
			    pValue.set(x);
			} else {
				pValue.setNull();
			}
		}
		@Override
		public void terminate(XDataContext context) {
			// We don't need to free anything here.
		}
	}
}
