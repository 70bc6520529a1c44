/*
 * Estimates how many distinct double values a column holds in each group by feeding every non-null
 * row into a HyperLogLog sketch, then writes the estimate, truncated to a long. getAggregateState
 * hands out one State per group. Rows then pass through iterate or iterateNoNulls, getResult
 * writes that group's single output row, and reset empties the sketch so the State can be reused.
 * Sketch precision is read from the XQE configuration each time a State is built.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;
import com.yahoo.sketches.hll.HllSketch;

import org.dom4j.Element;

/**
 * ApproxCountDistinct function for vectorization using hllSketch function in the approximate query engine. It counts the number of distinct values
 * of an input column by groups and returns a single long column as output.
 * 
 */

public class XVectorAggregateApproxCountDistinctDouble extends XVectorSetFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Per-group accumulator; getAggregateState returns a new one on every call, so groups never
     * share a sketch.
     */
    public static final class State implements AggregateState {

        private int lgk;

        private final HllSketch hllSketch;

        public State() {

            XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            // lgK is the log base 2 of the sketch's bucket count, so the default 12 means 4096
            // buckets; any configured value outside 4 to 21, such as 25, falls back to 12.
            lgk = xqeConfig.getIntProperty("queryExecution.approxAggregates.lgK[@value]", 12);
            if (lgk < 4 || lgk > 21) {
                lgk = 12;
            }
            hllSketch = new HllSketch(lgk);
        }

        public void reset() {
            hllSketch.reset();
        }

        public void iterate(XDataContext dnc, ColumnVector input, int size) {

            // Null rows are skipped and never count as a distinct value; size is used as the row
            // index, not as a length.
            if (input.isNull[size]) {
                return;
            }

            double val = ((DoubleColumnVector) input).vector[size];
            hllSketch.update(val);
        }

        /**
         * No null flag is checked here, so every row passed in is added to the sketch.
         */
        public void iterateNoNulls(XDataContext dnc, ColumnVector input, int size) {
            double val = ((DoubleColumnVector) input).vector[size];
            hllSketch.update(val);
        }

        /**
         * getEstimate returns a double and the cast truncates it, so 99.7 becomes 99; the value
         * goes to row lastBatch.size of the long column at index.
         */
        public void getResult(XDataContext dnc, XVectorRowBatch lastBatch, int index) {
            ((LongColumnVector) lastBatch.columns[index]).vector[lastBatch.size] = (long) hllSketch.getEstimate();
        }
    }

    public XVectorAggregateApproxCountDistinctDouble(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateApproxCountDistinctDouble() {
        super();
    }

    public AggregateState getAggregateState() {
        return new State();
    }

    public void dumpExtraInfo(XQETrace trace, boolean withRuntimePointer) {
        trace.attribute("columnNo", String.valueOf(columnNo));
        super.dumpExtraInfo(trace, withRuntimePointer);
    }

    public void capture(PlanningEnvironment env, Element xtree) {
        // Only the column number comes from the plan element; the result type is fixed to long
        // because the output is a count.
        this.columnNo = Integer.valueOf(xtree.attributeValue("columnNo"));
        this.dataType = DataTypeFactory.getLongType();
    }
}
