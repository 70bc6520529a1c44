/*
 * Approximates how many distinct non-null decimal values a column holds, using a HyperLogLog
 * sketch. capture reads the input column number from the plan and fixes the output type as long,
 * and getAggregateState hands out a new State on each call. A State's sketch takes values row by
 * row through iterate or iterateNoNulls and is emptied by reset. getResult writes its estimate as
 * a long into the output batch.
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
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;
import com.yahoo.sketches.hll.HllSketch;

import org.dom4j.Element;

public class XVectorAggregateApproxCountDistinctDecimal extends XVectorSetFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Holds one HyperLogLog sketch whose precision lgk is read from the XQE configuration when the
     * State is built and is not changed afterwards.
     */
    public static final class State implements AggregateState {
        private int lgk;
        private final HllSketch hllSketch;

        public State() {
            XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            this.lgk = config.getIntProperty("queryExecution.approxAggregates.lgK[@value]", 12);
            // Values outside 4 to 21 fall back to the default 12; a configured 25, for example,
            // yields a sketch built with lgK 12.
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
                // Hashes the big-endian two's-complement bytes of the decimal's unscaled value;
                // rows whose isNull flag is set never reach the sketch.
                this.hllSketch.update(inputVector.getBigDecimal(inputIndex).unscaledValue().toByteArray());
                return;
            }
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputIndex) {
            // Same update as iterate, but isNull is not read.
            this.hllSketch.update(inputVector.getBigDecimal(inputIndex).unscaledValue().toByteArray());
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch batch, int outputIndex) {
            LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputIndex];
            // getEstimate returns a double and the cast truncates toward zero, so 99.7 is written
            // as 99; the value goes into the row at index batch.size, which this method does not
            // advance.
            outputColumnVector.vector[batch.size] = (long) this.hllSketch.getEstimate();
        }
    }

    public XVectorAggregateApproxCountDistinctDecimal(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateApproxCountDistinctDecimal() {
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
