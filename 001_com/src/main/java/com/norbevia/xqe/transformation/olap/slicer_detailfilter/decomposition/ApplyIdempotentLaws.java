/*
 * Drops one of the first two operands of an AND or OR node when the node's isOperandRedundant
 * reports it, inside detail filters during pass 6. passesNodeCondition tests the first child
 * before the second, and apply uses the same order, so the operand removed is the one the trace
 * reported. After the operand is detached, the node itself is extracted.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class ApplyIdempotentLaws extends Transformation {

	public ApplyIdempotentLaws() {
		mName = "Apply Boolean Idempotent Laws.";
		mPassNumbers = new int[]{6};
		mTypes = new int[]{
				OLAPNodeTypeEnum.MDX_AND,
				OLAPNodeTypeEnum.MDX_OR
		};
	}

    @Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	// Defaults to the first child. The second child is taken only when the first is not
    	// redundant, which relies on passesNodeCondition having found one of the two redundant.
    	IXQEQueryNode operandToRemove = node.getChild(0);

    	// Only children 0 and 1 are examined here and in the condition, so the node is handled as
    	// a binary operator.
    	if (node.getType() == OLAPNodeTypeEnum.MDX_AND) {
    		if (!((MDXAnd)node).isOperandRedundant(operandToRemove)) {
    			operandToRemove = node.getChild(1);
    		}
    	} else {
    		if (!((MDXOr)node).isOperandRedundant(operandToRemove)) {
    			operandToRemove = node.getChild(1);
    		}
    	}

    	node.detachChild(operandToRemove);
    	node.extract();
    }

    /**
     * The first redundant child found makes the transformation applicable. If neither child is
     * redundant, both are kept and false is returned.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    	boolean result = false;
    	XQETrace trace = environment.getTrace();

    	// check if the node is a descendant of a detail filter
        if (node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER) == null) {
        	traceNodeCondition(result, "The target node is not a descendant of a CogMDXDetailFilter node.", trace);
        	return result;
        }

    	// the child nodes of the target node must be valid
    	if (!node.validateChildCategories()) {
    		traceNodeCondition(result, "The child nodes of the target node are invalid.", trace);
    		return result;
    	}

        if (node.getType() == OLAPNodeTypeEnum.MDX_AND) {
	    	if (((MDXAnd)node).isOperandRedundant(node.getChild(0))) {
				// the left child can be removed, return true
	    		result = true;
	    		traceNodeCondition(result, "The first child condition of the target MDXAnd node is redundant and can be removed.", trace);
	    		return result;
			}
			if (((MDXAnd)node).isOperandRedundant(node.getChild(1))) {
				// the right child can be removed, return true
	    		result = true;
	    		traceNodeCondition(result, "The second child condition of the target MDXAnd node is redundant and can be removed.", trace);
	    		return result;
			}
		} else {
			if (((MDXOr)node).isOperandRedundant(node.getChild(0))) {
				// the left child can be removed, return true
	    		result = true;
	    		traceNodeCondition(result, "The first child condition of the target MDXOr node is redundant and can be removed.", trace);
	    		return result;
			}
			if (((MDXOr)node).isOperandRedundant(node.getChild(1))) {
				// the right child can be removed, return true
	    		result = true;
	    		traceNodeCondition(result, "The second child condition of the target MDXOr node is redundant and can be removed.", trace);
	    		return result;
			}
		}

        traceNodeCondition(result, "Both of the target node child conditions are required.", trace);
        return result;
	}

}
