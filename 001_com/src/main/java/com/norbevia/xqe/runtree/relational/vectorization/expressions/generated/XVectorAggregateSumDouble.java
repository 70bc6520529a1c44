/*
 * Sums a double column per group in the vectorized engine, giving null when the group has no
 * non-null values. Each group gets its own State, and rows arrive through iterate, or through
 * iterateNoNulls when nulls are already excluded. getResult writes the total into the output
 * batch, and reset prepares the State for another group. The isNull flag, not the sum, decides
 * whether any value was seen.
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

public class XVectorAggregateSumDouble extends XVectorSetFunction
{
    private final static long serialVersionUID = 1L;

    static private final class State implements AggregateState
    {
        private double sum;
        private int count;
        private int nullCount;
        /**
         * Stays true until the first non-null value arrives, so a group of only nulls still reads
         * as null.
         */
        private boolean isNull = true;
        private FormatId formatId = FormatId.INVALID_FORMAT_FID;

        @Override
        public void iterate(XDataContext xctx, ColumnVector v, int rowNo)
        {
            double val = ((DoubleColumnVector) v).vector[rowNo];
            count++;
            // Null rows bump the counters but leave sum, isNull and formatId as they were.
            if (v.isNull[rowNo]) {
                nullCount++;
                return;
            }
            // The first non-null value seeds both the sum and the format, so the format comes from
            // that row rather than from any earlier null row.
            if (isNull) {
                sum = val;
                isNull = false;
                formatId = v.getFormatId();
            } else {              
                sum += val;
            }
        }

        @Override
        public void iterateNoNulls(XDataContext xctx, ColumnVector v, int rowNo)
        {
            double val = ((DoubleColumnVector) v).vector[rowNo];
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
            DoubleColumnVector cv = ((DoubleColumnVector) batch.columns[columnNo]);
            if (cv.getFormatId() == FormatId.INVALID_FORMAT_FID)
              cv.setFormatID("Sum", formatId);
            // An empty or all-null group writes null rather than 0 into slot batch.size.
            if(isNull)
              cv.setNull(batch.size);
            else
              cv.vector[batch.size] = sum;
        }

        @Override
        public void reset()
        {
            // Setting isNull back makes the next non-null value overwrite sum instead of adding to
            // it.
            isNull = true;
            sum = 0;
            count = 0;
            nullCount = 0;
        }
    }

    public XVectorAggregateSumDouble(int columnNo)
    {
        super(columnNo);
    }

    public XVectorAggregateSumDouble()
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
        columnNo = Integer.valueOf(in.attributeValue("columnNo"));  
        dataType = DataTypeFactory.getType(in.attribute("dataType").getValue());
    }    
}
