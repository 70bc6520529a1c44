/*
 * Turns a CogMDXDetailFilter into a TNodeMDFOnSingleRefHierarchy in pass 8. The filter's
 * normalized CogMDXIn must filter one hierarchy that the query's edges reference but do not
 * project. The static nodeCondition holds every check and reports its reason through an optional
 * StringBuilder. passesNodeCondition traces that reason, and CastToMDFOnSingleHierarchy calls
 * nodeCondition with null to step aside for matching filters. apply swaps the node while keeping
 * the subtree and the original expression. It then bumps the MDXQuery's per-hierarchy count of
 * member detail filters and slicers for the filtered hierarchy.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleRefHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

public final class CastToMDFOnReferencedHierarchy extends Transformation {

    public CastToMDFOnReferencedHierarchy() {
        mName = "Cast A MDF To Slicer On Projected Hierarchy.";
        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_DETAILFILTER }; // CogMDXDetailFilter
    }

    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv) {
        IXQENodeFactory nodeFactory = aPlanEnv.getNodeFactory();

        CogMDXDetailFilter cogMDXDetailFilter = (CogMDXDetailFilter) aNode;

        TNodeMDFOnSingleRefHierarchy newNode = (TNodeMDFOnSingleRefHierarchy) nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY);
        // Only the original expression is carried onto the new node. The other two casts of a
        // CogMDXDetailFilter use DFSLClassificationUtil.copyProperties instead.
        newNode.setOriginalExpression(cogMDXDetailFilter.getOriginalExpression());
        cogMDXDetailFilter.exchange(newNode, true); // transfer subtree ownership

        // The lookup starts from the new node, since the exchange has put it where the old filter
        // was.
        MDXQuery mdxQuery = (MDXQuery) newNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Child 0 is the moved CogMDXIn, and its child 1 is the projected set. nodeCondition has
        // ensured that this set projects exactly one hierarchy, so index 0 is the filtered
        // hierarchy.
        IXQEQueryNode topLevelNode = newNode.getChild(0);
        AbstractMDXNode projSet = (AbstractMDXNode) topLevelNode.getChild(1);
        MDXHierInfo hierarchyInfo = projSet.getHierarchyInfo();
        mdxQuery.updateCountOfMDFandSlicerByHierarchy(hierarchyInfo.getProjectedHierarchy(0));
    }

    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv) {
        XQETrace trace = aPlanEnv.getTrace();

        StringBuilder conditionMessage = new StringBuilder();
        // The builder starts empty, and nodeCondition appends one reason to it on every return
        // path.
        boolean nodeCondition = nodeCondition(aNode, conditionMessage);
        traceNodeCondition(nodeCondition, conditionMessage.toString(), trace);
        return nodeCondition;
    }

    /**
     * Returns true only when the projected hierarchy is referenced on an edge but not projected
     * there. A null conditionMessage skips building the text, for callers that need only the
     * verdict.
     */
    public static boolean nodeCondition(IXQEQueryNode currentNode, StringBuilder conditionMessage) {
        CogMDXDetailFilter cogMDXDetailFilter = (CogMDXDetailFilter) currentNode;

        // Every check appends to the message only when one was passed.
        if(cogMDXDetailFilter.pushDetailFilterToRelationalProvider()) {
            if (conditionMessage != null) {
                conditionMessage.append("Detail filter pushed to the relational query, not applicable.");
            }
            return false;
        }

        if (!currentNode.validateChildCategories()) {
            if (conditionMessage != null) {
                conditionMessage.append("The cogMDXDetailFilter node has invalid child nodes."); //$NON-NLS-1$
            }
            return false;
        }

        if (cogMDXDetailFilter.getChild(0).getType() != OLAPNodeTypeEnum.COGMDX_IN) {
            if (conditionMessage != null) {
                conditionMessage.append("The child of the CogMDXDetailFilter node is not a CogMDXIn node."); //$NON-NLS-1$
            }
            return false;
        }

        CogMDXIn cogMDXIn = (CogMDXIn) currentNode.getChild(0);
        if (!cogMDXIn.isNormalized()) {
            if (conditionMessage != null) {
                conditionMessage.append("The CogMDXIn node has not yet been normalized by the NormalizeCogMDXIn transformation."); //$NON-NLS-1$
            }
            return false;
        }

        // In a normalized CogMDXIn, child 0 is the referenced set and child 1 is the projected
        // set.
        AbstractMDXSet referencedSet = (AbstractMDXSet) cogMDXDetailFilter.getChild(0).getChild(0);
        AbstractMDXSet projectedSet = (AbstractMDXSet) cogMDXDetailFilter.getChild(0).getChild(1);

        // Check that both sets of the CogMDXIn project exactly one
        // hierarchy, and that it is the same hierarchy.
        MDXHierInfo referencedHierInfo = referencedSet.getHierarchyInfo();
        MDXHierInfo projectedHierInfo = projectedSet.getHierarchyInfo();

        // Zero, or two or more, projected hierarchies on either side rejects the filter.
        if ((referencedHierInfo.getNumProjectedHierarchies() != 1)
                || (projectedHierInfo.getNumProjectedHierarchies() != 1)) {
            if (conditionMessage != null) {
                conditionMessage.append("The cogMDXDetailFilter node does not target a single hierarchy."); //$NON-NLS-1$
            }
            return false;
        }
        
        // Test if referenced hierarchy and projected hierarchy are the same.
        if(!referencedHierInfo.getProjectedHierarchy(0).equals(projectedHierInfo.getProjectedHierarchy(0))) {
            if (conditionMessage != null) {
                conditionMessage.append("The cogMDXDetailFilter node does not target a single hierarchy."); //$NON-NLS-1$
            }
            return false;
        }

        // Test if the projected hierarchy is already projected
        // by one of the edges in the MDXQuery node.
        MDXQuery mdxQuery = (MDXQuery) currentNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IHierarchy projectedHierarchy = projectedHierInfo.getProjectedHierarchy(0);
        MDXHierInfo mdxQueryHierInfo = mdxQuery.getHierarchyInfo();
        // A hierarchy already projected on an edge is rejected before the reference test, so
        // projection takes precedence over reference.
        if (mdxQueryHierInfo.projectsHierarchy(projectedHierarchy)) {
            if (conditionMessage != null) {
                conditionMessage.append("The cogMDXDetailFilter expression projects a hierarchy that is projected in one of the MDXEdge expressions of the MDXQuery."); //$NON-NLS-1$
            }
            return false;
        }
        
        // If the projected hierarchy is referenced by
        // one of the edges in the MDXQuery, the cogMDXDetailFilter can be
        // transformed by this transformation.
        Set<IHierarchy> refHierarchies = mdxQuery.getReferencedHierarchiesOnEdges();
        // This is the only path that returns true.
        if (refHierarchies.contains(projectedHierarchy)) {
            if (conditionMessage != null) {
                conditionMessage.append("The cogMDXDetailFilter expression projects a hierarchy that is referenced in one or more of the MDXEdge expressions of the MDXQuery."); //$NON-NLS-1$
            }
            return true;
        }
        
        // The projected hierarchy is not projected or referenced in an edge 
        // expression in the query.
        if (conditionMessage != null) {
            conditionMessage.append("The cogMDXDetailFilter expression does not project a hierarchy that is referenced in any " +
                                    "of the MDXEdge expressions in the MDXQuery."); //$NON-NLS-1$
        }
        return false;

    }
}
