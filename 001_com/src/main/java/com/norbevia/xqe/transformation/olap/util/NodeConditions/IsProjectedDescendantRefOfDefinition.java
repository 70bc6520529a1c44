/*
 * Matches calculated member references that point to one specific definition and are projected
 * descendants of a given ancestor node. The definition is compared by identity, so a reference to
 * an equal but separate definition object does not match. The single-node form checks the base
 * condition, then the definition, then descent. The collection form filters by definition and
 * passes the matches to the ancestor's bulk check. A null definition or ancestor stops both forms
 * before these checks.
 */
package com.norbevia.xqe.transformation.olap.util.NodeConditions;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.NodeCondition;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This is a node condition that tests if this node is a projected descendant of an ancestor node for a specific
 * calculated member definition.
 */
public class IsProjectedDescendantRefOfDefinition extends NodeCondition {

    AbstractMDXNode ancestorNode;
    MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition;

    public IsProjectedDescendantRefOfDefinition(MDXCalculatedMemberDefinition aCalcDefinition, AbstractMDXNode aAncestorNode) {
        mdxCalculatedMemberDefinition = aCalcDefinition;
        ancestorNode = aAncestorNode;
    }

    public boolean applies(IXQEQueryNode node) {

        if (super.applies(node) == false) {
            return false;
        }

        if (ancestorNode == null || mdxCalculatedMemberDefinition == null) {
            return false;
        }

        // The definition test comes first, so the descent check runs only for references to this
        // definition.
        return ((((MDXCalculatedMemberReference) node).getDefinition() == mdxCalculatedMemberDefinition) &&
                (ancestorNode.isProjectedDescendant((AbstractMDXNode) node)));
    }

    @Override
    public void applies(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes){
        if(nodes.size() == 0){
            return;
        }

        // The base bulk check runs before the null guard, so it still runs when either field is
        // null.
        super.applies(nodes,returnNodes);

        if (ancestorNode == null || mdxCalculatedMemberDefinition == null) {
            return;
        }
        if(nodes.size() > 0){
            MDXCalculatedMemberReference calc = null;
            List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();
            // Example: for references A, B and C where only A and C point to this definition, the
            // ancestor receives the list [A, C], and the input collection is not changed here.
            for(IXQEQueryNode node : nodes){
                calc = (MDXCalculatedMemberReference) node;
                if (calc.getDefinition() == mdxCalculatedMemberDefinition){
                    nodeList.add(node);
                }
            }
            ancestorNode.isProjectedDescendant(nodeList,returnNodes);
        }
    }

    @Override
    public boolean isAncestorNode(AbstractMDXNode node) {
        return (ancestorNode == node);
    }


}
