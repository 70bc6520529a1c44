/*
 * Computes the mean of a double column for each group, ignoring nulls. Each group's State keeps a
 * running sum plus separate counts of all rows, null rows and non-null rows, fed by iterate or
 * iterateNoNulls. getResult divides the sum by the non-null count, and reset zeroes the counters
 * before the next group. On the first row after construction or reset, the State also derives a
 * format id by asking the format service for the format of a Sum over the input's format, and then
 * for a Divide of that result.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;

import org.dom4j.Element;

public class XVectorAggregateAvgDouble extends XVectorSetFunction{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * isNull means sum holds no value yet. count covers every row seen, nullCount only null rows,
     * and nonNullCount only the rows added to sum.
     */
    private static final class State implements AggregateState{
        private double sum;
        private boolean isNull=true;
        private int nonNullCount = 0;
        private int nullCount = 0;
        private int count = 0;
        private FormatId formatId = FormatId.INVALID_FORMAT_FID;

        public void iterate(XDataContext dnc, ColumnVector input, int size) {
            // count is zero only on the first row after construction or reset, so the format id is
            // derived once per group.
            if(count == 0){
        	calculateFormatId(input);	
            }

            count++;
            if(input.isNull[size]){
        	nullCount++;
        	return;
            }
            
            double val = ((DoubleColumnVector)input).vector[size];

            // The first non-null value replaces sum instead of being added to it, so what sum held
            // before does not matter.
            if(isNull){
                sum = val;
                isNull=false;
            }else{
                sum += val;
            }
            nonNullCount++;
        }
        
        public void iterateNoNulls(XDataContext dnc, ColumnVector input, int size) {
            if(count == 0){
        	calculateFormatId(input);	
            }
            
            count++;
            double val = ((DoubleColumnVector)input).vector[size];

            if(isNull){
                sum = val;
                isNull=false;
            }else{
                sum += val;
            }
            nonNullCount++;
        }
        
        public void getResult(XDataContext dnc, XVectorRowBatch lastBatch, int index) {
            DoubleColumnVector output = (DoubleColumnVector)lastBatch.columns[index];
            
            // A group with no rows, or with only null rows, yields null instead of dividing by
            // zero; for example, rows 6.0, null, null give count 3, nullCount 2 and nonNullCount
            // 1, so the result is 6.0.
            if((count==0)||(nullCount==count)){
        	output.setNull(lastBatch.size);
            }else{
        	output.vector[lastBatch.size] = sum / nonNullCount;
            }
        }

        /**
         * formatId is left as it is; it is recomputed on the next first row because count is back
         * to zero.
         */
        public void reset() {
            isNull=true;
            count = 0;
            sum = 0;
            nullCount = 0;
            nonNullCount = 0;
        }
        
        /**
         * Nests two format-service lookups: first the format a Sum would have over the input's
         * format, then the format of dividing that by an empty format.
         */
        private void calculateFormatId(ColumnVector input){

            formatId = getFormatId("Divide", getFormatId("Sum", input.getFormatId()),
        	    FormatId.EMPTY_FORMAT_FID);
        }
        
        /**
         * formatResult is called with a list, so the varargs are copied into one in order.
         */
        private FormatId getFormatId(String function, FormatId... fids){
            ArrayList<FormatId> formatArray = new ArrayList<FormatId>();
            for (FormatId fid : fids){
        	formatArray.add(fid);
            }
            return FormatService.getInstance().formatResult(function, formatArray);
        }
        
    }

    public XVectorAggregateAvgDouble(int columnNo){
        super(columnNo);
    }
   
    public XVectorAggregateAvgDouble() {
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
        // dataType comes from the plan; dom4j's attribute returns null when the dataType attribute
        // is absent, so getValue needs it to be present.
        dataType = DataTypeFactory.getType(xtree.attribute("dataType").getValue());
    }	    

}
