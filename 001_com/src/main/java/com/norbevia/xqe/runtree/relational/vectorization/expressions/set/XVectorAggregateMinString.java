/*
 * Computes the minimum of a string column for the vectorized set-function framework. Each State
 * tracks the smallest non-null string seen, ordered by the input vector's collator when it has one
 * and by String.compareTo otherwise. Callers obtain a State from getAggregateState, feed rows with
 * iterate or iterateNoNulls, then call getResult to write one value at the output batch's size
 * index, and reset before reusing it. capture and dumpExtraInfo exchange columnNo and dataType
 * with the plan XML and the trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import org.dom4j.Element;

public class XVectorAggregateMinString extends XVectorSetFunction {
    private static final long serialVersionUID = 1;
    
    /**
     * Per-group accumulator; isNull stays true until the first non-null row, so an empty or
     * all-null group is reported as null.
     */
    private static final class State implements AggregateState {
        private String minMax;
        /**
         * 
         * Set to true if minMax contains a null value
         */
        private boolean    isNull          = true;
        
        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int inputRow) {
            // The collator is fetched from the input vector on every row, so the ordering follows
            // whichever vector is passed in.
            final Collator collator = ((StringColumnVector)inputVector).getCollator();
            final String tmp = ((StringColumnVector)inputVector).vector[inputRow];
            // Null rows are ignored; they cannot become the minimum.
            if ( inputVector.isNull[inputRow] == false) {
                if (isNull) {
                    isNull = false;
                    // Strings are immutable, so the input reference can be held directly without
                    // copying.
                    minMax = tmp;
                } else {
                    // With a collator the order is locale-aware; without one, compareTo compares
                    // UTF-16 code units, so for example "Z" (90) sorts before "a" (97).
                    if (collator != null) {
                        // Strict less-than keeps the first of any strings that compare equal.
                        if (collator.compare(tmp, minMax) < 0) {
                            minMax = tmp; 
                        }
                    } else {
                        if (tmp.compareTo(minMax) < 0) {
                            minMax = tmp; 
                        }
                    }
                }
            }
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputRow) {
            // Same logic as iterate but with no null check, so every row passed here counts as a
            // value.
            final Collator collator = ((StringColumnVector)inputVector).getCollator();
            final String tmp = ((StringColumnVector)inputVector).vector[inputRow];
            if (isNull) {
                isNull = false;
                minMax = tmp;
            } else {
                if (collator != null) {
                    if (collator.compare(tmp, minMax) < 0) {
                        minMax = tmp; 
                    }
                } else {
                    if (tmp.compareTo(minMax) < 0) {
                        minMax = tmp; 
                    }
                }
            }
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch outputBatch, int columnNum) {
            final StringColumnVector outputColumnVector = (StringColumnVector)outputBatch.columns[columnNum];
            if (isNull) {
                // No non-null row since the last reset gives a null result at index
                // outputBatch.size.
                outputColumnVector.setNull(outputBatch.size);
            } else {
                outputColumnVector.vector[outputBatch.size] = minMax;
            }
        }

        @Override
        public void reset() {
            // minMax is left in place; the next non-null row overwrites it before any comparison.
            isNull = true;
        }
    }

    public XVectorAggregateMinString(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateMinString() {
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
        columnNo = Integer.valueOf(e.attributeValue("columnNo"));
        dataType = DataTypeFactory.getType(e.attribute("dataType").getValue());
    }
}
