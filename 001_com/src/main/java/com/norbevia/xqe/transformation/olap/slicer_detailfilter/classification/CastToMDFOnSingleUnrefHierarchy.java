package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleUnrefHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

/**
 * Narrows a member detail filter on a single hierarchy into the unreferenced form when no edge,
 * dimension line, unreferenced slicer or value filter involves that hierarchy.
 */
public final class CastToMDFOnSingleUnrefHierarchy extends Transformation {

    public CastToMDFOnSingleUnrefHierarchy() {
        mName = "Cast To Member Detail Filter On Single Unreferenced Hierarchy.";
        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY }; // TNodeMDFOnSingleHierarchy
    }

    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv) {
        TNodeMDFOnSingleHierarchy cogMDFOnSingleHierNode = (TNodeMDFOnSingleHierarchy) aNode;

        // Create and initialise the TNodeMDFOnSingleUnrefHierarchy node
        IXQENodeFactory nodeFactory = aPlanEnv.getNodeFactory();
        TNodeMDFOnSingleUnrefHierarchy newNode = (TNodeMDFOnSingleUnrefHierarchy) nodeFactory.createNode(OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY);
        DFSLClassificationUtil.copyProperties(cogMDFOnSingleHierNode, newNode);
        CogMDXIn cogMDXIn = (CogMDXIn) cogMDFOnSingleHierNode.getChild(0);
        // Unlike CastToMDFOnSingleHierarchy, the correlated hierarchies are passed along with no
        // null check.
        newNode.addCorrelatedHierarchies(cogMDXIn.getCorrelatedHierarchies());
        cogMDFOnSingleHierNode.exchange(newNode, true); // transfer subtree ownership

        // Update the count of detail filters and slicers for the hierarchy on
        // which the new detail filter operates
        MDXQuery mdxQuery = (MDXQuery)newNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        AbstractMDXNode projSet = (AbstractMDXNode) newNode.getChild(0).getChild(1);
        MDXHierInfo hierarchyInfo = projSet.getHierarchyInfo();
        mdxQuery.updateCountOfMDFandSlicerByHierarchy(hierarchyInfo.getProjectedHierarchy(0));
    }

    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv) {
        XQETrace trace = aPlanEnv.getTrace();

        // Get the enclosing MDXQuery of the target node.
        MDXQuery mdxQuery = (MDXQuery) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery == null) {
            // A filter outside an MDXQuery breaks the tree invariant; the later checks dereference
            // mdxQuery.
            aNode.throwInternalError("Internal Error."); //$NON-NLS-1$
        }

        // This transformation cannot be applied while there are still
        // unclassified CogMDXSlicer nodes in the query.
        if (mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_SLICER, false).length > 0) {
            traceNodeCondition(false, "There are CogMDXSlicer nodes in the query that must be classified before this transformation can be applied.", trace); //$NON-NLS-1$
            return false;
        }

        CogMDXIn cogMDXIn = (CogMDXIn) aNode.getChild(0);
        MDXMembers mdxMembers = (MDXMembers) cogMDXIn.getChild(0);
        MDXHierInfo mdxMembersHierInfo = mdxMembers.getHierarchyInfo();
        // Index 0 is taken without a count check, relying on the single hierarchy guarantee made
        // when the node was created.
        IHierarchy mdxMembersHier = mdxMembersHierInfo.getProjectedHierarchy(0);

        Set<IHierarchy> refHierarchies = mdxQuery.getReferencedHierarchiesOnEdgesAndDimLine();

        // if the hierarchy of the member set is referenced in the query then cannot be a slice on single unreferenced hierarchy
        if (refHierarchies != null && refHierarchies.contains(mdxMembersHier)) {
            traceNodeCondition(false, "The TNodeMDFOnSingleHierarchy is applied to a hierarchy that is referenced in at least"
                                      + "one of the MDXEdge expressions or value comparison detail filter conditions in the MDXQuery.", trace);
            return false;
        }

        // if the member set expr overlaps the members expr projected by a TNodeSlicerOnUnref. Cant be
        // cast to TNodeMDFOnSingleUnrefHierarchy.
        IXQEQueryNode cogMDXSliceOnSingleUnrefs[] = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY, false);
        for (int i = 0; i < cogMDXSliceOnSingleUnrefs.length; i++) {
            MDXHierInfo unrefMembersHierInfo = ((AbstractMDXNode) cogMDXSliceOnSingleUnrefs[i].getChild(0)).getHierarchyInfo();
            // Overlap with the members projected by any existing unreferenced slicer blocks the
            // cast, so the same hierarchy is never sliced and filtered both ways.
            if (mdxMembersHierInfo.projectedHierarchiesOverlap(unrefMembersHierInfo)) {
              traceNodeCondition(false, "The TNodeMDFOnSingleHierarchy is applied to a hierarchy that"
                                        + " is projected by a TNodeSlicerOnUnreferencedHierarchy node.",
                                        trace);
              return false;
            }
        }

        // The above test ensured that the filtered hierarchy is not
        // referenced at the level of the MDXEdges or dimension line.
        // However, it still has to be tested whether a value comparison
        // detail filter references the filtered hierarchy.
        if(DFSLClassificationUtil.queryContainsVDFThatReferencesHierarchy(mdxQuery, mdxMembersHier)) {
          traceNodeCondition(false, "The TNodeMDFOnSingleHierarchy is applied to a hierarchy that" + 
                                    " is referenced in at leastone of the MDXEdge expressions or value comparison detail" +
                                    " filter conditions in the MDXQuery.", trace) ; //$NON-NLS-1$
          return false;
        }

        traceNodeCondition(true, "The TNodeMDFOnSingleHierarchy is applied to a hierarchy that" //$NON-NLS-1$
                                 + " is not referenced in the MDXEdge expressions or value comparison detail" //$NON-NLS-1$
                                 + " filter conditions in the MDXQuery.", trace); //$NON-NLS-1$ 
        return true;
    }
}
