package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5PositionRow;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.XV5PositionRow;

/**
 * This generate the XV5PositionRow node for the decomposer node V5PositionRow.
 *
 */
public final class GenerateXV5PositionRow extends Transformation {

	/**
	 * Constructor.
	 */
	public GenerateXV5PositionRow() {	
		mName = "Generate the XV5PositionRow node.";
		mPassNumbers = new int[] 
		{ 9 };
		mTypes = new int[] 
		{ LocalProcessingNodeTypeEnum.V5_POSITION_ROW };
	}
	

	    @Override
	    public void apply(IXQEQueryNode node, PlanningEnvironment env) {

	    	IXQENodeFactory factory = env.getNodeFactory();

	    	//get the position row decomposer node
	    	V5PositionRow decoNode = (V5PositionRow)node;
	    	
	    	RSAPIDataset rsapiDataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
	    	
			//create a XV5PositionRow node
		  	
			XV5PositionRow xNode = (XV5PositionRow)factory.createXNode(XNodeTypeEnum.XV5POSITIONROW);
		  	
		  	//set XV5PositionRow with row positioning rules 
		  	xNode.addPositionRowRule(decoNode.getPositionRowRuleList());
		
		    //add it in the runtree
		  	IXQEQueryNode topNode = rsapiDataset.getChild(0);
		  	// The new node wraps the dataset's current top child, whatever was inserted there
		  	// before.
		  	topNode.insertParent(xNode);
			
			//extract the previous node from the tree
			node.extract();
	   	}

}
