/*
 * Computes the population variance of a double column per group in the vectorized engine. Each
 * group gets its own State, fed row by row through iterate, or through iterateNoNulls when nulls
 * are excluded. getResult turns the running sum, sum of squares and non-null count into one value
 * in the output batch, and reset clears the totals for reuse. No square root is taken, so the
 * result is the variance itself.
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

public class XVectorAggregateVarPopDouble extends XVectorSetFunction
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
            double val = ((DoubleColumnVector) v).vector[rowNo];
            // Format is taken from the first row offered, including a null one.
            if (count == 0)
              formatId = v.getFormatId();
            count++;
            // A null row raises both count and nullCount, so count - nullCount is the number of
            // values actually summed.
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
              cv.setFormatID("Variance", formatId);
            int tmpCount = count - nullCount;
            // No non-null values gives null, while a single value gives 0 because one value has no
            // spread.
            if (count == 0 || tmpCount == 0)
                cv.setNull(batch.size);
            else if (tmpCount == 1)
                cv.vector[batch.size] = 0;
            else
            {
                // Sum squared over n, not the mean. For 2, 4 and 6 this is 144 / 3 = 48, and with
                // a sum of squares of 56 the variance is (56 - 48) / 3, about 2.667.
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

    public XVectorAggregateVarPopDouble(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateVarPopDouble()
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
        // columnNo must parse as a decimal integer, and dataType is looked up by name.
        columnNo = Integer.valueOf(in.attributeValue("columnNo"));  
        dataType = DataTypeFactory.getType(in.attribute("dataType").getValue());
    }    
}
