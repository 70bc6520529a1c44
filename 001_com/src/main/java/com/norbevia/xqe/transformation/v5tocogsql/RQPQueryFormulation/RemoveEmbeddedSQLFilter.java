/*
 * Deletes every RMEMBEDDEDSQLFILTER node in pass 12 by extracting it from the tree. The node
 * condition adds nothing beyond the base RQPTransformation check except a trace message, so every
 * node that passes that check is removed.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class RemoveEmbeddedSQLFilter extends RQPTransformation {
	public RemoveEmbeddedSQLFilter() {
		mName = "RemoveEmbeddedSQLFilter";
		mPassNumbers = new int[] { 12 };
		mTypes = new int[]{RQPNodeTypeEnum.RMEMBEDDEDSQLFILTER};
	}
	
	public void apply(IXQEQueryNode node, PlanningEnvironment environment){
		node.extract();
	}
	
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)	{
			
		if (!super.passesNodeCondition(node, environment)) {
			return false;
		}
		
		XQETrace xqeTrace = environment.getTrace();
		traceNodeCondition(true, "All of the embedded filters have been processed, remove RMEMBEDDEDSQLFILTER node ", xqeTrace);
		
		return true;
		
	}	

}
