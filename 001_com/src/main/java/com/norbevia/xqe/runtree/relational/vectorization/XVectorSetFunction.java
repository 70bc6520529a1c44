/*
 * Serves as the base for vectorized aggregates that read one input column and feed its active rows
 * into an AggregateState supplied by the subclass. Each aggregate overload first runs the
 * inherited evaluate on the batch, then walks the rows by the repeating and selection flags. The
 * overloads feed a single state, one partition's state at a slot, or one partition per row. The
 * state writes results back into a batch, row-at-a-time execution throws, and columnNo is saved
 * and restored with the node's attributes.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XExpression;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class XVectorSetFunction extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	/**
	 * Position of the input column, read by every aggregate overload.
	 */
	protected int columnNo;
	
	public XVectorSetFunction(int inputColumnNo) {
		this.columnNo = inputColumnNo;
		saveNodeType(XNodeTypeEnum.XSETFUNCTION);
	}
	public XVectorSetFunction() {
		this(0);
	}
    public void open(XDataContext executionContext, IRowsetInfo info)
    {
    	// Only children that are XExpression get opened, while close closes every child.
    	for(IXQEQueryNode child : getChildren()){
        	if(child instanceof XExpression){
        		((IXExpression) child).open(executionContext, info);
        	}
        }
    }
    public void close(XDataContext executionContext)
    {
		for(IXQEQueryNode child : getChildren()){				
			((IXExpression) child).close(executionContext);			
		}
    }
	public abstract AggregateState getAggregateState();
	
	public void aggregate(XDataContext exec, AggregateState state, XVectorRowBatch batch) {
		super.evaluate(exec, batch);
		
		int n = batch.size;
		int [] selected = batch.selected;
		ColumnVector inputVector = batch.columns[columnNo];
		// Without nulls the state can use iterateNoNulls and skip null checks.
		if(inputVector.noNulls){
			// A repeating vector holds its one value at position 0, so it is fed n times: a 3-row
			// batch gives three iterations with the same value.
			if (inputVector.isRepeating) {
				for (int i = 0; i < n; i++) {
					state.iterateNoNulls(exec, inputVector, 0);
				}
			}else if (batch.selectedInUse) {
				for (int i = 0; i < n; i++) {
					state.iterateNoNulls(exec, inputVector, selected[i]);
				}
			}else{
				for (int i = 0; i < n; i++) {
					state.iterateNoNulls(exec, inputVector, i);
				}
			}
		}else{
			if (inputVector.isRepeating) {
				for (int i = 0; i < n; i++) {
					state.iterate(exec, inputVector, 0);
				}
			}else if (batch.selectedInUse) {
				for (int i = 0; i < n; i++) {
					state.iterate(exec, inputVector, selected[i]);
				}
			}else{
				for (int i = 0; i < n; i++) {
					state.iterate(exec, inputVector, i);
				}
			}
		}
	}
	public void aggregate(XDataContext exec, XVectorBatchPartition partition, int index, XVectorRowBatch batch) {
		// Same walk against one partition's state at index, always through iterate, so null
		// handling is left to the state.
		super.evaluate(exec, batch);

		int n = batch.size;
		AggregateState state = partition.getAggregateState(index);
		int [] selected = batch.selected;
		ColumnVector inputVector = batch.columns[columnNo];
		
		if (inputVector.isRepeating) {
			for (int i = 0; i < n; i++) {
				state.iterate(exec, inputVector, 0);
			}
		}else if (batch.selectedInUse) {
			for (int i = 0; i < n; i++) {
				state.iterate(exec, inputVector, selected[i]);
			}
		}else{
			for (int i = 0; i < n; i++) {
				state.iterate(exec, inputVector, i);
			}
		}
	}
	/**
	* This is used only for Partition by row.
	*/
	public void aggregate(XDataContext exec, XVectorBatchPartition []partitions, int index, XVectorRowBatch batch) {
		// The partition for logical row i is partitions[i], while the value is read at selected[i]
		// under a selection, so partitions must follow the logical row order.
		super.evaluate(exec, batch);

		int n = batch.size;
		int [] selected = batch.selected;
		ColumnVector inputVector = batch.columns[columnNo];
		
		if (inputVector.isRepeating) {
			for (int i = 0; i < n; i++) {
				AggregateState state = getState(partitions, index, i);
				state.iterate(exec, inputVector, 0);
			}
		}else if (batch.selectedInUse) {
			for (int i = 0; i < n; i++) {
				AggregateState state = getState(partitions, index, i);
				state.iterate(exec, inputVector, selected[i]);
			}
		}else{
			for (int i = 0; i < n; i++) {
				AggregateState state = getState(partitions, index, i);
				state.iterate(exec, inputVector, i);
			}
		}
	}
	/**
	 * Overridable per-row state lookup; partitions needs at least batch.size entries.
	 */
	protected AggregateState getState(XVectorBatchPartition []partitions, int index, int row) {
		return partitions[row].getAggregateState(index);
	}
	
	public void getResult(XDataContext exec, XVectorRowBatch batch, int targetIndex, AggregateState aggrState) {
		aggrState.getResult(exec, batch, targetIndex);
	}

	/**
	 * Values come only from the vectorized aggregate paths; scalar execution throws.
	 */
	protected IValue executeImpl(XDataContext executionContext) {
		throw new UnsupportedOperationException();
	}

	
	public String getNodeTypeName() {
		return getClass().getSimpleName();
	}
	 public int getType() {
		 return XNodeTypeEnum.XSETFUNCTION;        
	    }
	 
	 protected void persistAttributeProperties(XQEPersistContext ctx){
		 super.persistAttributeProperties(ctx);
		 // Saved as an attribute so restoreAttributeProperty can set it when the node is rebuilt.
		 ctx.property("columnNo", Integer.valueOf(columnNo));
	 }
		
	 protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
	 {
	     String attname = att.getName();
	     // Any other attribute is handed to the superclass.
	     if(attname.equals("columnNo")){
	         Object val = ctx.attributeValue(att);
	         this.columnNo = (Integer) val;
	     }else super.restoreAttributeProperty(ctx, att, inputNode);
	 }
	 /**
	  * Per-group accumulator: reset clears it, iterate and iterateNoNulls add the value at one
	  * position of a column vector, and getResult writes the final value into the batch at the
	  * given row.
	  */
	 public interface AggregateState {
         void reset();
         void iterate(XDataContext exec, ColumnVector cv, int index);
         void iterateNoNulls(XDataContext exec, ColumnVector cv, int index);
         void getResult(XDataContext exec, XVectorRowBatch batch, int index);         
	 }

}
