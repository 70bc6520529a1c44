/*
 * Handles the _round scalar function called with a single argument, in pass 3. passesNodeCondition
 * matches round functions with exactly one child. Outside COMPATIBLE migration mode, apply throws
 * an invalid-argument-count error naming the function. In COMPATIBLE mode it records a planning
 * response message and then calls throwInternalError on the node.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.todeprecate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ScalarFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ConvertV5RoundWithSingleParameterToMDXRound extends
		AbstractV5ToCogMDXTransformation {

	public ConvertV5RoundWithSingleParameterToMDXRound() {
		mName="Convert _round function with only one parameter.";
		mPassNumbers= new int[] {3};
		mTypes= new int [] {V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN} ;
	}
	

	public void apply(IXQEQueryNode aTargetNode, PlanningEnvironment aEnv) {
		
		// Every migration base version except COMPATIBLE is rejected straight away with a
		// user-facing error.
		if (aEnv.getRequestEnvironment().getMigrationBaseVersion()!=RequestEnvironment.MigrationBaseVersionEnum.COMPATIBLE) {			
			String name= ((V5SimpleNode) aTargetNode).getNativeName();
			// The "2" is the expected argument count, reported next to the function's native name.
			throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_InvalidArgumentCount, name,"2");
		}
		ResponseMessageFolder responseMsgFolder= aEnv.getResponseMessageFolder();
		// The planning message is appended to the environment's response folder before the node
		// raises its internal error.
		responseMsgFolder.appendPlanningResponseMessage(
				new ResponseMessage(1, 
						ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
						XQEMessageKeys.DLT_RoundWithSingleParameter));
		aTargetNode.throwInternalError("Fail migration.");
	}

	public boolean passesNodeCondition(IXQEQueryNode aTargetNode, PlanningEnvironment aEnv) {
		
		// Check that the node is an _round function with a single parameter.
		XQETrace traceOn = aEnv.getTrace();
		// The cast assumes every node of the registered scalar-function type is a
		// V5ScalarFunction.
		if (((V5ScalarFunction) aTargetNode).getSubType()!= V5ScalarFunction.SUBTYPE_ROUND) {
			traceNodeCondition(false, "The target scalar function should be round function.", traceOn);
			return false;
		}
		
		// A round call with zero or two or more arguments is left to other rules.
		if (aTargetNode.getNumberChildren()!=1) {
			traceNodeCondition(false, "The target round function should only have one parameter.", traceOn);
			return false;
		}
		
		traceNodeCondition(true, "The transformation can be applied to the target node.", traceOn);
		return true;
	}

}
