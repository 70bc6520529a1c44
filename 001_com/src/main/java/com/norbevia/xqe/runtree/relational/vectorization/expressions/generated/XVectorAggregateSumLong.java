/*
 * Sums a long column per group into a long result, giving null when the group has no non-null
 * values. Each group gets its own State, and rows arrive through iterate, or through
 * iterateNoNulls when no nulls are present. getResult writes the total into the output batch, and
 * reset readies the State for the next group. Whether any value was seen is tracked by isNull
 * rather than by a zero sum, so a real total of 0 is kept apart from an empty group.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateSumLong extends XVectorSetFunction
{
    private final static long serialVersionUID = 1L;

    static private final class State implements AggregateState
    {
        private long sum;
        private int count;
        private int nullCount;
        private boolean isNull = true;
        private FormatId formatId = FormatId.INVALID_FORMAT_FID;

        @Override
        public void iterate(XDataContext xctx, ColumnVector v, int rowNo)
        {
            // The value is read before the null check, and for a null row it is simply discarded.
            long val = ((LongColumnVector) v).vector[rowNo];
            count++;
            if (v.isNull[rowNo]) {
                nullCount++;
                return;
            }
            if (isNull) {
                sum = val;
                isNull = false;
                formatId = v.getFormatId();
            } else {              
                // Long addition wraps on overflow without error, so Long.MAX_VALUE plus 1 yields
                // Long.MIN_VALUE.
                sum += val;
            }
        }

        @Override
        public void iterateNoNulls(XDataContext xctx, ColumnVector v, int rowNo)
        {
            long val = ((LongColumnVector) v).vector[rowNo];
            count++;
            if (isNull) {
                sum = val;
                isNull = false;
                formatId = v.getFormatId();
            } else {                
                sum += val;
            }
        }

        @Override
        public void getResult(XDataContext xctx, XVectorRowBatch batch, int columnNo)
        {
            // The output stays a long vector, matching the input type.
            LongColumnVector cv = ((LongColumnVector) batch.columns[columnNo]);
            if (cv.getFormatId() == FormatId.INVALID_FORMAT_FID)
              cv.setFormatID("Sum", formatId);
            // With no non-null value seen, the slot is set to null.
            if(isNull)
              cv.setNull(batch.size);
            else
              cv.vector[batch.size] = sum;
        }

        @Override
        public void reset()
        {
            isNull = true;
            sum = 0;
            count = 0;
            nullCount = 0;
        }
    }

    public XVectorAggregateSumLong(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateSumLong()
    {
        super();
    }

    @Override
    public AggregateState getAggregateState()
    {
        // Each call makes a fresh State, so running sums are not shared between the States handed
        // out.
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
