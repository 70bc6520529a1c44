/*
 * Approximates how many distinct non-null interval values a column holds, using a HyperLogLog
 * sketch. Each interval becomes an int array of its fields, with its sign folded into the first
 * element, and that array is hashed into the sketch as one item. capture reads the input column
 * number and fixes the output type as long. getAggregateState returns a fresh State, and getResult
 * writes that State's estimate into the output batch.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;
import com.yahoo.sketches.hll.HllSketch;

import java.util.Arrays;

import org.dom4j.Element;

public class XVectorAggregateApproxCountDistinctInterval extends XVectorSetFunction {
    private static final long serialVersionUID = 1L;

    /**
     * Precision lgk comes from the same configuration key as the other approximate distinct counts
     * and is forced to 12 outside the range 4 to 21.
     */
    public static final class State implements AggregateState {
        private int lgk;
        private final HllSketch hllSketch;

        public State() {
            XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            this.lgk = config.getIntProperty("queryExecution.approxAggregates.lgK[@value]", 12);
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
                IntervalColumnVector.IntervalStruct value = ((IntervalColumnVector) inputVector).vector[inputIndex];
                // Copies the fields so that negating the first element below leaves the interval
                // held in the input vector unchanged.
                int[] values = Arrays.copyOf(value.fields, value.fields.length);

                // fold the sign into the first field so negative intervals hash differently
                if (value.sign < 0) {
                    // For fields {3, 5} with a negative sign the array hashed is {-3, 5}, while
                    // the positive interval hashes {3, 5}.
                    values[0] = -1 * values[0];
                }

                // The whole array is hashed as a single item, so two intervals count as one
                // distinct value only when every element of their arrays matches.
                this.hllSketch.update(values);
            }
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputIndex) {
            // Same work as iterate, but isNull is not read.
            IntervalColumnVector.IntervalStruct value = ((IntervalColumnVector) inputVector).vector[inputIndex];
            int[] values = Arrays.copyOf(value.fields, value.fields.length);

            // fold the sign into the first field so negative intervals hash differently
            if (value.sign < 0) {
                values[0] = -1 * values[0];
            }

            this.hllSketch.update(values);
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch batch, int outputIndex) {
            LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputIndex];
            // The double estimate is truncated toward zero by the cast and stored at row
            // batch.size, which is not advanced here.
            outputColumnVector.vector[batch.size] = (long) this.hllSketch.getEstimate();
        }
    }

    public XVectorAggregateApproxCountDistinctInterval(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateApproxCountDistinctInterval() {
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
