package com.norbevia.xqe.transformation.olap.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Validate MDXQUERY query node and it's features.
 * 
 *
 */
public final class ValidateMDXQuery extends Transformation {

	/**
	 * Creates a transformation object and initializes the transformation name,
	 * passnumber, and target node types.
	 */
	public ValidateMDXQuery() {
		mName = "Validate MDX Query.";
		mPassNumbers = new int[] { 0 };
		mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
	}

	/**
	 * Throws an exception naming the type of the first invalid descendant node.
	 * 
	 * @param node
	 * @param environment
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// Runs only after passesNodeCondition found invalid categories, so a non-null invalid
		// descendant is expected.
		IXQEQueryNode invalidNode = ((MDXQuery) node).getInvalidMDXDescendantNodeBottomUpOrder();

		String nodeName = invalidNode.getNodeTypeName();
		
		// This always throws; planning of the query stops here.
		throw new XQERuntimeException(XQEMessageKeys.PLN_V5PlanFailed , nodeName);		
	}

	/**
	 * Overrides the default passesNodeCondition() method in Transformation. It
	 * checks if the report had an invalid query.
	 * 
	 * @return TRUE if node condition passed, FALSE otherwise.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();


		// Summaries that ValidateWithinDetailSummary handles make this check step aside, so that
		// transformation reports them instead.
		IXQEQueryNode[] summaries = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN, false);
		if (node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN, false).length > 0) {
		    for (IXQEQueryNode summary : summaries) {
			if (ValidateWithinDetailSummary.isWithinDetailV5Summary(summary)) {
			    traceQueryCondition(false, "ValidateWithinDetailSummary must handle this case.", trace);
			    return false;
			}
		    }
		}

		// Returns true only for invalid queries so that apply raises the failure.
		if (((MDXQuery)node).validateDescendantCategories()) {
			traceQueryCondition(false, "The MDXQuery node is valid.", trace);
			return false;
		} else {
			traceQueryCondition(true, "The MDXQuery node is invalid.", trace);
			return true;
		} 
		
	}
}
