/*
 * Moves calculated member references that point to one specific definition from an input
 * collection into a result collection, or tests a single node the same way. The definition is
 * compared by object identity. Unlike the descendant conditions, this one involves no ancestor
 * node.
 */
package com.norbevia.xqe.transformation.olap.util.NodeConditions;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.NodeCondition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This is a node condition that tests if this node is a calculated member reference for the specific
 * calculated member definition.
 */
public class IsReferenceOfDefinition extends NodeCondition {


    MDXCalculatedMemberDefinition mdxCalculatedMemberDefinition;

    public IsReferenceOfDefinition(MDXCalculatedMemberDefinition aCalcDefinition) {
        mdxCalculatedMemberDefinition = aCalcDefinition;
    }

    public boolean applies(IXQEQueryNode node) {
        if (super.applies(node) == false) {
            return false;
        }

        if (mdxCalculatedMemberDefinition == null) {
            return false;
        }

        // The cast assumes that any node passing the base check is an
        // MDXCalculatedMemberReference.
        return (((MDXCalculatedMemberReference) node).getDefinition() == mdxCalculatedMemberDefinition);
    }

    public void applies(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes){
        if(nodes.size() == 0){
            return;
        }

        super.applies(nodes,returnNodes);

        if (mdxCalculatedMemberDefinition == null) {
            return;
        }
       if(nodes.size() > 0){
           MDXCalculatedMemberReference calc = null;
           // Matches are gathered first and moved afterwards, because removing from nodes while a
           // for-each loop iterates it can throw ConcurrentModificationException.
           List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();
           for(IXQEQueryNode node : nodes){
               calc = (MDXCalculatedMemberReference) node;
               if (calc.getDefinition() == mdxCalculatedMemberDefinition){
                   nodeList.add(node);
               }
           }
           // Example: nodes [A, B, C] with A and C matching leaves nodes as [B] and appends A and
           // C to returnNodes.
           for(IXQEQueryNode tnode : nodeList){
                nodes.remove(tnode);
                returnNodes.add(tnode);
           }
       }
    }
}
