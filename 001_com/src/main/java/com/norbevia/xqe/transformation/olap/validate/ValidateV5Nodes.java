package com.norbevia.xqe.transformation.olap.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Validate Summary Filters:
 * 
 *
 */
public final class ValidateV5Nodes extends Transformation {

		/**
		 * Creates a transformation object and initializes the transformation
		 * name, passnumber, and target node types.
		 */
		public ValidateV5Nodes() {
			mName = "Validate V5 Nodes.";
			mPassNumbers = new int[] { 0 };
			mTypes = new int[] { V5NodeTypeEnum.SUMMARYFILTER };			
		}

		/**
		 * Attempts to transform the v5 summary filter node. Since we are not supporting 
		 * summary filters, exception generated.
		 * 
		 * @param node
		 * @param environment
		 */
		@Override
		public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		    // Always throws; any summary filter node reaching this pass stops planning.
		    node.throwInternalError("Summary filters are not currently supported.");
		}

		/**
		 * Overrides the default passesNodeCondition() method in
		 * Transformation. Always returns true for the target nodes.
		 * 
		 * @param environment
		 * @return TRUE if node condition passed, FALSE otherwise.
		 */

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
	XQETrace trace = environment.getTrace();		
	
	traceQueryCondition( true, "V5 summary filters are not currently supported.", trace);
	// Unconditionally true, so every node of type 101011 triggers apply and its error.
	return true;
    }
}
