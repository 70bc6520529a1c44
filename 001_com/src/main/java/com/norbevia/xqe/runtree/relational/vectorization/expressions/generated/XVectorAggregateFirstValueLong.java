/*
 * Picks the first long value each group receives, or null when that first row is null. A State per
 * group latches the first row given to iterate or iterateNoNulls and disregards the rest until
 * reset. getResult writes the latched value, or a null, to the output row. The plan element
 * supplies the column number and the result type.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateFirstValueLong extends XVectorSetFunction{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * isNull starts true, so getResult yields null for a group that saw no rows at all.
     */
    private static final class State implements AggregateState{
        private long firstValue;
        private int count = 0;
        private boolean isNull=true;

        public void iterate(XDataContext dnc, ColumnVector input, int size) {

            long val = ((LongColumnVector)input).vector[size];

            // Only the row that finds count at zero is kept; for rows 7, 9 the result is 7, and
            // for rows null, 9 it is null.
            if(count++ == 0){
                isNull = input.isNull[size];
                firstValue = val;
            }

        }
        
        public void iterateNoNulls(XDataContext dnc, ColumnVector input, int size) {
            
            long val = ((LongColumnVector)input).vector[size];

            if(count++ == 0){
                // The null flags are not consulted on this path, so the first row is taken as
                // non-null.
                isNull = false;
                firstValue = val;
            }
        }
        
        public void getResult(XDataContext dnc, XVectorRowBatch lastBatch, int index) {
            // The output column at index must be a LongColumnVector, matching the input type.
            LongColumnVector output = (LongColumnVector)lastBatch.columns[index];
            
            if(isNull){
        	output.setNull(lastBatch.size);
            }else{
        	output.vector[lastBatch.size] = firstValue;
            }
        }

        /**
         * Resetting count makes the next row the new first row; the stale firstValue stays hidden
         * behind isNull.
         */
        public void reset() {
            count = 0;
            isNull=true;
        }
        
    }

    public XVectorAggregateFirstValueLong(int columnNo){
        super(columnNo);
    }
   
    public XVectorAggregateFirstValueLong() {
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
        dataType = DataTypeFactory.getType(xtree.attribute("dataType").getValue());
    }	    

}
