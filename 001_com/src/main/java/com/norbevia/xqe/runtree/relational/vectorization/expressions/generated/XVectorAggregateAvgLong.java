/*
 * Averages a long column per group, skipping nulls, and writes the result as a double. Each group
 * has one State that sums the non-null longs and counts all rows, null rows and non-null rows as
 * iterate or iterateNoNulls is called. getResult divides at the end, and reset clears the counters
 * for reuse. The first row after construction or reset also triggers a format-id lookup through
 * the format service, composing a Sum format with a Divide format. Column number and result type
 * are both read from the plan element in capture.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;

import org.dom4j.Element;

public class XVectorAggregateAvgLong extends XVectorSetFunction{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * sum is a long, so integer values are added exactly until the total passes the long range,
     * where Java addition wraps. nonNullCount is the divisor.
     */
    private static final class State implements AggregateState{
        private long sum;
        private boolean isNull=true;
        private int nonNullCount = 0;
        private int nullCount = 0;
        private int count = 0;
        private FormatId formatId = FormatId.INVALID_FORMAT_FID;

        public void iterate(XDataContext dnc, ColumnVector input, int size) {
            // Runs only when count is zero, which means once per group, before count is
            // incremented.
            if(count == 0){
        	calculateFormatId(input);	
            }

            count++;
            // A null row still raises count but only nullCount afterwards, which lets getResult
            // tell an all-null group from a group holding values.
            if(input.isNull[size]){
        	nullCount++;
        	return;
            }
            
            long val = ((LongColumnVector)input).vector[size];

            // The first value overwrites sum; later values are added, so rows 3, 4 give sum 7.
            if(isNull){
                sum = val;
                isNull=false;
            }else{
                sum += val;
            }
            nonNullCount++;
        }
        
        public void iterateNoNulls(XDataContext dnc, ColumnVector input, int size) {
            // Same accumulation as iterate, but with no null-flag check, so each row raises both
            // count and nonNullCount.
            if(count == 0){
        	calculateFormatId(input);	
            }
            
            count++;
            long val = ((LongColumnVector)input).vector[size];

            if(isNull){
                sum = val;
                isNull=false;
            }else{
                sum += val;
            }
            nonNullCount++;
        }
        
        public void getResult(XDataContext dnc, XVectorRowBatch lastBatch, int index) {
            // The output is a DoubleColumnVector even though the input is long, because the
            // average can be fractional.
            DoubleColumnVector output = (DoubleColumnVector)lastBatch.columns[index];
            
            // With zero rows, or with nullCount equal to count, the output row is set null and no
            // division happens.
            if((count==0)||(nullCount==count)){
        	output.setNull(lastBatch.size);
            }else{
        	// sum is converted to double before dividing by nonNullCount. For
        	// example, 7 / 2 stores 3.5.
        	output.vector[lastBatch.size] = (double) sum / nonNullCount;
            }
        }

        /**
         * formatId is kept; the next first row recomputes it because count returns to zero.
         */
        public void reset() {
            isNull=true;
            count = 0;
            sum = 0;
            nullCount = 0;
            nonNullCount = 0;
        }
        
        private void calculateFormatId(ColumnVector input){

            // The inner lookup gives the format of a Sum over the input's format, and the outer
            // one the format of dividing that by an empty format.
            formatId = getFormatId("Divide", getFormatId("Sum", input.getFormatId()),
        	    FormatId.EMPTY_FORMAT_FID);
        }
        
        private FormatId getFormatId(String function, FormatId... fids){
            ArrayList<FormatId> formatArray = new ArrayList<FormatId>();
            for (FormatId fid : fids){
        	formatArray.add(fid);
            }
            return FormatService.getInstance().formatResult(function, formatArray);
        }
        
    }

    public XVectorAggregateAvgLong(int columnNo){
        super(columnNo);
    }
   
    public XVectorAggregateAvgLong() {
        super();
    }
    
    public AggregateState getAggregateState() {
        return new State();
    }

    public void dumpExtraInfo(XQETrace trace, boolean withRuntimePointer) {
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("dataType", dataType);
        super.dumpExtraInfo(trace, withRuntimePointer);
    }

    public void capture(PlanningEnvironment env, Element xtree){
        columnNo = Integer.valueOf(xtree.attributeValue("columnNo"));
        // The result type comes from the plan's dataType attribute; dom4j's attribute returns null
        // when it is absent, so it must be present.
        dataType = DataTypeFactory.getType(xtree.attribute("dataType").getValue());
    }	    

}
