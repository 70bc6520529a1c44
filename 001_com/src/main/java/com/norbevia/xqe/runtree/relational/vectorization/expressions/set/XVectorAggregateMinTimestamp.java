/*
 * Computes the minimum of a timestamp column for the vectorized set-function framework. A State
 * from getAggregateState receives rows through iterate or iterateNoNulls, then getResult places
 * the result at index outputBatch.size of the chosen output column, and reset prepares the State
 * for another group. The first non-null timestamp is held via copy(), and each lower one is
 * written into that held object with copyFrom. capture loads columnNo and dataType from the plan
 * element; dumpExtraInfo writes them back out for tracing.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateMinTimestamp extends XVectorSetFunction {
    private static final long serialVersionUID = 1;
    
    /**
     * Accumulator for one group; isNull marks that no non-null timestamp has been seen yet.
     */
    private static final class State implements AggregateState {
        /**
         * Current minimum timestamp; its contents are only meaningful while isNull is false.
         */
        private TimestampColumnVector.UnixTimestamp minMax;
        /**
         * 
         * Set to true if minMax contains a null value
         */
        private boolean    isNull          = true;
        
        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int inputRow) {
            final TimestampColumnVector.UnixTimestamp tmp = ((TimestampColumnVector)inputVector).vector[inputRow];
            // A null-flagged row leaves the state untouched.
            if ( inputVector.isNull[inputRow] == false) {
                // Copying on the first row keeps minMax a separate object, so copyFrom below never
                // modifies the input vector's entry.
                if (isNull) {
                    isNull = false;
                    minMax = tmp.copy();
                } else {
                    // Only a strictly smaller timestamp replaces the minimum; equal values keep
                    // the earlier one.
                    if (tmp.compareTo(minMax) < 0) {
                        minMax.copyFrom(tmp);
                    }
                }
            }
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputRow) {
            // Identical to iterate minus the null check; a flagged row passed here would be
            // compared like any other value.
            final TimestampColumnVector.UnixTimestamp tmp = ((TimestampColumnVector)inputVector).vector[inputRow];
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
            final TimestampColumnVector outputColumnVector = (TimestampColumnVector)outputBatch.columns[columnNum];
            // Empty or all-null group: the output slot at outputBatch.size is set null.
            if (isNull) {
                outputColumnVector.setNull(outputBatch.size);
            } else {
                outputColumnVector.vector[outputBatch.size] = minMax;
            }
        }

        @Override
        public void reset() {
            // Clearing the flag is enough, because the next non-null row reseeds minMax with a
            // fresh copy before comparing.
            isNull = true;
        }
    }

    public XVectorAggregateMinTimestamp(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateMinTimestamp() {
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
        // Integer.valueOf throws NumberFormatException if columnNo is absent; a missing dataType
        // attribute fails with a NullPointerException.
        columnNo = Integer.valueOf(e.attributeValue("columnNo"));
        dataType = DataTypeFactory.getType(e.attribute("dataType").getValue());
    }

}
