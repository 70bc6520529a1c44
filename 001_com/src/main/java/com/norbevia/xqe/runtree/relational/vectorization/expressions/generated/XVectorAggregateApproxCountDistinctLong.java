/*
 * Gives each group an approximate count of the distinct long values in a column, using a
 * HyperLogLog sketch, and emits the truncated estimate as a long. Each group gets its own State
 * from getAggregateState. Rows go through the null-aware iterate or through iterateNoNulls,
 * getResult writes one output row per group, and reset clears the sketch for the next group.
 * capture fixes the result type to long whatever the input type.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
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

public class XVectorAggregateApproxCountDistinctLong extends XVectorSetFunction {

    private static final long serialVersionUID = 1L;

    public static final class State implements AggregateState {

        private int lgk;

        private final HllSketch hllSketch;

        public State() {

            XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            // The sketch size is read from configuration on every State construction; an lgK below
            // 4 or above 21, such as 3, is replaced by 12, which gives 4096 buckets.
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

            // A null row returns before its long payload is read, so it adds nothing to the
            // estimate.
            if (input.isNull[size]) {
                return;
            }

            long val = ((LongColumnVector) input).vector[size];
            hllSketch.update(val);
        }

        /**
         * Skips the null-flag check, so the value at every row index passed here updates the
         * sketch.
         */
        public void iterateNoNulls(XDataContext dnc, ColumnVector input, int size) {
            long val = ((LongColumnVector) input).vector[size];
            hllSketch.update(val);
        }

        /**
         * The output column at index must be a LongColumnVector; the estimate is truncated toward
         * zero, so 41.9 is stored as 41.
         */
        public void getResult(XDataContext dnc, XVectorRowBatch lastBatch, int index) {
            ((LongColumnVector) lastBatch.columns[index]).vector[lastBatch.size] = (long) hllSketch.getEstimate();
        }
    }

    public XVectorAggregateApproxCountDistinctLong(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateApproxCountDistinctLong() {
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
        // The result is a count, so dataType is set to long here rather than read from the plan.
        this.columnNo = Integer.valueOf(xtree.attributeValue("columnNo"));
        this.dataType = DataTypeFactory.getLongType();
    }
}
