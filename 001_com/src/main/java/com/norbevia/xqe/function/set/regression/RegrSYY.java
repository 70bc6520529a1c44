/*
 * Computes the regr_syy aggregate, the sum of squares of y about its mean, over rows that each
 * carry two numeric arguments. initialize gives each group a fresh State. iterate and remove add
 * or take back one row's y and y squared in running double totals, so a moving window can shrink
 * as well as grow. getResult turns the totals into the answer whenever it is asked. A row with
 * either argument null counts toward the row total but not toward the sums.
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

public class RegrSYY extends BinarySetFunction {
	public RegrSYY() {
		super("RegrSYY", "regr_syy", true);
	}

	@Override
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType result) {
		return new State(result);
	}

	static protected class State implements ISetFunctionState {

		/**
		 * Running totals of y and y squared over rows with no null argument; the IDataType
		 * constructor starts both at zero.
		 */
		private DoubleValue sumY;
		private DoubleValue sumY2;
		/**
		 * Counts every row seen, nulls included; nullCount counts the rows with a null argument,
		 * so count minus nullCount is the N of the formula.
		 */
		private int count;
		private int nullCount;

		public State() {
		}

		public State(IDataType resultType) {
			sumY = DataValueFactory.createDoubleValue();
			sumY.set(0);
			sumY2 = DataValueFactory.createDoubleValue();
			sumY2.set(0);
		}

		@Override
		public long getCount() {
			return count;
		}

		@Override
		/**
		 *  sum(y^2) - (sum(y)^2) / N
		 */
		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
			NumericValue y = (NumericValue) pEvaluator.getParameter(context, 0);
			NumericValue x = (NumericValue) pEvaluator.getParameter(context, 1);
			// Counted before the null test, so rows with a null still show up in getCount.
			count++;
			if (y.isNull() || x.isNull()) {
				nullCount++;
				return;
			}
			sumY.add(y);
			// y squared is added through plain doubles and stored back, because the value object
			// only keeps a running sum.
			double d = (y.getDouble() * y.getDouble()) + sumY2.getDouble();
			sumY2.set(d);
		}

		@Override
		public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
			NumericValue y = (NumericValue) pEvaluator.getParameter(context, 0);
			NumericValue x = (NumericValue) pEvaluator.getParameter(context, 1);
			// Mirrors iterate step for step, undoing exactly what iterate added for the same row.
			count--;
			if (y.isNull() || x.isNull()) {
				nullCount--;
				return;
			}
			sumY.subtract(y);
			double d = sumY2.getDouble() - (y.getDouble() * y.getDouble());
			sumY2.set(d);
		}

		@Override
		public void getResult(XDataContext context, IValue result) {
			NumericValue pValue = (NumericValue) result;
			int nonNullCount = count - nullCount;
			// Example: y values 1, 2, 3 give sumY 6 and sumY2 14, so the result is 14 - 36/3 = 2;
			// no rows, or only rows with a null, give SQL null.
			if (count != 0 && nonNullCount != 0) {
				double d1 = sumY.getDouble();
				double d = sumY2.getDouble() - ((d1 * d1) / nonNullCount);
				pValue.set(d);
			} else {
				pValue.setNull();
			}
		}

		@Override
		public void terminate(XDataContext context) {
		}

	}
}
