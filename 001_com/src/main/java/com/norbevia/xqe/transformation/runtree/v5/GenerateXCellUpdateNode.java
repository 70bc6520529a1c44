/*
 * Replaces a V5_RESULT_CELL_UPDATE decomposer node in pass 9 with an XV5CellUpdate run-tree node
 * that carries the node's cell update rules. passesNodeCondition holds the node back until it has
 * exactly one child and, when the enclosing dataset holds a compute-cell-ordinal decoration, until
 * that decoration has been turned into its X node. apply then inserts the update node above the
 * dataset's first child only if that X node exists, and removes the decomposer node in every case.
 */
package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ResultCellUpdate;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5CellUpdate;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This generate the XV5CellUpdate node for the decomposer node V5ResultCellUpdate.
 */
public class GenerateXCellUpdateNode extends Transformation {

	/**
	 * Constructor.
	 */
	public GenerateXCellUpdateNode() {	
		mName = "Generate The X node updating cells in v5 result.";
		mPassNumbers = new int[] 
		{ 9 };
		mTypes = new int[] 
		{ LocalProcessingNodeTypeEnum.V5_RESULT_CELL_UPDATE };
	}
	

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {

    	IXQENodeFactory factory = env.getNodeFactory();

    	//get the cellupdate decomposer node
    	V5ResultCellUpdate decoNode = (V5ResultCellUpdate)node;
    	
    	// The enclosing dataset is both the root for the compute-cell-ordinal search and the owner
    	// of the child the new node is inserted above.
    	RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
    	
		//the update node is only added if a XV5ComputeCellOrdinate already exists
    	IXQEQueryNode descendants[] = rsapiDataset.getDescendantsOfType(XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION, false);
    				
		// With no compute-cell-ordinal X node under the dataset, no XV5CellUpdate is built and the
		// rule list is dropped; only the extraction below takes place.
		if(descendants.length > 0){
			//create a XV5CellUpdate node
		  	XV5CellUpdate xNode = (XV5CellUpdate)factory.createXNode(XNodeTypeEnum.XV5CELLUPDATE);
		  	
		  	//set XV5CellUpdate with cell update rules 
		  	xNode.addCellUpdateRule(decoNode.getCellUpdateRuleList());
		
		    //add it in the runtree
		  	IXQEQueryNode topNode = rsapiDataset.getChild(0);
		  	// The new node takes the place of child 0 under the dataset and wraps its whole
		  	// subtree, so it sits directly below the dataset.
		  	topNode.insertParent(xNode);
		}
		
		//extract the previous node from the tree
		node.extract();
	}

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

        boolean status = true;

        XQETrace trace = env.getTrace();
        
        // Zero children or more than one child both fail the condition and leave the node in
        // place.
        if(node.getNumberChildren() != 1){    	
        	status = false;
        	traceNodeCondition(status, "No child node or invalid query (number of child > 1).", trace);       
            return status;
        }
        
        RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        IXQEQueryNode computeCellOrdinal[] = rsapiDataset.getDescendantsOfType(LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL, false);
        IXQEQueryNode xComputeCellOrdinal[] = rsapiDataset.getDescendantsOfType(XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION, false);
        // Waits for the ordinal conversion. For example, 1 decoration and 0 X nodes gives false; 1
        // and 1 passes, and 0 and 0 also passes.
        if((computeCellOrdinal.length > 0) && (xComputeCellOrdinal.length == 0)){
        	status = false;
        	traceNodeCondition(status, "Need to wait the child node to  be processed first.", trace);       
            return status;
        }
        
        traceNodeCondition(status, "The child node is a Xnode.", trace);       
        return status;
    }
}
