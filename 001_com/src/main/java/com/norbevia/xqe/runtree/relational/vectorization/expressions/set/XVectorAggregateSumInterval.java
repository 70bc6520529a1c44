/*
 * Sums an interval column for the vectorized set-function framework. Each State holds a one-row
 * IntervalColumnVector whose row 0 is the running total: the first non-null value is set into it,
 * and each later value is added through the shared TimestampUtil, which writes the sum back into
 * row 0. getResult copies that total into the existing output struct at index outputBatch.size, or
 * sets it null for an empty or all-null group. getAggregateState builds each State with the
 * current dataType, so dataType must be set, for instance by capture, before any State is created.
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

public class XVectorAggregateSumInterval extends XVectorSetFunction {
    private static final long serialVersionUID = 1;
    
    /**
     * Static, so one instance is shared by every State of every aggregate of this class.
     */
    private static TimestampUtil tsUtil = new TimestampUtil();
    
    private static final class State implements AggregateState {
        /**
         * One-row vector used as the accumulator, so TimestampUtil.add can write its result into
         * row 0.
         */
        private IntervalColumnVector sumCv;
        private int count;
        private int nullCount;
        
        /**
         * 
         * Set to true if sumCv contains a null value
         */
        private boolean    isNull     = true;

        /**
         * The accumulator vector takes its type from the aggregate's dataType.
         */
        private State(IDataType dataType) {
            sumCv = new IntervalColumnVector(dataType, false, 1);
        }

        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int inputRow) {
            final IntervalColumnVector.IntervalStruct value =((IntervalColumnVector)inputVector).vector[inputRow];
            ++count;
            // Null rows are only counted and leave the running total unchanged.
            if (inputVector.isNull[inputRow]) {
            	++nullCount;
            } else {
                if (isNull) {
                    // The first non-null value seeds row 0 through set, so no zero interval is
                    // needed to start from.
                    sumCv.set(0, value);
                    isNull = false;
                } else {
                   // Adds value to row 0 and writes the result into row 0 of sumCv.
                   tsUtil.add(0, sumCv.vector[0], value, sumCv);
                }
            }
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputRow) {
            // Same steps as iterate, without consulting the input's null flags.
            final IntervalColumnVector.IntervalStruct value =((IntervalColumnVector)inputVector).vector[inputRow];
            ++count;
            if (isNull) {
                sumCv.set(0, value);
                isNull = false;
            } else {
               tsUtil.add(0, sumCv.vector[0], value, sumCv);
            }
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch outputBatch, int columnNum) {
            final IntervalColumnVector outputColumnVector = (IntervalColumnVector)outputBatch.columns[columnNum];
            // No non-null value since reset gives a null output rather than a zero interval.
            if (isNull) {
                outputColumnVector.setNull(outputBatch.size);
            } else {
            	// copyFrom writes into the struct already in the output vector, so that slot must
            	// hold a struct before getResult is called.
            	outputColumnVector.vector[outputBatch.size].copyFrom(sumCv.vector[0]);
            }
        }

        @Override
        public void reset() {
            // Only the flag is cleared; the next non-null value overwrites row 0 via set before
            // any addition.
            isNull = true;
        }
    }

    public XVectorAggregateSumInterval(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateSumInterval() {
        super();
    }

    @Override
    public AggregateState getAggregateState() {
        // Each State gets its own accumulator vector, typed by the dataType set on this aggregate.
        return new State(dataType);
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean dynamicInformation) {
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("dataType", dataType);
        super.dumpExtraInfo(trace, dynamicInformation);
    }

    @Override
    public void capture(PlanningEnvironment env, Element e) {
        columnNo = Integer.valueOf(e.attributeValue("columnNo"));
        dataType = DataTypeFactory.getType(e.attribute("dataType").getValue());
    }
}
