/*
 * Computes the population standard deviation of a decimal column as a double, in one pass. Each
 * State keeps a row count, a null count, a running sum and a running sum of squares, all fed by
 * iterate or iterateNoNulls. getResult turns these into sqrt((sumOfSquares - sum*sum/n) / n), with
 * n the number of non-null rows, and writes the result into a double output column at index
 * outputBatch.size. reset zeroes all four accumulators so a State can be reused for the next
 * group.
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

public class XVectorAggregateStdDevPopDecimal extends XVectorSetFunction {
    private static final long serialVersionUID = 1;
    
    /**
     * Running totals for one group; nothing is stored per row, so memory use does not grow with
     * group size.
     */
    private static final class State implements AggregateState {
        private double sum;
        private double sumOfSquares;
        private int count;
        private int nullCount;

        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int inputRow) {
            // Each decimal is converted to double, so digits beyond double precision are lost
            // before summing.
            final double value = ((DecimalColumnVector)inputVector).vector[inputRow].doubleValue();
            // count includes null rows; getResult subtracts nullCount to get the number of real
            // values.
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
            // No rows, or only nulls, yields a null result.
            if (count == 0 || nullCount == count) {
            	outputColumnVector.setNull(outputBatch.size);
	        } else {
            	final int effectiveCount = count - nullCount;
	        	// A single value always has deviation 0.0, returned directly without going through
	        	// the formula.
	        	if (effectiveCount == 1) {
	        		outputColumnVector.vector[outputBatch.size] = 0.0;
	        	} else {
		            // sum*sum/n is subtracted from the sum of squares; for values 2 and 4: sum=6,
		            // sumOfSquares=20, n=2, so 36/2=18, variance=(20-18)/2=1 and the result is
		            // 1.0.
		            final double effectiveSumOfSquares = sum * sum / effectiveCount;
		            final double varPop =  (sumOfSquares - effectiveSumOfSquares) / effectiveCount;
		            outputColumnVector.vector[outputBatch.size] = Math.sqrt(varPop);            
	        	}
        	}
        }

        @Override
        public void reset() {
        	// All accumulators are cleared, unlike the min aggregates, because every one of them
        	// feeds the formula.
        	sum = 0.0;
        	sumOfSquares = 0.0;
        	count = 0;
        	nullCount = 0;
        }
    }

    public XVectorAggregateStdDevPopDecimal(int columnNo) {
        super(columnNo);
    }

    public XVectorAggregateStdDevPopDecimal() {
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
