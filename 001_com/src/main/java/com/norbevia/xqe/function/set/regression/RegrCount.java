/*
 * Counts the rows in which both the y and the x argument are non-null, for regr_count. iterate and
 * remove keep a total row count and a count of rows with a null argument, and getResult returns
 * the difference of the two as an integer.
 */
package com.norbevia.xqe.function.set.regression;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.function.BinarySetFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;

public class RegrCount extends BinarySetFunction
{
    public RegrCount() {
        super("RegrCount", "regr_count", true);
    }

    public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type) {
        return new State(type);
    }

    protected static class State implements ISetFunctionState {
        public State() {
        }

        public State(IDataType type) {
        }

        /**
         * Returns every row seen, including the rows with a null argument, so it is not the
         * function's result.
         */
        public long getCount() {
            return count;
        }

        public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
            NumericValue y = (NumericValue)pEvaluator.getParameter(context, 0);
            NumericValue x = (NumericValue)pEvaluator.getParameter(context, 1);

            // The total rises for every row. A null in either argument also raises nullCount, so
            // that row adds nothing to the result.
            ++count;
            if (y.isNull() || x.isNull()) {
                ++nullCount;
            }
        }

        public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
            NumericValue y = (NumericValue)pEvaluator.getParameter(context, 0);
            NumericValue x = (NumericValue)pEvaluator.getParameter(context, 1);

            --count;
            if (y.isNull() || x.isNull()) {
                --nullCount;
            }
        }

        public void getResult(XDataContext context, IValue value) {
            // Example: three rows, one of them with a null x, give 3 - 1 = 2. Unlike the other
            // regression aggregates here, an empty set yields 0, not null.
            IntegerValue dvalue = DataValueFactory.createIntegerValue(count - nullCount);
            value.copyFrom(dvalue);
        }
	
        public void terminate(XDataContext context) {
        }

        private int count;
        private int nullCount;
    }
}
