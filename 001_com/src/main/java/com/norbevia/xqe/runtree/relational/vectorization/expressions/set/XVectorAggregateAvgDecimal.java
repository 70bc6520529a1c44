/*
 * Computes the average of a decimal column, ignoring nulls. A State keeps a running BigDecimal sum
 * along with counts of all rows, null rows and non-null rows. getResult divides the sum by the
 * non-null count at the output vector's scale, or writes null when no non-null row was seen. reset
 * clears all of this between uses. capture reads the column number and the result data type from
 * the plan.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorAggregateAvgDecimal extends XVectorSetFunction {
    private static final long serialVersionUID = 1L;

    private static final class State implements AggregateState {
        private BigDecimal sum;          // Accumulator of the aggregate functions
        private boolean isNull = true;   // True while no non-null value has been added
        private int count;               // count of all values
        private int nullCount;           // track null counts
        private int nonNullCount;        // count of non-null values

        public State() {
            this.nonNullCount = 0;
            this.nullCount = 0;
        }

        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int inputIndex) {
            BigDecimal value = inputVector.getBigDecimal(inputIndex);
            count++;
            if (inputVector.isNull[inputIndex]) {
                ++nullCount;
                return; // null value, return
            }
            // sum starts as null until reset sets it to zero, so the first value is stored
            // directly rather than added; adding to a null sum would throw NullPointerException.
            if (isNull) {
                this.sum = value;
                isNull = false;
            }
            else {
                this.sum = this.sum.add(value);
            }
            this.nonNullCount++;
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputIndex) {
            BigDecimal value = inputVector.getBigDecimal(inputIndex);
            count++;
            if (isNull) {
                this.sum = value;
                isNull = false;
            }
            else {
                this.sum = this.sum.add(value);
            }
            this.nonNullCount++;
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch batch, int outputIndex) {
            DecimalColumnVector outputColumnVector = (DecimalColumnVector) batch.columns[outputIndex];
            // nullCount == count means every row was null, as with three null rows; in both cases
            // nonNullCount is 0, so this check also keeps the division below from dividing by
            // zero.
            if (count == 0 || nullCount == count) {
                outputColumnVector.setNull(batch.size);
            }
            else {
                // ROUND_DOWN truncates toward zero at the output scale: a sum of 10 over 3 rows at
                // scale 2 gives 3.33, and a sum of -10 gives -3.33.
                outputColumnVector.vector[batch.size] = this.sum.divide(BigDecimal.valueOf(nonNullCount), outputColumnVector.scale, BigDecimal.ROUND_DOWN);
            }
        }

        /**
         * Clears sum, isNull, count, nullCount and nonNullCount before the next group.
         */
        @Override
        public void reset() {
            isNull = true;
            this.sum = BigDecimal.ZERO;
            this.count = 0;
            this.nullCount = 0;
            this.nonNullCount = 0;
        }
    }

    public XVectorAggregateAvgDecimal(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateAvgDecimal() {
        super();
    }

    @Override
    public AggregateState getAggregateState() {
        return new State();
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean dumpRuntimeSpecifics) {
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("dataType", dataType);
        super.dumpExtraInfo(trace, dumpRuntimeSpecifics);
    }

    @Override
    public void capture(PlanningEnvironment pe, Element exprTree) {
        columnNo = Integer.valueOf(exprTree.attributeValue("columnNo"));
        // The result type comes from the dataType attribute, and getResult casts the output column
        // to DecimalColumnVector.
        dataType = DataTypeFactory.getType(exprTree.attribute("dataType").getValue());
    }
}
