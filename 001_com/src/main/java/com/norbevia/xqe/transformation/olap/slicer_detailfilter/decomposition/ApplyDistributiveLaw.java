package com.norbevia.xqe.transformation.olap.slicer_detailfilter.decomposition;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Rewrites X OR (A AND B) into (A OR X) AND (B OR X), which moves the AND above the OR inside a
 * detail filter.
 */
public final class ApplyDistributiveLaw extends Transformation {

	public ApplyDistributiveLaw() {
		mName = "Apply Boolean Distributive Law.";
		mPassNumbers = new int[]{6};
		mTypes = new int[]{
				OLAPNodeTypeEnum.MDX_OR
		};
	}

    @Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	IXQENodeFactory nodeFactory = environment.getNodeFactory();

    	IXQEQueryNode andOperand = null;
    	IXQEQueryNode otherOperand = null;

    	// Transformation Trigger - get the operands.
    	if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_AND) {
    		andOperand = node.getChild(0);
    		otherOperand = node.getChild(1);
    	} else {
    		andOperand = node.getChild(1);
    		otherOperand = node.getChild(0);
    	}

    	// X is detached first so that the node keeps only the AND child before the AND is lifted.
    	node.detachChild(otherOperand);

    	// Transformation Action
        IXQEQueryNode newOROperator = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_OR);
        // Each AND child is wrapped in a new OR; the first takes the original X and the second
        // takes a deep copy, so no node has two parents.
        andOperand.getChild(0).insertParent(newOROperator);
        newOROperator.addChild(otherOperand);

        newOROperator = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_OR);
        andOperand.getChild(1).insertParent(newOROperator);
        newOROperator.addChild(nodeFactory.deepCopyNode(otherOperand));

    	// Removes the old OR and puts the AND in its place, which now holds the two new ORs.
    	node.extract();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    	boolean result = false;
    	XQETrace trace = environment.getTrace();

    	// check if the node is a descendant of a detail filter
        if (node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER) == null) {
        	traceNodeCondition(result, "The MDXOr node is not a descendant of a CogMDXDetailFilter node.", trace);
        	return result;
        }

    	if (!node.validateChildCategories()) {
    		traceNodeCondition(result, "The child nodes of the target MDXOr node are invalid.", trace);
    		return result;
    	}

    	// The later assignment wins, but the checks below reject the case where both children are
    	// ANDs.
    	IXQEQueryNode andOperand = null;																			// the and operand which will later be distributed over the other node
    	IXQEQueryNode leftAndOperand = null;
    	IXQEQueryNode rightAndOperand = null;

    	if (node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_AND) {
    		leftAndOperand = node.getChild(0);
    		andOperand = leftAndOperand;
    	}
    	if (node.getChild(1).getType() == OLAPNodeTypeEnum.MDX_AND) {
    		rightAndOperand = node.getChild(1);
    		andOperand = rightAndOperand;
    	}

    	if (leftAndOperand == null && rightAndOperand == null) {
    		// no and operands found
    		traceNodeCondition(result, "Neither of the children of the MDXOr node is an MDXAnd node.", trace);
    		return result;
    	} else if (leftAndOperand != null && rightAndOperand != null) {
    		// more than one and operand found
    		traceNodeCondition(result, "Both of the children of the MDXOr node are MDXAnd nodes.", trace);
    		return result;
    	}

    	// An OR sibling is left for associativity to flatten first, so the AND is not distributed
    	// over a partial OR.
    	if (leftAndOperand == null && node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_OR ||
    		rightAndOperand == null && node.getChild(1).getType() == OLAPNodeTypeEnum.MDX_OR) {
    		// one of the operands is an or operand, not an and operand - apply associativity
    		traceNodeCondition(result, "One of the children of the MDXOr node is MDXOr node.", trace);
    		return result;
    	}

    	if (!andOperand.validateChildCategories()) {
    		traceNodeCondition(result, "The child nodes of the MDXAnd operand are invalid.", trace);
    		return result;
    	}

    	// With a member comparison on the other side, the AND is split only when it holds no
    	// value-expression condition before the first other condition.
    	if (leftAndOperand == null && node.getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_IN ||
    		rightAndOperand == null && node.getChild(1).getType() == OLAPNodeTypeEnum.COGMDX_IN) {
    		// the other operand is a member comparison; do not decompose when the AND operand
    		// combines member comparisons with value comparisons

    		MDXAnd mdxAnd = (MDXAnd)andOperand;
    		AbstractMDXBooleanExpression[] orConditions = mdxAnd.getAssociativeOperands(false);
    		boolean foundValueExprCondition = false;
    		for (int i = 0; i < orConditions.length; i++) {
    			AbstractMDXBooleanExpression condition = orConditions[i];
    			// Conditions after a break are not inspected, so a value comparison that follows
    			// one is not detected.
    			if (condition.getType() != OLAPNodeTypeEnum.COGMDX_IN &&
    					!condition.isConditionsOnValueExpressions()) {
    				// a condition that is neither a member comparison nor a value comparison ends the scan
    				break;
    			}

    			if (foundValueExprCondition == false && condition.isConditionsOnValueExpressions()) {
    				// we found a condition which contains value expressions
    				foundValueExprCondition = true;
    			}
    		}

    		if (foundValueExprCondition) {
    			traceNodeCondition(result, "The OR comparison is between a member comparisons and an AND comparison with nested value comparisons.", trace);
    			return result;
    		}
    	}

    	// and operand found
    	result = true;
    	traceNodeCondition(result, "At least one of the children of the target MDXOr node is an MDXAnd node.", trace);
    	return result;
    }
}
