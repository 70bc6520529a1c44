/*
 * Computes the sample standard deviation of a double column per group in the vectorized engine.
 * Each group gets its own State, fed row by row through iterate, or through iterateNoNulls when
 * the rows carry no nulls. After that, getResult writes one value into the output batch, and reset
 * clears the totals for reuse. Only a sum, a sum of squares and counts are kept, so one pass over
 * the rows is enough.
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

public class XVectorAggregateStdDevSampDouble extends XVectorSetFunction
{
    private final static long serialVersionUID = 1L;

    /**
     * Running totals for one group: sum and sumOfSquares cover non-null values only, while count
     * covers every row offered.
     */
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
            double val = ((DoubleColumnVector) v).vector[rowNo];
            // Format comes from the first row offered, even a null one, because count has not been
            // bumped yet.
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
            double val = ((DoubleColumnVector) v).vector[rowNo];
            if (count == 0)
              formatId = v.getFormatId();
            count++;
            sum += val;
            sumOfSquares += (val * val);
        }

        @Override
        public void getResult(XDataContext xctx, XVectorRowBatch batch, int columnNo)
        {
            DoubleColumnVector cv = ((DoubleColumnVector) batch.columns[columnNo]);
            if (cv.getFormatId() == FormatId.INVALID_FORMAT_FID)
              cv.setFormatID("StandardDeviation", formatId);
            int tmpCount = count - nullCount;
            // With no non-null values, or only one, the result is null, since the n - 1 divisor
            // below would be zero for a single value.
            if (count == 0 || tmpCount == 0)
                cv.setNull(batch.size);
            else if (tmpCount == 1)
                cv.setNull(batch.size);
            else
            {
                // This holds sum squared over n, not the mean. For 2, 4 and 6 the sum is 12 and
                // the sum of squares is 56, so this is 144 / 3 = 48, the variance is (56 - 48) / 2
                // = 4 and the result is 2.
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

    public XVectorAggregateStdDevSampDouble(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateStdDevSampDouble()
    {
        super();
    }

    @Override
    public AggregateState getAggregateState()
    {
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
        // columnNo must be a decimal integer string, and dataType is resolved by name through
        // DataTypeFactory.
        columnNo = Integer.valueOf(in.attributeValue("columnNo"));  
        dataType = DataTypeFactory.getType(in.attribute("dataType").getValue());
    }    
}
