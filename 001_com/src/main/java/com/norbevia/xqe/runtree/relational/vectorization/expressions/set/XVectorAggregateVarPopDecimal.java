/*
 * Computes the population variance of a decimal column for the vectorized set-function framework.
 * Each group gets its own State from getAggregateState. The caller feeds rows through iterate or
 * iterateNoNulls, then getResult writes one double or a null into the output batch at its current
 * size, and reset clears the state for reuse. capture reads the column number and data type from
 * the plan XML, and dumpExtraInfo writes them to the trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateVarPopDecimal extends XVectorSetFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Running totals for one group, kept as doubles so the variance can be derived in one pass
     * from the sum and the sum of squares.
     */
    private static final class State implements AggregateState {

        private double sum;
        private double sumOfSquares;
        private int count;
        private int nullCount;

        @Override
        public void iterate(XDataContext dataContext, ColumnVector inputVector, int index) {
            double value = ((DecimalColumnVector)inputVector).vector[index].doubleValue();
            // count includes null rows, and nullCount is subtracted later to get the number of
            // values actually summed.
            ++count;

            if(inputVector.isNull[index]) {
                ++nullCount;
            }
            else {
                sum += value;
                sumOfSquares += value * value;
            }
        }

        public void iterateNoNulls(XDataContext dataContext, ColumnVector inputVector, int index) {
            double value = ((DecimalColumnVector)inputVector).vector[index].doubleValue();
            ++count;
            sum += value;
            sumOfSquares += value * value;
        }

        public void getResult(XDataContext dataContext, XVectorRowBatch vectorBatch, int aggregatedColumno) {
            DoubleColumnVector outputColumnVector = (DoubleColumnVector)vectorBatch.columns[aggregatedColumno];
            int nonNullCount = count - nullCount;

            // With no non-null values the result is null, and a single value has a population
            // variance of zero.
            if(count == 0 || nonNullCount == 0) {
                outputColumnVector.setNull(vectorBatch.size);
            }
            else if(nonNullCount == 1) {
                outputColumnVector.vector[vectorBatch.size] = 0;
            }
            else {
                // Takes sumOfSquares minus the squared sum over n, then divides by n; for the
                // values 1, 2 and 3 that is (14 - 36/3) / 3 = 0.667.
                double d1 = sum * sum / nonNullCount;
                double d2 = ( sumOfSquares - d1 ) / ( nonNullCount );
                outputColumnVector.vector[vectorBatch.size] = d2;
            }
        }

        @Override
        public void reset() {
            sum = 0;
            sumOfSquares = 0;
            count = 0;
            nullCount = 0;
        }
    }

    public XVectorAggregateVarPopDecimal(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateVarPopDecimal() {
    }

    /**
     * Each call returns a new State, so each group keeps separate totals.
     */
    public AggregateState getAggregateState() {
        return new State();
    }

    public void dumpExtraInfo(XQETrace trace, boolean showRuntimeSpecifics) {
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("dataType", dataType);
        super.dumpExtraInfo(trace, showRuntimeSpecifics);
    }

    public void capture(PlanningEnvironment planningEnvironment, Element exprNode) {
        columnNo = Integer.valueOf(exprNode.attributeValue("columnNo"));
        dataType = DataTypeFactory.getType(exprNode.attribute("dataType").getValue());
    }
}
