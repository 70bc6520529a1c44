/*
 * Returns each group's value from the last row it received, which is null if that last row was
 * null. Every call to iterate or iterateNoNulls overwrites the held value and its null flag, so
 * only the final call before getResult matters. reset marks the State empty again for the next
 * group. Column number and result type are taken from the plan element.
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

public class XVectorAggregateLastValueDouble extends XVectorSetFunction{
    
    private static final long serialVersionUID = 1L;
    
    /**
     * isNull starts true, so a group with no rows yields null; count is incremented but not read
     * by getResult.
     */
    private static final class State implements AggregateState{
        private double lastValue;
        private int count = 0;
        private boolean isNull=true;

        public void iterate(XDataContext dnc, ColumnVector input, int size) {

            double val = ((DoubleColumnVector)input).vector[size];

            // Every row overwrites the previous one, null rows included, so rows 4.0, null give
            // null rather than 4.0.
            count++;
            isNull = input.isNull[size];
            lastValue = val;
        }
        
        public void iterateNoNulls(XDataContext dnc, ColumnVector input, int size) {
            
            double val = ((DoubleColumnVector)input).vector[size];

            count++;
            // The null flags are not checked here, so the row is stored as non-null.
            isNull = false;
            lastValue = val;
        }
        
        public void getResult(XDataContext dnc, XVectorRowBatch lastBatch, int index) {
            DoubleColumnVector output = (DoubleColumnVector)lastBatch.columns[index];
            
            if(isNull){
        	output.setNull(lastBatch.size);
            }else{
        	output.vector[lastBatch.size] = lastValue;
            }
        }

        /**
         * lastValue is left in place; isNull set to true masks it until the next row overwrites
         * it.
         */
        public void reset() {
            count = 0;
            isNull=true;
        }

    }

    public XVectorAggregateLastValueDouble(int columnNo){
        super(columnNo);
    }
   
    public XVectorAggregateLastValueDouble() {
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
        // dom4j's attribute returns null when dataType is absent from the plan element, so
        // getValue needs it present.
        dataType = DataTypeFactory.getType(xtree.attribute("dataType").getValue());
    }	    

}
