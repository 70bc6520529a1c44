/*
 * Removes a NOT condition from an AND or OR parent when the parent's sibling, under a grandparent
 * of the other operator type, is logically equivalent to the NOT's operand. This applies inside
 * detail filters during pass 6. passesNodeCondition checks placement, types and child validity
 * before the equivalence test, and apply detaches the NOT and extracts its parent. Example: in
 * AND(A, OR(NOT A, B)) the OR is at position 1, its sibling at position 0 is A, which matches the
 * NOT's operand A, so NOT A is dropped.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class ApplyRedundancyLaws extends Transformation {

	public ApplyRedundancyLaws() {
		mName = "Apply Boolean Redundancy Laws.";
		mPassNumbers = new int[]{6};
		mTypes = new int[]{
				OLAPNodeTypeEnum.MDX_NOT
		};
	}

    @Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    	// The parent is captured before the node is detached so it can still be extracted
    	// afterwards.
    	IXQEQueryNode parentNode = node.getParent();

    	// remove the target node and extract its parent
    	node.detach();
    	parentNode.extract();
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
    		traceNodeCondition(result, "The child nodes of the target node are invalid.", trace);
    		return result;
    	}

    	// check the parent is and or or node
    	if (node.getParent() == null ||
    			(node.getParent().getType() != OLAPNodeTypeEnum.MDX_AND &&
    			node.getParent().getType() != OLAPNodeTypeEnum.MDX_OR)) {
    		traceNodeCondition(result, "The parent of the target node is not an MDXAnd or MDXOr node.", trace);
    		return result;
    	}

    	IXQEQueryNode parentNode = node.getParent();

    	// check the grandparent is the and or or node
    	if (parentNode.getParent() == null ||
    			(parentNode.getParent().getType() != OLAPNodeTypeEnum.MDX_AND &&
    			 parentNode.getParent().getType() != OLAPNodeTypeEnum.MDX_OR)) {
    		traceNodeCondition(result, "The grandparent of the target node is not an MDXAnd or MDXOr node.", trace);
    		return result;
    	}

    	IXQEQueryNode grandParentNode = parentNode.getParent();

    	// The parent and grandparent must be different operators, such as an OR inside an AND;
    	// nesting of the same type is rejected.
    	if (parentNode.getType() == grandParentNode.getType()) {
    		traceNodeCondition(result, "The parent and grandparent nodes of the target node are the same type.", trace);
    		return result;
    	}

    	if (!parentNode.validateChildCategories() ||
    			!grandParentNode.validateChildCategories()) {
    		traceNodeCondition(result, "Either the parent or grandparent node of the target node has invalid child categories.", trace);
    		return result;
    	}

    	// Only positions 0 and 1 are distinguished: any position other than 0 is compared with
    	// child 0, so the grandparent is treated as binary. The NOT's operand is read as its child
    	// 0.
    	int pos = grandParentNode.getPositionOfChild(parentNode);

    	if (pos == 0) {
    		if (((AbstractMDXBooleanExpression)grandParentNode.getChild(1)).isLogicallyEquivalent((AbstractMDXBooleanExpression)node.getChild(0))) {
    			result = true;
    		}
    	} else {
    		if (((AbstractMDXBooleanExpression)grandParentNode.getChild(0)).isLogicallyEquivalent((AbstractMDXBooleanExpression)node.getChild(0))) {
       			result = true;
    		}
    	}

    	if (result) {
    		traceNodeCondition(result, "The transformation is applicable to the target node.", trace);
    	} else {
    		traceNodeCondition(result, "The transformation is not applicable to the target node.", trace);
    	}

    	return result;
	}
}
