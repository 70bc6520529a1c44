/*
 * Sums a decimal column exactly with BigDecimal for the vectorized set-function framework. A State
 * from getAggregateState collects values through iterate or iterateNoNulls, and getResult casts
 * the total to the output column's data type through DecimalUtil.cast before storing it at index
 * outputBatch.size. An empty or all-null group produces a null rather than zero. reset clears the
 * flag and the sum so the State can be reused.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

public class XVectorAggregateSumDecimal extends XVectorSetFunction {
    private static final long serialVersionUID = 1;
    
    /**
     * isNull records whether any non-null value has been added since the last reset.
     */
    private static final class State implements AggregateState {
        private BigDecimal sum;
        private int count;
        private int nullCount;
        
        /**
         * 
         * Set to true if sum contains a null value
         */
        private boolean    isNull          = true;

        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int inputRow) {
            // Values come from the vector's getBigDecimal accessor, so the sum does not depend on
            // how the column stores them internally.
            final BigDecimal value = inputVector.getBigDecimal(inputRow);
            ++count;
            // Null rows only raise nullCount; they add nothing to the sum.
            if (inputVector.isNull[inputRow]) {
            	++nullCount;
            } else {
                // The first value becomes the sum directly, so no zero needs to be added first.
                if (isNull) {
                    sum = value;
                    isNull = false;
                } else {
                    // BigDecimal.add is exact and cannot overflow; for example 1.5 plus 2.25 gives
                    // exactly 3.75.
                    sum = sum.add(value);
                }
            }
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputRow) {
        	// Same accumulation as iterate, with every row treated as non-null.
        	final BigDecimal value = inputVector.getBigDecimal(inputRow);
            ++count;
            if (isNull) {
                sum = value;
                isNull = false;
            } else {
                sum = sum.add(value);
            }
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch outputBatch, int columnNum) {
            final DecimalColumnVector outputColumnVector = (DecimalColumnVector)outputBatch.columns[columnNum];
            // Returning null here means SUM over no rows or only nulls is null, not 0.
            if (isNull) {
                outputColumnVector.setNull(outputBatch.size);
            } else {
            	// The exact sum is cast to the output column's type here, so any rounding or scale
            	// change happens only in this step.
            	outputColumnVector.vector[outputBatch.size] = DecimalUtil.cast(sum, outputColumnVector.getDataType());
            }
        }

        @Override
        public void reset() {
            isNull = true;
            // The sum goes back to zero, but the next non-null row overwrites it anyway because
            // isNull is true.
            sum = BigDecimal.ZERO;
        }
    }

    public XVectorAggregateSumDecimal(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateSumDecimal() {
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
