/*
 * Tests MDX nodes against one ancestor node by handing the projected-descendant check to that
 * ancestor, one node at a time or for a whole collection at once. A null ancestor makes the
 * single-node test return false and the collection form add nothing.
 */
package com.norbevia.xqe.transformation.olap.util.NodeConditions;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.NodeCondition;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;

import java.util.Collection;

/**
 * This is a node condition that tests if this node is a projected descendant of an ancestor node.
 */
public class IsProjectedDescendant extends NodeCondition {

    AbstractMDXNode ancestorNode;


    public IsProjectedDescendant(AbstractMDXNode aAncestorNode) {
        ancestorNode = aAncestorNode;
    }

    public boolean applies(IXQEQueryNode node) {
        if (super.applies(node) == false) {
            return false;
        }
        if (ancestorNode == null) {
            return false;
        }
        // The cast requires the node to be an AbstractMDXNode, and the ancestor alone decides the
        // result.
        return ancestorNode.isProjectedDescendant((AbstractMDXNode) node);
    }
    @Override
    public boolean isAncestorNode(AbstractMDXNode node) {
        // Uses identity comparison, so an equal but distinct node does not count as the ancestor.
        return (ancestorNode == node);
    }
    @Override
    public void applies(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes) {
        if (ancestorNode == null) {
            return;
        }
        if(nodes.size() == 0){
            return;
        }
        ancestorNode.isProjectedDescendant(nodes,returnNodes);

    }

}
