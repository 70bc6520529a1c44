/*
 * Computes the sample standard deviation of a decimal column as a double. Each State accumulates
 * total rows, null rows, the sum and the sum of squares of the non-null values converted to
 * double. getResult derives the variance as (sumOfSquares - sum*sum/n) / (n - 1), n being the
 * non-null count, takes its square root and stores it at index outputBatch.size of a double output
 * column. reset zeroes the totals so the State can start a new group.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateStdDevSampDecimal extends XVectorSetFunction {
    private static final long serialVersionUID = 1;
    
    /**
     * Per-group running totals, updated once per row and read only by getResult.
     */
    private static final class State implements AggregateState {
        private double sum;
        private double sumOfSquares;
        private int count;
        private int nullCount;

        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int inputRow) {
            // The decimal is read as a double before the null check; only non-null values reach
            // the sums.
            final double value = ((DecimalColumnVector)inputVector).vector[inputRow].doubleValue();
            // Every row is counted, including nulls, which are tallied separately in nullCount.
            ++count;
            if (inputVector.isNull[inputRow]) {
            	++nullCount;
            } else {
	            sum += value;
	            sumOfSquares += value * value;
            }
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int inputRow) {
        	final double value = ((DecimalColumnVector)inputVector).vector[inputRow].doubleValue();
            ++count;
            sum += value;
            sumOfSquares += value * value;
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch outputBatch, int columnNum) {
            final DoubleColumnVector outputColumnVector = (DoubleColumnVector)outputBatch.columns[columnNum];
            // Number of non-null values; it is zero whenever count is zero.
            final int effectiveCount = count - nullCount;
            if (count == 0 || effectiveCount == 0) {
            	outputColumnVector.setNull(outputBatch.size);
	        } else {
	        	// With only one value the n - 1 divisor would be zero, so the result is null
	        	// instead.
	        	if (effectiveCount == 1) {
		            outputColumnVector.setNull(outputBatch.size);
	        	} else {
		            final double effectiveSumOfSquares = sum * sum / effectiveCount;
		            // Dividing by n - 1 gives the sample variance; for 2 and 4: (20 - 36/2) / 1 =
		            // 2, so the result is the square root of 2, about 1.414.
		            final double varSamp =  (sumOfSquares - effectiveSumOfSquares) / (effectiveCount - 1);
		            outputColumnVector.vector[outputBatch.size] = Math.sqrt(varSamp);            
	        	}
        	}
        }

        @Override
        public void reset() {
        	// Every total is reset because all of them are used by the formula.
        	sum = 0.0;
        	sumOfSquares = 0.0;
        	count = 0;
        	nullCount = 0;
        }
    }

    public XVectorAggregateStdDevSampDecimal(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateStdDevSampDecimal() {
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
