/*
 * Approximates how many distinct non-null timestamps a column holds, using a HyperLogLog sketch.
 * Each timestamp is hashed as a three-element long array of milliseconds, nanoseconds and time
 * zone offset. capture reads the input column number and fixes the output type as long.
 * getAggregateState returns a fresh State whose sketch is filled by iterate or iterateNoNulls,
 * cleared by reset and read by getResult.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;
import com.yahoo.sketches.hll.HllSketch;

import org.dom4j.Element;

public class XVectorAggregateApproxCountDistinctTimestamp extends XVectorSetFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Holds one sketch sized by lgk, which is read from the XQE configuration when the State is
     * built and is not changed afterwards.
     */
    public static final class State implements AggregateState {
        private int lgk;
        private final HllSketch hllSketch;

        public State() {
            XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            this.lgk = config.getIntProperty("queryExecution.approxAggregates.lgK[@value]", 12);
            // Settings below 4 or above 21 fall back to 12; a configured 21 is kept as given.
            if (this.lgk < 4 || this.lgk > 21) {
                this.lgk = 12;
            }
            this.hllSketch = new HllSketch(this.lgk);
        }

        @Override
        public void reset() {
            this.hllSketch.reset();
        }

        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int inputIndex) {
            if (inputVector.isNull[inputIndex]) {
                return;
            } else {
                TimestampColumnVector.UnixTimestamp value = ((TimestampColumnVector) inputVector).vector[inputIndex];

                // All three parts are hashed as a single item, so equal milliseconds and
                // nanoseconds with two different time zone offsets count as two distinct values.
                this.hllSketch.update(new long[] { value.milliseconds, value.nanoseconds, value.timeZoneOffset });
            }
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputIndex) {
            TimestampColumnVector.UnixTimestamp value = ((TimestampColumnVector) inputVector).vector[inputIndex];
            // Same update as iterate, but isNull is not read.
            this.hllSketch.update(new long[] { value.milliseconds, value.nanoseconds, value.timeZoneOffset });
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch batch, int outputIndex) {
            LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputIndex];
            // The double estimate is truncated toward zero by the cast and stored at row
            // batch.size, which this method leaves unchanged.
            outputColumnVector.vector[batch.size] = (long) this.hllSketch.getEstimate();
        }
    }

    public XVectorAggregateApproxCountDistinctTimestamp(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateApproxCountDistinctTimestamp() {
        super();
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
        // Integer.valueOf throws NumberFormatException when the columnNo attribute is absent or
        // not a number.
        columnNo = Integer.valueOf(exprTree.attributeValue("columnNo"));
        dataType = DataTypeFactory.getLongType();
    }
}
