/*
 * Counts the non-null values of a column. capture reads the column number and fixes the result
 * type as long. Each State holds an int counter: iterate raises it for non-null rows,
 * iterateNoNulls raises it for every row, reset zeroes it, and getResult writes it into the output
 * batch.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateCount extends XVectorSetFunction {
    private static final long serialVersionUID = 1L;

    private static final class State implements AggregateState {
        /**
         * Starts at 0 by field default because State declares no constructor, so a fresh State
         * counts correctly before any reset.
         */
        private int count;

        @Override
        public void reset() {
            this.count = 0;
        }

        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int inputIndex) {
            // Null rows are skipped, so input that is entirely null yields 0 rather than null.
            if (inputVector.isNull[inputIndex]) {
                return;
            }
            this.count++;
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputIndex) {
            this.count++;
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch batch, int outputIndex) {
            LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputIndex];

            // The int count is widened to long and stored at row batch.size; this method never
            // writes null.
            outputColumnVector.vector[batch.size] = this.count;
        }
    }

    public XVectorAggregateCount() {
        super();
    }

    public XVectorAggregateCount(int columnNo) {
        super(columnNo);
    }

    @Override
    public AggregateState getAggregateState() {
        return new State();
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean dumpRuntimeSpecifics) {
        trace.attribute("columnNo", String.valueOf(columnNo));
        super.dumpExtraInfo(trace, dumpRuntimeSpecifics);
    }

    @Override
    public void capture(PlanningEnvironment pe, Element exprTree) {
        columnNo = Integer.valueOf(exprTree.attributeValue("columnNo"));
        dataType = DataTypeFactory.getLongType();
    }
}
