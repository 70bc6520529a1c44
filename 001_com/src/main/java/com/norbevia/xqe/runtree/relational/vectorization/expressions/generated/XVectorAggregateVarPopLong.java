/*
 * Computes the population variance of a long column per group, producing a double. Each group gets
 * its own State, and rows arrive through iterate, or through iterateNoNulls when no nulls are
 * present. getResult derives the variance from the running sum, sum of squares and non-null count
 * and writes it into the output batch, and reset clears the totals. Values are widened to double
 * on read, so the totals are floating point from the start.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateVarPopLong extends XVectorSetFunction
{
    private final static long serialVersionUID = 1L;

    static private final class State implements AggregateState
    {
        private double sum;
        private double sumOfSquares;
        private int count;
        private int nullCount;
        private FormatId formatId = FormatId.INVALID_FORMAT_FID;

        @Override
        public void iterate(XDataContext xctx, ColumnVector v, int rowNo)
        {
            // Widening to double can drop low-order bits for longs beyond 2^53 in magnitude. For
            // null rows the value is read but unused.
            double val = ((LongColumnVector) v).vector[rowNo];
            // Format comes from the first row offered, null or not.
            if (count == 0)
              formatId = v.getFormatId();
            count++;
            if (v.isNull[rowNo])
            {
                nullCount++;
                return;
            }
            sum += val;
            sumOfSquares += (val * val);
        }

        @Override
        public void iterateNoNulls(XDataContext xctx, ColumnVector v, int rowNo)
        {
            double val = ((LongColumnVector) v).vector[rowNo];
            if (count == 0)
              formatId = v.getFormatId();
            count++;
            sum += val;
            sumOfSquares += (val * val);
        }

        @Override
        public void getResult(XDataContext xctx, XVectorRowBatch batch, int columnNo)
        {
            // The result column is a double vector even though the input is long.
            DoubleColumnVector cv = ((DoubleColumnVector) batch.columns[columnNo]);
            if (cv.getFormatId() == FormatId.INVALID_FORMAT_FID)
              cv.setFormatID("Variance", formatId);
            int tmpCount = count - nullCount;
            // The result is null when there is no non-null value, and exactly one value yields a
            // variance of 0.
            if (count == 0 || tmpCount == 0)
                cv.setNull(batch.size);
            else if (tmpCount == 1)
                cv.vector[batch.size] = 0;
            else
            {
                // Holds sum squared over n. For 1 and 3 the sum is 4 and the sum of squares is 10,
                // so this is 16 / 2 = 8 and the variance is (10 - 8) / 2 = 1.
                double average = (sum * sum)/tmpCount;
                double variance = (sumOfSquares - average) / tmpCount;
                cv.vector[batch.size] = variance;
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

    public XVectorAggregateVarPopLong(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateVarPopLong()
    {
        super();
    }

    @Override
    public AggregateState getAggregateState()
    {
        // A new State per call keeps each group's totals separate.
        return new State();
    }
    
    public void dumpExtraInfo(XQETrace trace, boolean printOutMode)
    {    
    trace.attribute("columnNo",String.valueOf(columnNo));    
    trace.attribute("dataType",dataType);
    super.dumpExtraInfo(trace, printOutMode);
    }      
    
    public void capture(PlanningEnvironment p, Element in)
    {    
        columnNo = Integer.valueOf(in.attributeValue("columnNo"));  
        dataType = DataTypeFactory.getType(in.attribute("dataType").getValue());
    }    
}
