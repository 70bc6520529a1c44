/*
 * Selects calculated member references that are projected descendants of a given ancestor node and
 * lie on a non-measures hierarchy other than the given one. The single-node test checks the base
 * condition, then descent, then the two hierarchy rules. The collection form filters by hierarchy
 * itself and passes the remaining nodes to the ancestor's bulk descendant check. A null hierarchy
 * or ancestor stops both forms before these checks.
 */
package com.norbevia.xqe.transformation.olap.util.NodeConditions;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.NodeCondition;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This is a node condition that tests if a calculated member reference is from a different non-measure
 * hierarchy than the hierarchy passed in.
 */
public class IsProjectedDescendantNonMeasureRefForDiffHierarchy extends NodeCondition {

    IHierarchy hierarchy;
    AbstractMDXNode ancestorNode;


    public IsProjectedDescendantNonMeasureRefForDiffHierarchy(IHierarchy aHierarchy, AbstractMDXNode aAncestorNode) {
        hierarchy = aHierarchy;
        ancestorNode = aAncestorNode;
    }

    public boolean applies(IXQEQueryNode node) {
        if (super.applies(node) == false) {
            return false;
        }
        if ((ancestorNode == null ||  hierarchy == null)) {
            return false;
        }
        // Any node reaching here must be an MDXCalculatedMemberReference or the cast throws
        // ClassCastException; the hierarchy is compared with equals, not identity.
        return (ancestorNode.isProjectedDescendant((AbstractMDXNode) node)) && (!((MDXCalculatedMemberReference) node).getHierarchy().getDimension().isMeasuresDimension()) && !((MDXCalculatedMemberReference) node).getHierarchy().equals(hierarchy);
    }

    public void applies(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes) {
        if(nodes.size() == 0){
            return;
        }
        // The base bulk check runs before the null guard, so it still runs when the fields are
        // null.
        super.applies(nodes,returnNodes);
        if ((ancestorNode == null ||  hierarchy == null)) {
            return;
        }
        if(nodes.size() > 0){
            MDXCalculatedMemberReference calc = null;
            List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();
            // Keeps only non-measures references on a different hierarchy; nodes are not removed
            // from the input here, and the ancestor receives only the filtered list.
            for(IXQEQueryNode node : nodes){
                calc = (MDXCalculatedMemberReference) node;
                if (!calc.getHierarchy().getDimension().isMeasuresDimension() && !calc.getHierarchy().equals(hierarchy)){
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
