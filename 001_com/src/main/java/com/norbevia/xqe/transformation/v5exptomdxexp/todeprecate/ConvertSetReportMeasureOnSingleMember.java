/*
 * Removes the MDX set wrapped around a report measure's single member expression, in pass 3.
 * passesNodeCondition uses willBeCoercedToMember to check the shape and traces the first failing
 * reason. apply then extracts that set child, so apply depends on the condition having passed
 * first.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.todeprecate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class ConvertSetReportMeasureOnSingleMember extends
		Transformation {

	public ConvertSetReportMeasureOnSingleMember() {
		super();
		
		mName="Remove the MDX Set over a single member expression defined has Report Measure.";
		mPassNumbers= new int[] {3};
		mTypes= new int [] {V5NodeTypeEnum.REPORT_MEASURE} ;
	}
	
	public void apply(IXQEQueryNode aTargetNode, PlanningEnvironment aEnv) {
	
		// extract the set node
		aTargetNode.getChild(0).extract();
	}

	/**
	 * Requires three things, checked in order: exactly one child, that child an MDX set, and that
	 * set holding exactly one child. The first failed check appends its message and returns false.
	 * Pass a null aMsgStr to skip the messages.
	 */
	public static boolean willBeCoercedToMember(IXQEQueryNode aTargetNode, StringBuilder aMsgStr) {
		// check that the report measure made up of a set 
		// containing a single member expression
		if (aTargetNode.getNumberChildren()!=1) {
			if (aMsgStr!=null)
				aMsgStr.append("V5 Report Measure has invalid number of expression/child element.");
			return false;
		}
		IXQEQueryNode expression=aTargetNode.getChild(0);
		// Compares the exact node type, not a category.
		if (expression.getType()!=OLAPNodeTypeEnum.MDX_SET)
		{
			if (aMsgStr!=null)
				aMsgStr.append("The expression is not a MDX SET node.");
			return false;
		}
		if (expression.getNumberChildren()!=1) {
			if (aMsgStr!=null)
				aMsgStr.append("The set expression do not contains a single member expression.");
			return false;
			
		}
		return true;

	}

	public boolean passesNodeCondition(IXQEQueryNode aTargetNode, PlanningEnvironment aEnv) {
		
		// Check that the report measure is a set of a single member expression.
		XQETrace traceOn = aEnv.getTrace();
		// The buffer stays empty unless a check fails, and it then holds that check's single
		// message.
		StringBuilder reason= new StringBuilder("");
		if (!willBeCoercedToMember(aTargetNode,reason)) {
			traceQueryCondition(false, reason.toString(), traceOn);
			return false;
		}
		traceQueryCondition(true, "The V5 Report Mesaure defined has a set of a single member expression.", traceOn);
		return true;
	}
}
