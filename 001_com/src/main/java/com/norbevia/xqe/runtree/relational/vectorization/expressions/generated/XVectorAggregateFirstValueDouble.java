/*
 * Returns, for each group, the double value of the first row it sees, or null if that first row
 * was null. Each group's State latches the first row passed to iterate or iterateNoNulls and
 * ignores every later row until reset. getResult copies the latched value or a null into the
 * output row. Column number and result type come from the plan element.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorSetFunction;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorAggregateFirstValueDouble extends XVectorSetFunction{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * count serves only to detect the first row; isNull starts true, so a group that never sees a
     * row produces null.
     */
    private static final class State implements AggregateState{
        private double firstValue;
        private int count = 0;
        private boolean isNull=true;

        public void iterate(XDataContext dnc, ColumnVector input, int size) {

            // The value is read even for a null row; isNull then records whether it counts.
            double val = ((DoubleColumnVector)input).vector[size];

            // count++ == 0 holds only for the first row after reset, so rows null, 5.0 produce
            // null, not 5.0.
            if(count++ == 0){
                isNull = input.isNull[size];
                firstValue = val;
            }

        }
        
        public void iterateNoNulls(XDataContext dnc, ColumnVector input, int size) {
            
            double val = ((DoubleColumnVector)input).vector[size];

            if(count++ == 0){
                // This path skips null flags, so a first row taken here is always treated as
                // non-null.
                isNull = false;
                firstValue = val;
            }
        }
        
        public void getResult(XDataContext dnc, XVectorRowBatch lastBatch, int index) {
            DoubleColumnVector output = (DoubleColumnVector)lastBatch.columns[index];
            
            if(isNull){
        	output.setNull(lastBatch.size);
            }else{
        	output.vector[lastBatch.size] = firstValue;
            }
        }

        /**
         * firstValue is not cleared; isNull set to true hides the old value until a new first row
         * replaces it.
         */
        public void reset() {
            count = 0;
            isNull=true;
        }
        
    }

    public XVectorAggregateFirstValueDouble(int columnNo){
        super(columnNo);
    }
   
    public XVectorAggregateFirstValueDouble() {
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
        // dataType must be present in the plan, because dom4j's attribute returns null when it is
        // missing.
        dataType = DataTypeFactory.getType(xtree.attribute("dataType").getValue());
    }	    

}
