/*
 * Computes the sample standard deviation of a long column per group, producing a double. Each
 * group gets its own State, and rows arrive through iterate, or through iterateNoNulls when no
 * nulls are present. getResult writes one value into the output batch, and reset clears the totals
 * for the next group. Values are widened to double on read, so all arithmetic after that is
 * floating point.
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

public class XVectorAggregateStdDevSampLong extends XVectorSetFunction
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
            // Widening to double can lose low-order bits for longs beyond 2^53 in magnitude. The
            // value is read even for null rows but is then ignored.
            double val = ((LongColumnVector) v).vector[rowNo];
            // Format is captured from the first row offered, null or not.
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
            // The output column is a double vector although the input is long.
            DoubleColumnVector cv = ((DoubleColumnVector) batch.columns[columnNo]);
            if (cv.getFormatId() == FormatId.INVALID_FORMAT_FID)
              cv.setFormatID("StandardDeviation", formatId);
            int tmpCount = count - nullCount;
            // Zero or one non-null value gives null, because a single value would make the n - 1
            // divisor zero.
            if (count == 0 || tmpCount == 0)
                cv.setNull(batch.size);
            else if (tmpCount == 1)
                cv.setNull(batch.size);
            else
            {
                // Sum squared over n. For 1 and 3 the sum is 4 and the sum of squares is 10,
                // giving 16 / 2 = 8, a variance of (10 - 8) / 1 = 2 and a result of about 1.414.
                double average = (sum * sum)/tmpCount;
                double variance = (sumOfSquares - average) / (tmpCount - 1);
                cv.vector[batch.size] = Math.sqrt(variance);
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

    public XVectorAggregateStdDevSampLong(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateStdDevSampLong()
    {
        super();
    }

    @Override
    public AggregateState getAggregateState()
    {
        // A new State per call keeps each group's totals apart.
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
