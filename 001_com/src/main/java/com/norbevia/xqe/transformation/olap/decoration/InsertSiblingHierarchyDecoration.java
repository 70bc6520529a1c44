/*
 * Groups the edge decorations that form a run on the same edge and tuple under one new sibling
 * decoration. passesNodeCondition picks the lowest member of such a run: a non-grouped decoration
 * with a hierarchy, whose parent is in CATEGORIES with the same edge and tuple ordinals, and whose
 * first child is not. apply gathers the run, finds the MDXQuery under the enclosing RSAPI dataset,
 * and collects projection expressions from the edge at the node's edge ordinal. It inserts the new
 * decoration above the node's first child and moves under it each run member that a projection
 * expression points to, marking it as grouped.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPSiblingHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class InsertSiblingHierarchyDecoration extends Transformation
{

    /**
     * Used in two ways: as the node types this transformation is registered for, and as the
     * categories a parent must belong to when a run of decorations is walked upward.
     */
    private final static int[] CATEGORIES = new int[]
        {
            LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY,
            LocalProcessingNodeTypeEnum.OLAP_DECORATION_REMOVE_EDGE,
            LocalProcessingNodeTypeEnum.OLAP_DECORATION_COMPUTE_CELL_ORDINAL,
            LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE,
            LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE
        };

    public InsertSiblingHierarchyDecoration()
    {
        mName = "Finalize decoration by grouping those appearing as silbing on the result set.";
        mPassNumbers  = new int[]{32};
        mTypes = CATEGORIES;
    }

    /**
     * @see com.norbevia.xqe.query.engine.QTETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // ancestors holds the node, then each parent in turn while the parent is in CATEGORIES and
        // has the node's edge and tuple ordinals. Example: node (edge 1, tuple 0), parent (1, 0),
        // grandparent (1, 2) gives [node, parent].
        List<IXQEQueryNode> ancestors = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode ancestor = node;
        int edgeOrdinal = ((OLAPEdgeDecoration)node).getEdgeOrdinalProperty();
        int tupleOrdinal = ((OLAPEdgeDecoration)node).getTupleOrdinalProperty();
        while(ancestor != null)
        {
            ancestors.add(ancestor);
            ancestor = ancestor.getParent();
            // A parent outside CATEGORIES also ends the walk, so the OLAPEdgeDecoration cast is
            // only made on nodes in those categories.
            if(ancestor.isOfCategories(CATEGORIES))
            {
                int edgeOrdinalParent = ((OLAPEdgeDecoration)ancestor).getEdgeOrdinalProperty();
                int tupleOrdinalParent = ((OLAPEdgeDecoration)ancestor).getTupleOrdinalProperty();
                if(edgeOrdinal != edgeOrdinalParent || tupleOrdinal != tupleOrdinalParent)
                    ancestor = null;
            }
            else
                ancestor = null;
        }
        IXQEQueryNode rsapiDataset = node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // Find the query that describes the cube (MDXQuery)
        IXQEQueryNode[] descMdxQuery = rsapiDataset.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false);
        // Only the first MDX_QUERY found under the dataset is used, and the node's edge ordinal
        // indexes its edges array.
        MDXQuery mdxQuery = (MDXQuery)descMdxQuery[0];
        // Find the corresponding edges
        MDXEdge edge = mdxQuery.getEdges()[edgeOrdinal];
        // Identify the target Member/Level
        List<IXQEQueryNode> projExprs = edge.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP,false);
        projExprs.addAll(edge.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_NEST, false));
        projExprs.addAll(edge.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false));
        projExprs.addAll(edge.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_DEFAULTMEMBER, false));
        projExprs.addAll(edge.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_BASE_MEMBER, false));

        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The new decoration copies the node's edge ordinal, tuple ordinal and non-empty flag, and
        // sits between the node and its first child, below the whole run.
        OLAPSiblingHierarchyDecoration siblingDeco = (OLAPSiblingHierarchyDecoration)nodeFactory.createNode(LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE);
        siblingDeco.setEdgeOrdinal(edgeOrdinal);
        siblingDeco.setTupleOrdinal(tupleOrdinal);
        siblingDeco.setNonEmptyProperty(((OLAPEdgeDecoration)node).getNonEmptyProperty());
        node.getChild(0).insertParent(siblingDeco);
        for(int idx = 0; idx < projExprs.size(); idx++)
        {
            AbstractMDXNode projExp = (AbstractMDXNode)projExprs.get(idx);
            OLAPEdgeDecoration deco = projExp.getOLAPHierarchyDecorationProperty();
            // A detached embedded decoration is skipped. A null decoration falls through both
            // branches and is also ignored.
            if(deco != null && deco.getParent() == null && deco.isEmbeddedDecoration())
            {
                // Don't do anything this is not a valid situation
            }
            else if (deco != null)
            {
                // Walks up through decorations already marked as grouped until it reaches one that
                // is not grouped or has no parent. The membership test below then applies to that
                // node.
                while(deco.getIsGroupedDecoration() && deco.getParent() != null)
                    deco = (OLAPEdgeDecoration)deco.getParent();
                // Only decorations that belong to the run collected above are moved. Others stay
                // in place.
                if(ancestors.indexOf(deco) != -1)
                {
                    // Children at index 1 and up are detached from last to first and each is added
                    // at the front, so the list keeps their original order. Only child 0 is still
                    // attached when extract runs.
                    List<IXQEQueryNode> children = new ArrayList<IXQEQueryNode>();
                    for(int childIdx = deco.getNumberChildren()-1; childIdx >= 1; childIdx--)
                    {
                        children.add(0, deco.detachChild(childIdx));
                    }
                    deco.extract();
                    deco.setIsGroupedDecoration(true);
                    siblingDeco.addChild(deco);
                    // Reattaches the detached children in their first order. Example: children
                    // [c0, c1, c2] leave [c1, c2] in the list, and these are added back after the
                    // move.
                    for(int childIdx = 0; childIdx < children.size(); childIdx++)
                    {
                        deco.addChild(children.get(childIdx));
                    }
                }
            }
        }

    }

    /**
     * @see com.norbevia.xqe.query.engine.QTETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        OLAPEdgeDecoration edgeDeco = (OLAPEdgeDecoration)node;
        // A decoration without a hierarchy is not complete yet and is left alone.
        if(edgeDeco.getHierarchy() == null)
        {
            traceNodeCondition(false, "Incomplete decoration.", trace);
            return false;
        }
        // Grouped decorations already sit under a sibling decoration, so processing them again
        // would group them a second time.
        if(((OLAPEdgeDecoration)node).getIsGroupedDecoration())
        {
            traceNodeCondition(false, "Not applicable to grouped nodes.", trace);
            return false;
        }
        int edgeOrdinalChild = -1;
        int tupleOrdinalChild = -1;
        int edgeOrdinal = -1;
        // A first child that is an edge decoration with the same edge and tuple ordinals means
        // this node is not the bottom of its run. Only the lowest member of a run is accepted.
        if(node.getNumberChildren() > 0 && node.getChild(0).isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE))
        {
            edgeOrdinalChild = ((OLAPEdgeDecoration)(node.getChild(0))).getEdgeOrdinalProperty();
            edgeOrdinal = ((OLAPEdgeDecoration)node).getEdgeOrdinalProperty();
            if(edgeOrdinalChild == edgeOrdinal)
            {
                tupleOrdinalChild = ((OLAPEdgeDecoration)(node.getChild(0))).getTupleOrdinalProperty();
                int tupleOrdinal = ((OLAPEdgeDecoration)node).getTupleOrdinalProperty();
                if(tupleOrdinalChild == tupleOrdinal)
                {
                    traceNodeCondition(false, "The node is not the leaf node using the same tuple ordinal.", trace);
                    return false;
                }
            }
        }
        if(node.getParent().isOfCategories(CATEGORIES))
        {
            int edgeOrdinalParent = ((OLAPEdgeDecoration)node.getParent()).getEdgeOrdinalProperty();
            edgeOrdinal = ((OLAPEdgeDecoration)node).getEdgeOrdinalProperty();
            IXQEQueryNode rsapiDataset = node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            // Find the query that describes the cube (MDXQuery)
            IXQEQueryNode[] descMdxQuery = rsapiDataset.getDescendantsOfType(OLAPNodeTypeEnum.MDX_QUERY, false);
            MDXQuery mdxQuery = (MDXQuery)descMdxQuery[0];
            // Rejects the node when there is no MDXQuery or its edge ordinal is -1, before that
            // ordinal is used as an array index.
            if(mdxQuery == null || edgeOrdinal == -1)
            {
                traceNodeCondition(false, "The MDXQuery node could not be found.", trace);
                return false;
            }
            MDXEdge edge = mdxQuery.getEdges()[edgeOrdinal];
            if(edge == null)
            {
                traceNodeCondition(false, "The associated MDXEdge node could not be found.", trace);
                return false;
            }
            // Accepts only when the parent shares both ordinals, so a run needs at least two
            // members. Example: parent (2, 1), node (2, 1), child (2, 0) passes.
            if(edgeOrdinalParent == edgeOrdinal)
            {
                int tupleOrdinalParent = ((OLAPEdgeDecoration)node.getParent()).getTupleOrdinalProperty();
                int tupleOrdinal = ((OLAPEdgeDecoration)node).getTupleOrdinalProperty();
                if(tupleOrdinalParent == tupleOrdinal)
                {
                    traceNodeCondition(true, "The node is the leaf node using the same tuple ordinal.", trace);
                    return true;
                }
            }
        }
        // Every other case, including a parent outside CATEGORIES, is rejected.
        traceNodeCondition(false, "The node do not need to be processed.", trace);
        return false;
    }
}
