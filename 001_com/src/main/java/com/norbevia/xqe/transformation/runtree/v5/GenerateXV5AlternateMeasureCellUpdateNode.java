/*
 * Replaces a V5_ALTERNATE_MEASURE_CELL_UPDATE decomposer node in pass 9 with an
 * XV5AlternateMeasureCellUpdate run-tree node that carries the node's alternate measure cell
 * update rules. passesNodeCondition requires exactly one child and, when the enclosing dataset
 * holds a compute-cell-ordinal decoration, waits until that decoration has its X node. apply
 * inserts the new node above the dataset's first child only when that X node exists, and extracts
 * the decomposer node in every case. Both methods run the same descendant searches under the
 * RSAPIDataset ancestor.
 */
package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5AlternateMeasureCellUpdate;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.cellupdate.XV5AlternateMeasureCellUpdate;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This generate the XV5AlternateMeasureCellUpdate node for the decomposer node V5AlternateMeasureCellUpdate.
 *
 */
public class GenerateXV5AlternateMeasureCellUpdateNode extends Transformation {

	/**
	 * Constructor.
	 */
	public GenerateXV5AlternateMeasureCellUpdateNode() {	
		mName = "Generate The X node updating alternate measure cells in v5 result.";
		mPassNumbers = new int[] 
		{ 9 };
		mTypes = new int[] 
		{ LocalProcessingNodeTypeEnum.V5_ALTERNATE_MEASURE_CELL_UPDATE };
	}
	

	    @Override
	    public void apply(IXQEQueryNode node, PlanningEnvironment env) {

	    	IXQENodeFactory factory = env.getNodeFactory();

	    	//get the cellupdate decomposer node
	    	V5AlternateMeasureCellUpdate decoNode = (V5AlternateMeasureCellUpdate)node;
	    	
	    	// The dataset bounds the search for the ordinal X node and supplies the child the new
	    	// node is inserted above.
	    	RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
	    	
			//the update node is only added if a XV5ComputeCellOrdinate already exists
	    	IXQEQueryNode descendants[] = 
	    		rsapiDataset.getDescendantsOfType(XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION, false);
	    				
			// When the count is 0, the alternate measure rules are dropped and only the extraction
			// below happens.
			if(descendants.length > 0){
				//create a XV5AlternateMeasureCellUpdate node
			  	XV5AlternateMeasureCellUpdate xNode = (XV5AlternateMeasureCellUpdate)factory.createXNode(XNodeTypeEnum.XV5ALTERNATEMEASURECELLUPDATE);
			  	
			  	//set XV5AlternateMeasureCellUpdate with cell update rules 
			  	xNode.addAlternateMeasureCellUpdateRule(decoNode.getCellUpdateRuleList());
			
			    //add it in the runtree
			  	IXQEQueryNode topNode = rsapiDataset.getChild(0);
			  	// The update node replaces child 0 under the dataset and becomes the parent of the
			  	// subtree that was there.
			  	topNode.insertParent(xNode);
			}
			
			//extract the previous node from the tree
			node.extract();
		}

	    @Override
	    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

	        boolean status = true;

	        XQETrace trace = env.getTrace();
	        
	        // For example, 0 or 2 children both return false and keep the node where it is.
	        if(node.getNumberChildren() != 1){    	
	        	status = false;
	        	traceNodeCondition(status, "No child node or invalid query (number of child > 1).", trace);       
	            return status;
	        }
	        
	        RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
	        IXQEQueryNode computeCellOrdinal[] = 
	        	rsapiDataset.getDescendantsOfType(LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL, false);
	        IXQEQueryNode xComputeCellOrdinal[] = 
	        	rsapiDataset.getDescendantsOfType(XNodeTypeEnum.XOLAPCOMPUTECELLORDINALDECORATION, false);
	        // Blocks while a decoration has no X counterpart yet. For example, counts of 2 and 0
	        // give false, while 2 and 1, or 0 and 0, let the node pass.
	        if((computeCellOrdinal.length > 0) && (xComputeCellOrdinal.length == 0)){
	        	status = false;
	        	traceNodeCondition(status, "Need to wait the child node to  be processed first.", trace);       
	            return status;
	        }
	        
	        // Reached either after the conversion is done or when there is no decoration to
	        // convert.
	        traceNodeCondition(status, "The child node is a Xnode.", trace);       
	        return status;
	    }
}
