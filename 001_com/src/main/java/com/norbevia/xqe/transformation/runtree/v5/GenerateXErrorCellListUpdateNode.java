/*
 * Replaces a V5_RESULT_ERROR_CELL_LIST_UPDATE decomposer node in pass 9 with an
 * XV5ErrorCellListUpdate run-tree node, which takes the node's rule list as column-value update
 * rules. passesNodeCondition accepts every node. apply inserts the new node unconditionally above
 * the first child of the enclosing RSAPIDataset and then removes the decomposer node, with no wait
 * on any compute-cell-ordinal X node.
 */
package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ErrorCellListUpdate;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.listupdate.XV5ErrorCellListUpdate;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This generate the XV5ErrorCellListUpdate node for the decomposer node V5ErrorCellListUpdate.
 */
public class GenerateXErrorCellListUpdateNode extends Transformation {

	/**
	 * Constructor.
	 */
	public GenerateXErrorCellListUpdateNode() {	
		mName = "Generate The X node updating as ErrorCell the list column values in v5 result.";
		mPassNumbers = new int[] 
		{ 9 };
		mTypes = new int[] 
		{ LocalProcessingNodeTypeEnum.V5_RESULT_ERROR_CELL_LIST_UPDATE };
	}
	

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {

    	IXQENodeFactory factory = env.getNodeFactory();

    	//get the error cell list update decomposer node
    	V5ErrorCellListUpdate decoNode = (V5ErrorCellListUpdate)node;
    	
    	// The dataset owns the child the new node is inserted above.
    	RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
    	
		//create a XV5ErrorCellListUpdate node
	  	XV5ErrorCellListUpdate xNode = (XV5ErrorCellListUpdate)factory.createXNode(XNodeTypeEnum.ERRORCELLLISTUPDATE);
	  	
	  	//set XV5ErrorCellListUpdate with cell update rules 
	  	xNode.addColValueUpdateRule(decoNode.getCellUpdateRuleList());
	    //add it in the runtree
	  	IXQEQueryNode topNode = rsapiDataset.getChild(0);
	  	// The node wraps whatever is child 0 at this moment, so it lands above any node that was
	  	// inserted at the same spot earlier.
	  	topNode.insertParent(xNode);
	  	
		//extract the previous node from the tree
		node.extract();
	}
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

        // No check changes status, so the node is transformed as soon as the pass reaches it.
        boolean status = true;

        XQETrace trace = env.getTrace();
        
        traceNodeCondition(status, "Generate The Xnode updating as ErrorCell the list column values in v5 result.", trace);
        return status;
    }
}
