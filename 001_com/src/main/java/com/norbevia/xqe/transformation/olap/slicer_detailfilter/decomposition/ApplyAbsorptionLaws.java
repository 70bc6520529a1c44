/*
 * Removes an AND or OR operand that a sibling operand of the opposite-typed parent makes
 * redundant, inside detail filters during pass 6. passesNodeCondition checks placement and child
 * validity, then compares each child of the target node with each other operand of the parent;
 * apply repeats the same scan and acts on the first match. A match is either a child logically
 * equivalent to the sibling, or a same-typed child whose associative operands cover every operand
 * of the sibling's subtree. On a match the target is detached and its parent extracted.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public final class ApplyAbsorptionLaws extends Transformation {

	/**
	 * Registers for pass 6 on both MDXAnd and MDXOr nodes, so either operator can be the target
	 * when it sits beneath the other.
	 */
	public ApplyAbsorptionLaws() {
		mName = "Apply Boolean Absorption Laws.";
		mPassNumbers = new int[]{6};
		mTypes = new int[]{
				OLAPNodeTypeEnum.MDX_AND,
				OLAPNodeTypeEnum.MDX_OR
		};
	}

    /**
     * Assumes passesNodeCondition returned true: the parent is cast to MDXOr or MDXAnd without a
     * null check, and every child is cast to AbstractMDXBooleanExpression. Example: for parent
     * AND(X, OR(X, Y)) with the OR as target, the sibling X is logically equivalent to the OR's
     * first child X, so the OR is detached and the parent extracted.
     */
    @Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	boolean redundancyCheckResult = false;
    	IXQEQueryNode parentNode = node.getParent();

    	// The operand list is read through whichever operator type the parent has; the target may
    	// appear in it and is skipped below.
    	AbstractMDXBooleanExpression[] operands = null;
    	if (parentNode.getType() == OLAPNodeTypeEnum.MDX_OR) {
    		operands = ((MDXOr)parentNode).getAssociativeOperands(false);
    	} else {
    		operands = ((MDXAnd)parentNode).getAssociativeOperands(false);
    	}

    	for (int i = 0; i < operands.length; i++) {
    		// skip the current node
    		if (operands[i] == node) {
    			continue;
    		}

    		// Every child of the target is compared with the current sibling, and one matching
    		// child is enough to make the whole target redundant.
    		for (int j = 0; j < node.getNumberChildren(); j++) {
    			AbstractMDXBooleanExpression child = (AbstractMDXBooleanExpression)node.getChild(j);

    			if (child.isLogicallyEquivalent(operands[i])) {
    				redundancyCheckResult = true;
    			} else if (child.getType() == OLAPNodeTypeEnum.MDX_OR && operands[i].getType() == OLAPNodeTypeEnum.MDX_OR) {
    				// The sibling's operands come from its whole subtree, while the child's come
    				// from getAssociativeOperands(true). Example: sibling OR(P, Q) and child OR(P,
    				// Q, R) give the subset {P, Q}; both have equivalents in the child, so the
    				// target is absorbed.
    				List otherOROperands = (List)((MDXOr)operands[i]).getAssociativeOperandsInSubtree(false);
    				AbstractMDXBooleanExpression[] thisOROperands = ((MDXOr)child).getAssociativeOperands(true);

    				// the target node is absorbed when every operand of the other OR expression
    				// has a logically equivalent operand in this OR expression
    				redundancyCheckResult = isBooleanExprSubset((AbstractMDXBooleanExpression[])otherOROperands.toArray(new AbstractMDXBooleanExpression[otherOROperands.size()]), thisOROperands);

    			} else if (child.getType() == OLAPNodeTypeEnum.MDX_AND && operands[i].getType() == OLAPNodeTypeEnum.MDX_AND) {
    				List otherANDOperands = (List)((MDXAnd)operands[i]).getAssociativeOperandsInSubtree(false);
    				AbstractMDXBooleanExpression[] thisANDOperands = ((MDXAnd)child).getAssociativeOperands(true);

    				// the target node is absorbed when every operand of the other AND expression
    				// has a logically equivalent operand in this AND expression
    				redundancyCheckResult = isBooleanExprSubset((AbstractMDXBooleanExpression[])otherANDOperands.toArray(new AbstractMDXBooleanExpression[otherANDOperands.size()]), thisANDOperands);
    			}

    			// Returning at once stops the loops from continuing over a node that is no longer
    			// attached to the parent.
    			if (redundancyCheckResult) {
    				parentNode.detachChild(node);
    				parentNode.extract();
    				return;
    			}
    		}
    	}
    }

    /**
     * Checks run in order: a detail-filter ancestor, valid target children, an AND or OR parent of
     * the opposite type, valid parent children, then the same operand scan that apply uses. An AND
     * under an AND, or an OR under an OR, is rejected.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    	boolean result = false;
    	XQETrace trace = environment.getTrace();
    	boolean redundancyCheckResult = false;

    	// check if the node is a descendant of a detail filter
        if (node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER) == null) {
        	traceNodeCondition(result, "The MDXOr node is not a descendant of a CogMDXDetailFilter node.", trace);
        	return result;
        }

    	// the child nodes of the target node must be valid
    	if (!node.validateChildCategories()) {
    		traceNodeCondition(result, "The child nodes of the target node are invalid.", trace);
    		return result;
    	}

    	IXQEQueryNode parentNode = node.getParent();

    	// check if the parent node is an MDXAnd or an MDXOr node
    	if (parentNode == null ||
    			(parentNode.getType() != OLAPNodeTypeEnum.MDX_AND &&
    			 parentNode.getType() != OLAPNodeTypeEnum.MDX_OR)) {
    		traceNodeCondition(result, "The parent of the target node is not an MDXAnd or MDXOr node.", trace);
    		return result;
    	}

    	// parent cannot be the same type as current node
    	if (parentNode.getType() == node.getType()) {
    		traceNodeCondition(result, "The parent node is the same type as the target node.", trace);
    		return result;
    	}

    	if (!parentNode.validateChildCategories()) {
    		traceNodeCondition(result, "The child nodes of the parent of the target node invalid.", trace);
    		return result;
    	}

    	AbstractMDXBooleanExpression[] operands = null;
    	if (parentNode.getType() == OLAPNodeTypeEnum.MDX_OR) {
    		operands = ((MDXOr)parentNode).getAssociativeOperands(false);
    	} else {
    		operands = ((MDXAnd)parentNode).getAssociativeOperands(false);
    	}

    	for (int i = 0; i < operands.length; i++) {
    		// skip the current node
    		if (operands[i] == node) {
    			continue;
    		}

    		for (int j = 0; j < node.getNumberChildren(); j++) {
    			AbstractMDXBooleanExpression child = (AbstractMDXBooleanExpression)node.getChild(j);

    			if (child.isLogicallyEquivalent(operands[i])) {
    				redundancyCheckResult = true;
    			} else if (child.getType() == OLAPNodeTypeEnum.MDX_OR && operands[i].getType() == OLAPNodeTypeEnum.MDX_OR) {
    				List otherOROperands = (List)((MDXOr)operands[i]).getAssociativeOperandsInSubtree(false);
    				AbstractMDXBooleanExpression[] thisOROperands = ((MDXOr)child).getAssociativeOperands(true);

    				redundancyCheckResult = isBooleanExprSubset((AbstractMDXBooleanExpression[])otherOROperands.toArray(new AbstractMDXBooleanExpression[otherOROperands.size()]), thisOROperands);
    			} else if (child.getType() == OLAPNodeTypeEnum.MDX_AND && operands[i].getType() == OLAPNodeTypeEnum.MDX_AND) {
    				List otherANDOperands = (List)((MDXAnd)operands[i]).getAssociativeOperandsInSubtree(false);
    				AbstractMDXBooleanExpression[] thisANDOperands = ((MDXAnd)child).getAssociativeOperands(true);

    				redundancyCheckResult = isBooleanExprSubset((AbstractMDXBooleanExpression[])otherANDOperands.toArray(new AbstractMDXBooleanExpression[otherANDOperands.size()]), thisANDOperands);
    			}

    			// result stays true once any child and sibling pair has matched, even if
    			// redundancyCheckResult is overwritten by a later pair.
    			if (redundancyCheckResult) {
    				result = true;
    			}
    		}
    	}

    	if (result) {
    		traceNodeCondition(result, "The transformation is applicable to the target node.", trace);
    	} else {
    		traceNodeCondition(result, "The transformation is not applicable to the target node.", trace);
    	}

    	return result;
    }

    /**
     * Returns true when each element of subset has a logically equivalent element in superset. An
     * empty subset yields true, so a sibling with no subtree operands counts as covered.
     */
    private boolean isBooleanExprSubset(AbstractMDXBooleanExpression[] subset, AbstractMDXBooleanExpression[] superset) {
		for (int i = 0; i < subset.length; i++) {
			if (!containsLogicallyEquivalentBooleanExpr(superset, subset[i])){
				return false;
			}
		}
		return true;
    }

    /**
     * Scans the array, calling isLogicallyEquivalent on each element with boolExpr as the
     * argument. An empty array gives false.
     */
    private boolean containsLogicallyEquivalentBooleanExpr(AbstractMDXBooleanExpression[] listOfBoolExpr, AbstractMDXBooleanExpression boolExpr) {
		for (int i = 0; i < listOfBoolExpr.length; i++) {
			if (listOfBoolExpr[i].isLogicallyEquivalent(boolExpr)) {
				return true;
			}
		}
		return false;
    }

}
