/*
 * Approximates how many distinct non-null strings a column holds, using a HyperLogLog sketch.
 * capture reads the input column number and fixes the output type as long. getAggregateState
 * returns a fresh State whose sketch is fed through iterate or iterateNoNulls and cleared by
 * reset. getResult writes the estimate into the output batch.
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

public class XVectorAggregateApproxCountDistinctString extends XVectorSetFunction {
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
            lgk = config.getIntProperty("queryExecution.approxAggregates.lgK[@value]", 12);
            // Out-of-range settings fall back to 12; a configured 3, for example, yields lgK 12.
            if (lgk < 4 || lgk > 21) {
                lgk = 12;
            }
            this.hllSketch = new HllSketch(lgk);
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
                // Hashes the string returned by getString; rows flagged null are skipped and leave
                // the estimate unchanged.
                this.hllSketch.update(inputVector.getString(inputIndex));
            }
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputIndex) {
            // Same update as iterate, but isNull is not read.
            this.hllSketch.update(inputVector.getString(inputIndex));
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch batch, int outputIndex) {
            LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputIndex];
            // getEstimate returns a double that the cast truncates toward zero, e.g. 41.9 becomes
            // 41; it is stored at row batch.size without advancing it.
            outputColumnVector.vector[batch.size] = (long) this.hllSketch.getEstimate();
        }
    }

    public XVectorAggregateApproxCountDistinctString(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateApproxCountDistinctString() {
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
        columnNo = Integer.valueOf(exprTree.attributeValue("columnNo"));
        dataType = DataTypeFactory.getLongType();
    }
}
