/*
 * Computes the minimum of an interval column for the vectorized set-function framework.
 * getAggregateState hands out a fresh State, rows are fed through iterate or iterateNoNulls,
 * getResult writes one value into the output batch, and reset readies the State for another group.
 * The held minimum is seeded with copy() and later overwritten with copyFrom rather than by
 * keeping the input array element. capture and dumpExtraInfo read and write the columnNo and
 * dataType attributes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateMinInterval extends XVectorSetFunction {
    private static final long serialVersionUID = 1;
    
    /**
     * Per-group accumulator; isNull stays true until a non-null row arrives, which is how
     * getResult tells an empty or all-null group from a real minimum.
     */
    private static final class State implements AggregateState {
        /**
         * Smallest interval seen so far; only read while isNull is false.
         */
        private IntervalColumnVector.IntervalStruct minMax;
        /**
         * 
         * Set to true if minMax contains a null value
         */
        private boolean    isNull          = true;
        
        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int inputRow) {
            final IntervalColumnVector.IntervalStruct tmp = ((IntervalColumnVector)inputVector).vector[inputRow];
            // Rows flagged null are skipped, so they neither start nor change the minimum.
            if ( inputVector.isNull[inputRow] == false) {
                // Seeding from tmp.copy() instead of tmp means the later copyFrom calls write into
                // minMax, not into the input batch's own struct.
                if (isNull) {
                    isNull = false;
                    minMax = tmp.copy();
                } else {
                    // Strict less-than: when two intervals compare equal, the one seen first is
                    // kept.
                    if (tmp.compareTo(minMax) < 0) {
                        minMax.copyFrom(tmp);
                    }
                }
            }
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputRow) {
            // Same update as iterate but without checking isNull[inputRow], so any flagged row
            // would still be treated as a value.
            final IntervalColumnVector.IntervalStruct tmp = ((IntervalColumnVector)inputVector).vector[inputRow];
            if (isNull) {
                isNull = false;
                minMax = tmp.copy();
            } else {
                if (tmp.compareTo(minMax) < 0) {
                    minMax.copyFrom(tmp);
                }
            }
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch outputBatch, int columnNum) {
            final IntervalColumnVector outputColumnVector = (IntervalColumnVector)outputBatch.columns[columnNum];
            // An empty or all-null group produces a null at index outputBatch.size.
            if (isNull) {
                outputColumnVector.setNull(outputBatch.size);
            } else {
                outputColumnVector.vector[outputBatch.size] = minMax;
            }
        }

        @Override
        public void reset() {
            // Only the flag is cleared; the next non-null row replaces minMax through copy(), so
            // the old object is never compared against.
            isNull = true;
        }
    }

    public XVectorAggregateMinInterval(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateMinInterval() {
        super();
    }

    @Override
    public AggregateState getAggregateState() {
        return new State();
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean dynamicInformation) {
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("dataType", dataType);
        super.dumpExtraInfo(trace, dynamicInformation);
    }

    @Override
    public void capture(PlanningEnvironment env, Element e) {
        // A missing columnNo attribute makes Integer.valueOf throw NumberFormatException; a
        // missing dataType attribute makes attribute() return null and getValue throw.
        columnNo = Integer.valueOf(e.attributeValue("columnNo"));
        dataType = DataTypeFactory.getType(e.attribute("dataType").getValue());

    }
}
