/*
 * Computes the sample variance of a double column as a vectorized aggregate. getAggregateState
 * hands out a fresh State for each group. The engine feeds rows to that State through iterate or
 * iterateNoNulls, and getResult then writes the variance into the output batch. State keeps only a
 * running sum, a sum of squares and row counts, so the result takes a single pass and no values
 * are stored. capture reads the input column and data type from a plan element, and dumpExtraInfo
 * writes both to the trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateVarSampDouble extends XVectorSetFunction
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Accumulator for one group. count includes every row seen, nulls included, while nullCount
     * counts only the null rows, so count - nullCount is the number of values that went into the
     * sums.
     */
    private static final class State implements AggregateState {
        private double sum;
        private double sumOfSquares;
        private int count;
        private int nullCount;
        
        private FormatId formatId = FormatId.INVALID_FORMAT_FID;
        
        @Override
        public void iterate(XDataContext context, ColumnVector inputVector, int index)
        {
            double value = ((DoubleColumnVector)inputVector).vector[index];
            
            // The format of the first row seen, whether null or not, becomes the format reported
            // for the result.
            if (count == 0) {
                formatId = inputVector.getFormatId();
            }
            
            count++;
            // The value is read before this check, but a null row only bumps the counters and
            // never reaches sum or sumOfSquares.
            if (inputVector.isNull[index]) {
                nullCount++;
                return;
            }
            sum += value;
            sumOfSquares += (value * value);
        }

        @Override
        public void iterateNoNulls(XDataContext context, ColumnVector inputVector, int index)
        {
            double value = ((DoubleColumnVector)inputVector).vector[index];
            
            if (count == 0) {
                formatId = inputVector.getFormatId();
            }
            count++;
            sum += value;
            sumOfSquares += (value * value);
        }

        @Override
        public void getResult(XDataContext context, XVectorRowBatch batch, int targetIndex)
        {
            DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[targetIndex];
            // Only the first state to write into an output column that has no format yet sets its
            // label; later groups keep that label.
            if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
                outputColumnVector.setFormatID("Variance", formatId);
            }
            
            int nonNullCount = count - nullCount;
            
            // With fewer than two non-null values the n - 1 divisor would be zero, so zero, one or
            // all-null rows give a null result instead.
            if (count == 0 || nonNullCount == 0) {
                outputColumnVector.setNull(batch.size);
            }
            else {
                if(nonNullCount == 1)
                    outputColumnVector.setNull(batch.size);
                else {
                    // var = (sumOfSquares - sum*sum/n) / (n - 1). For example, values 2, 4, 6 give
                    // sum 12 and sumOfSquares 56, so d1 = 144/3 = 48 and d2 = (56 - 48)/2 = 4.
                    double d1 = (sum * sum) / nonNullCount;
                    double d2 = (sumOfSquares - d1) / (nonNullCount - 1);
                    
                    // The result goes in slot batch.size of the output column; this method does
                    // not advance batch.size itself.
                    outputColumnVector.vector[batch.size] = d2;
                }
            }
        }

        @Override
        public void reset()
        {
            sum = 0;
            sumOfSquares = 0;
            count = 0;
            nullCount = 0;
        }
        
    }
    
    public XVectorAggregateVarSampDouble(int inputColumnNo)
    {
        super(inputColumnNo);
    }
    
    public XVectorAggregateVarSampDouble()
    {
        super();
    }
    
    @Override
    public AggregateState getAggregateState()
    {
        return new State();
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("dataType", dataType);
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // If the columnNo attribute is missing, Integer.valueOf(null) throws
        // NumberFormatException; if dataType is missing, dom4j's attribute returns null and
        // getValue throws NullPointerException.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
    }
}
