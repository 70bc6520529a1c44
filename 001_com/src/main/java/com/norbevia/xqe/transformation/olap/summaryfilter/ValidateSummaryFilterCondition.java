/*
 * Checks that a summary filter's condition, held in its first child, constrains only value
 * expressions, and throws an unsupported-query exception when it does not. passesNodeCondition
 * gates apply: it skips nodes already marked with PROP_APPLIED and nodes whose child categories
 * fail validation, so apply only casts the first child on nodes that passed that check.
 */
package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * The method <code>apply()</code> validates a CogMDXSummaryFilter node over
 * MDX. The condition of the summary filter must only contain conditions on
 * value expressions.
 */
final public class ValidateSummaryFilterCondition extends Transformation {

	/**
	 * Set to Boolean.TRUE on the node once apply succeeds, so the check runs at most once per
	 * node.
	 */
	public static final String PROP_APPLIED = "ValidateSummaryFilterConditionApplied";

	/**
	 * Constructor
	 */
	public ValidateSummaryFilterCondition() {
		mName = "Validate Summary Filter Condition.";
		// Pass 17 is shared with every other summary filter transformation in this package.
		mPassNumbers = new int[] { 17 };
		// CogMDXSummaryFilter
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		AbstractMDXBooleanExpression expr = (AbstractMDXBooleanExpression) node
				.getChild(0);
		if (!expr.isConditionsOnValueExpressions()) {
			// Throwing here skips the marker below, so a rejected node is never flagged as
			// applied.
			throw new XQEOlapUnsupportedQueryException(
					XQEMessageKeys.PLN_UnsuppSummFilterCondition);
		}
		node.setPropertyValue(PROP_APPLIED, Boolean.TRUE);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();

		// Check if already applied
		if (node.getPropertyValue(PROP_APPLIED) == Boolean.TRUE) {
			traceNodeCondition(false,
					"The transformation has already been applied to the target node.",
					trace);
			return false;
		}
		// validate child categories
		if (!node.validateChildCategories()) {
			traceNodeCondition(false,
					"The child nodes of the target "
							+ "CogMDXSummaryFilter node are invalid.", trace);
			return false;
		}

		traceNodeCondition(true,
				"The transformation can be applied to the target "
						+ "node.", trace);
		return true;
	}
}
