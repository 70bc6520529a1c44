/*
 * Classifies a CogMDXDetailFilter in pass 8 as a member detail filter on one hierarchy, by
 * replacing it with a TNodeMDFOnSingleHierarchy. passesNodeCondition requires a filter not pushed
 * to the relational query, with valid children and a normalized CogMDXIn whose MDXMembers child
 * projects exactly one hierarchy. Filters that satisfy
 * CastToMDFOnReferencedHierarchy.nodeCondition are declined. apply copies the filter's properties
 * and the CogMDXIn's correlated hierarchies onto the new node and moves the subtree. It then
 * updates the MDXQuery's count of member detail filters and slicers for the projected hierarchy.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class CastToMDFOnSingleHierarchy extends Transformation {

    public CastToMDFOnSingleHierarchy() {
        mName = "Cast To Member Detail Filter On Single Hierarchy.";
        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_DETAILFILTER }; // CogMDXDetailFilter
    }

    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv) {
        CogMDXDetailFilter cogMDXDetailFilter = (CogMDXDetailFilter) aNode;
        
        // Create and initialise the TNodeMDFOnSingleHierarchy node
        IXQENodeFactory nodeFactory = aPlanEnv.getNodeFactory();
        TNodeMDFOnSingleHierarchy newNode = (TNodeMDFOnSingleHierarchy) nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY);
        // Copies run before the exchange, while the old node and its CogMDXIn child are still
        // attached.
        DFSLClassificationUtil.copyProperties(cogMDXDetailFilter, newNode);
        CogMDXIn cogMDXIn = (CogMDXIn) cogMDXDetailFilter.getChild(0);
        // A null correlated list adds nothing, while an empty list is still passed on.
        if( cogMDXIn.getCorrelatedHierarchies() != null ) {
          newNode.addCorrelatedHierarchies(cogMDXIn.getCorrelatedHierarchies());
        }
        // Passing true moves the subtree, so newNode.getChild(0) below is the same CogMDXIn.
        cogMDXDetailFilter.exchange(newNode, true);
        
        // Update the count of detail filters and slicers for the hierarchy on which the new detail filter
        // operates
        MDXQuery mdxQuery = (MDXQuery)newNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Child 1 of the CogMDXIn is its projected set, and its first projected hierarchy is the
        // one counted.
        AbstractMDXNode projSet = (AbstractMDXNode) newNode.getChild(0).getChild(1);
        MDXHierInfo hierarchyInfo = projSet.getHierarchyInfo();
        mdxQuery.updateCountOfMDFandSlicerByHierarchy(hierarchyInfo.getProjectedHierarchy(0));
    }

    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv) {
        XQETrace trace = aPlanEnv.getTrace();

        CogMDXDetailFilter cogMDXDetailFilter = (CogMDXDetailFilter) aNode;
        if(cogMDXDetailFilter.pushDetailFilterToRelationalProvider()) {
            traceQueryCondition(false, "Detail filter pushed to the relational query, not applicable.", trace);
            return false;
        }

        if (!aNode.validateChildCategories()) {
            traceNodeCondition(false, "The CogMDXDetailFilter node has invalid child nodes.", trace); //$NON-NLS-1$
            return false;
        }

        if (aNode.getChild(0).getType() != OLAPNodeTypeEnum.COGMDX_IN) {
            traceNodeCondition(false, "The child of the CogMDXDetailFilter node is not a CogMDXIn node.", trace); //$NON-NLS-1$
            return false;
        }

        CogMDXIn cogMDXIn = (CogMDXIn) aNode.getChild(0);
        if (!cogMDXIn.isNormalized()) {
            traceNodeCondition(false, "The CogMDXIn node has not yet been normalized by the NormalizeCogMDXIn transformation.", trace); //$NON-NLS-1$
            return false;
        }

        // The cast assumes a normalized CogMDXIn has an MDXMembers node as its first child.
        MDXMembers mdxMembers = (MDXMembers) cogMDXIn.getChild(0);
        MDXHierInfo mdxMembersHierInfo = mdxMembers.getHierarchyInfo();

        // Example: a members set spanning two hierarchies fails here, whatever the projected side
        // holds.
        if (mdxMembersHierInfo.getNumProjectedHierarchies() != 1) {
            traceNodeCondition(false, "The first child of the CogMDXIn node does not project a single hierarchy.", trace); //$NON-NLS-1$
            return false;
        }
        
        // Filters matching CastToMDFOnReferencedHierarchy are left to that transformation.
        if(CastToMDFOnReferencedHierarchy.nodeCondition(aNode, null)) {
          traceNodeCondition(false, "This node should be handled by CastToMDFOnReferencedHierarchy.", trace);
          return false;
        }
        
        // All checks passed; the filtered hierarchy is single and not claimed by the
        // referenced-hierarchy cast.
        traceNodeCondition(true, "The detail filter condition is a CogMDXIn function on a single hierarchy.", trace);
        return true;
    }
}
