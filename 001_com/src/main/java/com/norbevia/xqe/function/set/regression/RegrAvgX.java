/*
 * Averages the x argument over the rows where both arguments are non-null, for the regr_avgx
 * function. The evaluator supplies y as parameter 0 and x as parameter 1. iterate adds a row to a
 * running x sum and remove takes it back out. getResult divides that sum by the number of complete
 * pairs and attaches a format id built by the format service. Rows with a null in either argument
 * still raise count, but they are tallied in nullCount so they drop out of the divisor.
 */
package com.norbevia.xqe.function.set.regression;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.function.BinarySetFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RegrAvgX extends BinarySetFunction
{
    public RegrAvgX() {
        super("RegrAvgX", "regr_avgx", true);
    }

    public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type) {
        return new State(type);
    }

    protected static class State implements ISetFunctionState {
        public State() {
        }

        public State(IDataType type) {
            sumX = DataValueFactory.createDoubleValue();
            sumX.set(0);
        }
	
        public long getCount() {
            return count;
        }

        public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
            NumericValue y = (NumericValue)pEvaluator.getParameter(context, 0);
            NumericValue x = (NumericValue)pEvaluator.getParameter(context, 1);

            // Every row raises count, even one that is skipped. A null y excludes the row just as
            // a null x does, so the same pairs feed this average as feed the other regression
            // aggregates.
            ++count;
            if (y.isNull() || x.isNull()) {
                ++nullCount;
                return;
            }
            sumX.add(x);
        }

        public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
            NumericValue y = (NumericValue)pEvaluator.getParameter(context, 0);
            NumericValue x = (NumericValue)pEvaluator.getParameter(context, 1);

            // Only rows that iterate has seen, with the same values, may be passed here, so that
            // count, nullCount and the sum step back exactly. The null test matches iterate's, so
            // a skipped row is never subtracted.
            --count;
            if (y.isNull() || x.isNull()) {
                --nullCount;
                return;
            }
            sumX.subtract(x);
        }

        public void getResult(XDataContext context, IValue value) {
            // Example: rows (y,x) of (1,2), (null,5) and (3,4) give count 3, nullCount 1 and sumX
            // 6, so nops is 2 and the result is 3. With no rows, or only incomplete pairs, the
            // result is null and no division happens.
            int nops = count - nullCount;
            if (count == 0 || nops == 0) {
                value.setNull();
                return;
            }
            double result = sumX.getDouble() / nops;
			
            // Calculate format id.

            DoubleValue dvalue = DataValueFactory.createDoubleValue();
            dvalue.set(result);

            // The format id comes from the Sum rule applied to the ids in formatIds, then from the
            // Divide rule applied to that id and the empty format, which mirrors the
            // sum-divided-by-count computation.
            FormatService formatService = FormatService.getInstance();
            FormatId fid = formatService.formatResult("Sum", new ArrayList(formatIds));
            ArrayList formatValues = new ArrayList();
            formatValues.add(fid);
            formatValues.add(FormatId.EMPTY_FORMAT_FID);
            fid = formatService.formatResult("Divide", formatValues);
            dvalue.setFormatId(fid);
            value.copyFrom(dvalue);
        }
	
        public void terminate(XDataContext context) {
        }

        private DoubleValue sumX;
        private int count;
        private int nullCount;
        private Set formatIds = new HashSet();
    }
}
