/*
 * Computes the average of an interval column, ignoring nulls. Each State keeps its running sum in
 * row 0 of a private one-row IntervalColumnVector and adds new values through a TimestampUtil
 * shared by all instances. getResult has that helper divide the sum by the non-null count into the
 * output row. getAggregateState builds each State with the function's dataType, which capture
 * reads from the plan, so the sum vector has the result type.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateAvgInterval extends XVectorSetFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Static, so every instance and every State in the process uses this one helper object.
     */
    private static TimestampUtil tsUtil = new TimestampUtil();

    private static final class State implements AggregateState {
        private IntervalColumnVector sumCv;   // Accumulator of the aggregate functions
        private int count;
        private int nullCount;
        private int nonNullCount;
        private boolean isNull = true;

        /**
         * Row 0 of this vector is the only slot used, and the vector is never handed outside the
         * State.
         */
        private State(IDataType dataType) {
            this.sumCv = new IntervalColumnVector(dataType, false, 1);
        }

        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int inputIndex) {
            IntervalColumnVector.IntervalStruct value = ((IntervalColumnVector)inputVector).vector[inputIndex];
            count++;
            if (inputVector.isNull[inputIndex]) {
                ++nullCount;
                return; // null value, return
            }
            if (isNull) {
                // The first non-null value after construction or reset is copied into row 0,
                // overwriting any sum an earlier use left there.
                this.sumCv.set(0, value);
                isNull = false;
            }
            else {
                // Passes row 0 both as the target position in sumCv and as the current sum,
                // together with the new value.
                tsUtil.add(0, this.sumCv.vector[0], value, this.sumCv);
            }
            this.nonNullCount++;
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputIndex) {
            IntervalColumnVector.IntervalStruct value = ((IntervalColumnVector)inputVector).vector[inputIndex];
            count++;
            if (isNull) {
                this.sumCv.set(0, value);
                isNull = false;
            }
            else {
                tsUtil.add(0, this.sumCv.vector[0], value, this.sumCv);
            }
            this.nonNullCount++;

        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch batchRow, int outputIndex) {
            IntervalColumnVector col = (IntervalColumnVector)batchRow.columns[outputIndex];
            // isNull stays true until a non-null value is added, so nonNullCount is at least 1
            // whenever the division below runs.
            if (isNull) {
                col.setNull(batchRow.size);
            }
            else {
                // The shared helper writes the quotient into the row at index batchRow.size of the
                // output column.
                tsUtil.divide(batchRow.size, this.sumCv.vector[0], nonNullCount, col);
            }

        }

        /**
         * isNull and the counters are cleared, so each group's average divides only by its own
         * count.
         */
        @Override
        public void reset() {
            // sumCv is not cleared here; its stale sum in row 0 is never used, because isNull
            // forces the next value to overwrite it.
            isNull = true;
            count = 0;
            nullCount = 0;
            nonNullCount = 0;
        }
    }

    public XVectorAggregateAvgInterval(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateAvgInterval() {
        super();
    }

    @Override
    public AggregateState getAggregateState() {
        return new State(this.dataType);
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
        this.dataType = DataTypeFactory.getType(exprTree.attribute("dataType").getValue());
    }
}
