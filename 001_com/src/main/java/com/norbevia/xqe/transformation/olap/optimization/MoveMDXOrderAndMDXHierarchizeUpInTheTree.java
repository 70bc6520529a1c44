package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
Moves the target node up in the tree, on top of its parent.
Query conditions:
1. the parent node is of one of the accepted types
2. the target node is the first child of its parent
Transformation description:
The target node takes the place of its parent, the parent becomes the first
child of the target node and the former first child of the target node becomes
the first child of the parent.
*/
public final class MoveMDXOrderAndMDXHierarchizeUpInTheTree extends Transformation {

    /**
     * The pass numbers come from the shared QTE pass set instead of being fixed here.
     */
    public MoveMDXOrderAndMDXHierarchizeUpInTheTree(QTESharedPassNumbers passNumbers) {
        super(passNumbers);
        mName = "Move the cog MDX up in the tree, on top of the detail filter or slicer to apply.";
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_ORDER, OLAPNodeTypeEnum.MDX_HIERARCHIZE};
    }

    /**
     * Precondition: the target is child 0 of a parent that has its own parent, as checked in
     * passesQueryCondition.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        // The first child of the target node
        IXQEQueryNode setToOrderNode = node.getChild(0);
        // Parent of the target node
        IXQEQueryNode parentNode = node.getParent();
        // Parent of the parent of the target node
        IXQEQueryNode rootNode = parentNode.getParent();
        // Detach the target node from its parent
        parentNode.detachChild(node);
        // Exchange the two nodes
        rootNode.exchangeChildNode(parentNode, node, false);
        // Detach the child of the target node
        node.detachChild(setToOrderNode);
        // Add the former parent as the first child of the target node
        node.addChild(parentNode, 0);
        // Add the former child as the first child of the former parent
        parentNode.addChild(setToOrderNode, 0);

    }

    // The following method is used and called automatically to check if current
    // tree node can be transformed.
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        boolean status = false;
        // Get the parent of node
        int parentType = node.getParent().getType();
        int index = node.getParent().getPositionOfChild(node);
        // Only those three parent types qualify, and only when the target is their first operand;
        // other positions are left in place.
        if ((parentType == OLAPNodeTypeEnum.MDX_INTERSECT || parentType == OLAPNodeTypeEnum.MDX_FILTER || parentType == OLAPNodeTypeEnum.MDX_EXCEPT)
                && index == 0) {
            status = true;
            traceQueryCondition(status, "We need to move the target node up in the tree.", trace);
        } else {
            traceQueryCondition(status, "We do not need to move the target node up in the tree.", trace);
        }
        return status;
    }

}
