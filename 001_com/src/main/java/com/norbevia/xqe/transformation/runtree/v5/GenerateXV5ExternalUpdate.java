package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.v5.edgeupdate.XV5ExternalUpdate;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.norbevia.xqe.resultsdk.util.PostProcessingFilterLoader;

/**
 * Result set update transformation
 * It'll generate the XV5ExternalUpdate node under the RSAPIDataset node
 * iff there is a Class that has been configured to be used as
 * the post processing filter
 *
 */
public final class GenerateXV5ExternalUpdate extends Transformation {
	
	/**
	 * Constructor.
	 */
	public GenerateXV5ExternalUpdate() {
		// This runs on the RSAPIDataset node itself in pass 14 and assumes the dataset has at
		// least a child and a grandchild.
		mName = "Generates the XV5ExternalUpdate node for external result set update";
		mPassNumbers = new int[] 
		{ 14 };
		mTypes = new int[] 
		{ RSAPINodeTypeEnum.DATASET };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env) {

		//the node is the rsapi dataset node
		RSAPIDataset rsapiDataset =  (RSAPIDataset)node;
		
		
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		
		//Create the XV5ExternalUpdate node
		XV5ExternalUpdate xexternalUpdate = 
			(XV5ExternalUpdate)nodeFactory.createXNode(
					XNodeTypeEnum.XV5EXTERNALUPDATE);
		
		//add the postprocessing filter to it
		xexternalUpdate.setPostProcessingFilter(PostProcessingFilterLoader.getPostProcessingFilter());
		
		// insert it above the grandchild of the rsapiDataset
		IXQEQueryNode rsapiDatasetChild = rsapiDataset.getChild(0).getChild(0);
		// The update is inserted between the dataset's child and grandchild, not directly under
		// the dataset.
		rsapiDatasetChild.insertParent(xexternalUpdate);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
		
		boolean status = false;
		XQETrace trace = env.getTrace();
		
		// The filter is fetched again in apply, so the node gets whatever the loader returns at
		// that point.
		status = (PostProcessingFilterLoader.getPostProcessingFilter() != null);
		
		if (status){
			
			// have the transformation been applied already.
			IXQEQueryNode child = node.getChild(0).getChild(0);
			// If the grandchild is already an XV5ExternalUpdate, the transformation does not
			// apply, which stops the same node being inserted twice when the condition is
			// evaluated again.
			status = !(child.getType() == XNodeTypeEnum.XV5EXTERNALUPDATE);

			if (!status){
				traceNodeCondition(status, "The transformation has already been applied.", trace);
				return status;
			}
			
			//don't update in the case of an internal request environment
			if (env.getRequestEnvironment() != null  && 
				env.getRequestEnvironment().isInternal()){
				
				status = false;
				traceNodeCondition(status, "This is an internal query.", trace);
				return status;
				
			}
			
			traceNodeCondition(status, 
					"The external result set update class has been configured.", 
					trace);
        	return status;
		}
		
		traceNodeCondition(status, 
				"No external result set update class has been configured.", 
				trace);
		return status;
	}
}
