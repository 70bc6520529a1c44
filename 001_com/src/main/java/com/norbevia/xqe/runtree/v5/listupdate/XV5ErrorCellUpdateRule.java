package com.norbevia.xqe.runtree.v5.listupdate;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class XV5ErrorCellUpdateRule 
{
     private XV5ListColumnValueSpec primaryColValueSpec = null;

     public XV5ErrorCellUpdateRule(XV5ListColumnValueSpec colValueSpec)
     {
         primaryColValueSpec = colValueSpec;
     }

     public XV5ListColumnValueSpec getPrimaryCellSpec()
     {
          return primaryColValueSpec;
     }

     void setPrimaryCellSpec(XV5ListColumnValueSpec colValueSpec)
     {
          primaryColValueSpec = colValueSpec;
     }

     public String getRuleName()
     {
         return "XV5ErrorCellUpdateRule";
     }

     /**
      * Sees if this cell has the specified edge number, rowset ID,
      * and dataitem index. This is used to determine if the rule is
      * applicable for this particular cell.
      *
      * @param column the column value
      * @return true if this columnValue is part of this rule
      * @return false otherwise
      */
     public boolean isMatchingRule(IValue column)
     {
          // Wrapping the single column in an array reuses the row-level matcher for one cell.
          return (getPrimaryCellSpec().acceptRow(new IValue[]{column}));
     }

    /**
     * used for Error scenario, sets the columns to error state, will be
     * copied so as not to apply changes to what might be shared query
     * model objects
     * @param column the current column object
     * @return bool to indicate success or failure
     */
    public boolean apply(IValue column)
    {
    	Value v = null;
    	// For a context value the copy is stored back into the context, so the shared original
    	// value is left unchanged.
    	if (column instanceof ContextValue) {
    		//for contexts
    		ContextValue cv = (ContextValue)column;
    		
    		//make a clone the current value first
    		v = (Value)cv.getValue().copy();
    		cv.setValue(v);
    		
    	} else if (column instanceof ContextMember) {
    		//shouldn't get this
    		return true;

    	} else {
    		//for regular values
    		v = (Value)column.copy();
    	}
 
        
        //regardless, set the error state
        if (v != null)
        {
        	//set error state
        	v.setState(ValueState.ERROR);
        }
        
        // Always returns true, whichever branch ran.
        return true;
     }

     /**
      *
      * @param env PlanningEnvironment
      * @param inputNode Element
      */
     public void capture(PlanningEnvironment env, Element inputNode) {
          List<Element> xcellSpecList = inputNode.elements();
          ListIterator<Element> itSpec = xcellSpecList.listIterator();
          while (itSpec.hasNext()) {
               final Element anElement = itSpec.next();
               // Only XPrimaryColValueSpec children are read; if there are several, the last one
               // wins.
               if (XV5ListColumnValueSpec.XPRIMARYCOLVALUESPEC.equals(anElement.getName())) {
                   XV5ListColumnValueSpec newPrimaryCellSpec = new XV5ListColumnValueSpec();
                   newPrimaryCellSpec.capture(env, anElement);
                   setPrimaryCellSpec(newPrimaryCellSpec);
               }
          }

     }


     public void dump(XQETrace trace)
     {
         trace.beginElement(getRuleName(), -1);

          //For XV5ErrorCellUpdateRule getPrimaryCellSpec is always the XPrimaryColValueSpec
          final XV5ListColumnValueSpec aCellSpec = getPrimaryCellSpec();
          trace.beginElement(XV5ListColumnValueSpec.XPRIMARYCOLVALUESPEC, -1);
          aCellSpec.dumpAdditionalAttributes(trace);
          trace.endElement(-1);

          //handle any additional rule elements
          //for subclasses that know about them
          dumpAdditionalElements(trace);
          trace.endElement(-1);//XV5ErrorCellUpdateRule
     }

     protected void dumpAdditionalElements(XQETrace trace){}

}
