/*
 * Picks out calculated member references whose isTag flag is set, either for a single node or by
 * moving matching nodes from an input collection into a result collection.
 */
package com.norbevia.xqe.transformation.olap.util.NodeConditions;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.NodeCondition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This is a node condition that tests if this node is a tag or not.
 */
public class IsTag extends NodeCondition {

    public boolean applies(IXQEQueryNode node) {
        if (super.applies(node) == false) {
            return false;
        }
        // A node passing the base check must be an MDXCalculatedMemberReference, or the cast
        // throws.
        return ((MDXCalculatedMemberReference) node).isTag();
    }

    public void applies(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes){
        if(nodes.size() == 0){
            return;
        }

        super.applies(nodes,returnNodes);

        if(nodes.size() > 0){
            MDXCalculatedMemberReference calc = null;
            // Tags are collected before removal so the input is not changed during its own
            // iteration; each tag then leaves nodes and is appended to returnNodes.
            List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();
            for(IXQEQueryNode node : nodes){
                calc = (MDXCalculatedMemberReference) node;
                if (calc.isTag()){
                    nodeList.add(node);
                }
            }
            for(IXQEQueryNode tnode : nodeList){
                 nodes.remove(tnode);
                 returnNodes.add(tnode);
            }
        }
    }

}
