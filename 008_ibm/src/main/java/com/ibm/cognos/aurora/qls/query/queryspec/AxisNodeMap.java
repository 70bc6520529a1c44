package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.core.util.Pair;

/**
 * AxisNodeMap represents the bidirectional relationship between the structure of the query and the resulting
 * axis layout.  A list of AxisNodeMap lets the query processor
 *   1. determine what axis slot each highest level query structure (aka Axis) gets into the row
 *   2. determine what structures contribute columns (mostly sets or calculations) for each node in the query structure 
 *   
 */
public class AxisNodeMap extends Pair<INode, Integer>{

	/**
	 * The column number starts out null, so getColumnNo throws NullPointerException on unboxing
	 * until setColumnNo is called.
	 */
	public AxisNodeMap (INode node){
		super(node, null);
	}
	
	public INode getNode() {
		return super.getFirst();
	}
	
	public void setNode(INode node) {
		super.setFirst(node);
	}
	
	public int getColumnNo() {
		return super.getSecond();
	}
	
	public void setColumnNo(int columnNo) {
		super.setSecond(columnNo);
	}

}
