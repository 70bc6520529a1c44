package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.RewriteCaptionFunctionInFilterExpression;

/**
 * This transformation deals with fixing  captions of level and member comparison expression.
 * If the comparison is an IN or equality (= or <>) expression, it will be replaced by an AND of the original
 * expression and a filter.  
 *
 */
public class CoerceCaptionOfLevelEqualOrInCaptionOfMember extends Transformation {
	/**
	 * Default constructor.
	 */
	public CoerceCaptionOfLevelEqualOrInCaptionOfMember()
	{
		mName = "Coerce from:caption(level1) =/IN caption(member2) to: caption(level1) in caption(level2) and a filter";
		mPassNumbers = new int[1];
		mPassNumbers[0] = 6;
		// Runs in pass 6 on the two node types listed, only for DMR queries.
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP, V5ExpNodeTypeEnum.V5_EXP_IN_EXP};
	}

	/**
	 * @see IQueryTransformation#apply(IXQEQueryNode, PlanningEnvironment).
	 */
	public void apply(IXQEQueryNode inNode, PlanningEnvironment inEnv)
	{
		RewriteCaptionFunctionInFilterExpression.rewriteCaptionComparisonExpr(inNode, inEnv);		
	}
	
	/**
	 * @see IQueryTransformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment).
	 */
	public boolean passesNodeCondition(IXQEQueryNode inNode, PlanningEnvironment inEnv)
	{
		XQETrace trace = inEnv.getTrace();
		
		V5Query v5query = (V5Query)inNode.getAncestorOfType(V5NodeTypeEnum.QUERY);
		// Without an enclosing query node the condition fails as non-DMR.
		if (v5query != null && v5query.isDMR()) {
			//return true only when the caption of a level is compared by = or IN with the caption of a member
			return RewriteCaptionFunctionInFilterExpression.isCaptionOfLevelEqualOrInCaptionOfMember(inNode);
		}else {
			traceNodeCondition(false, "The query is not a DMR query", trace);
			return false;
		}
	}
}
