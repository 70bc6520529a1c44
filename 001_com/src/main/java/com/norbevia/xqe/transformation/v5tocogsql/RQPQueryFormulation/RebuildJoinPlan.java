/*
 * Reuses BuildJoinPlan's node condition for pass 19 on RQPQuery nodes, walking top down with no
 * limit on iterations. It adds one requirement: the node must carry the property
 * "isForAsViewModelQueryWithDeterminants".
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class RebuildJoinPlan extends BuildJoinPlan{

	public RebuildJoinPlan() 
	{
		mName = "Rebuild Join Plan";
		mPassNumbers = new int[] { 19 };
		
		//traverse the RQPQuery nodes
		mTypes = new int[] {RQPNodeTypeEnum.RQPQUERY};
		
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
		
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){	
		XQETrace xqeTrace = environment.getTrace();

		if (!super.passesNodeCondition(node, environment)) {
			return false;
		}		
		
		// Only the property's presence is tested, so any non-null value qualifies, including
		// Boolean.FALSE.
		Object querySubject = node.getPropertyValue("isForAsViewModelQueryWithDeterminants");
    	
    	if (null == querySubject) {
			traceNodeCondition(false, "This is not created for asView model query subject.", xqeTrace);
			return false;
    	}
    	
		return true;
	}
}
