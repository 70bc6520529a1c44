/*
 * Rewrites a member detail filter on a single hierarchy into a value detail filter, when it is
 * timed after auto aggregation and clashes with value detail filters in the same query.
 * passesNodeCondition accepts the node only if the enclosing MDXQuery holds at least one value
 * detail filter or ORd MDF/VDF node, the filter is post auto aggregation with timing
 * "virtualDetails", and one of those nodes references the filter's hierarchy or contains a FOR
 * clause. apply then swaps the CogMDXIn condition for a comparison built from the query's level
 * info. It then replaces the filter node with a TNodeValueDetailFilter that keeps the filter's
 * properties and subtree.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.classification;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.TNodeValueDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

public final class CastPostAAMDFOnSingleHierarchyToVDF extends Transformation {

    /**
     * Registers the transformation through the inherited fields for pass 8, and only for
     * TNodeMDFOnSingleHierarchy nodes.
     */
    public CastPostAAMDFOnSingleHierarchyToVDF() {
        mName = "Cast PostAA Member Detail Filter On Single Hierarchy to Value Detail Filter.";
        mPassNumbers = new int[] { 8 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY }; // TNodeMDFOnSingleHierarchy
    }

    /**
     * Relies on passesNodeCondition having held, so child 0 casts to CogMDXIn and an MDXQuery
     * ancestor exists.
     */
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv) {
        TNodeMDFOnSingleHierarchy cogMDFOnSingleHierNode = (TNodeMDFOnSingleHierarchy) aNode;

        // create a value detail filter node to represent the "cast" MDF
        IXQENodeFactory factory = aPlanEnv.getNodeFactory();

        // sets the member detail filter condition, which should be a
        // CogMDXIn function.
        CogMDXIn cogMDXIn = (CogMDXIn) cogMDFOnSingleHierNode.getChild(0);
        MDXQuery mdxQuery = (MDXQuery) cogMDFOnSingleHierNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXLevelInfo levelInfo = mdxQuery.getLevelInfo();
        // The comparison takes the CogMDXIn's place under the same parent. This happens before the
        // node swap, so the subtree moved to the new filter already holds the value condition.
        MDXComparisonOperator comp = DFSLClassificationUtil.castCogMDXInToValue(factory, cogMDXIn, levelInfo);
        cogMDXIn.getParent().exchangeChildNode(cogMDXIn, comp);

        TNodeValueDetailFilter valueMDF = (TNodeValueDetailFilter) factory.createNode(OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER);
        // Properties are copied before the exchange, while the old node is still in the tree.
        DFSLClassificationUtil.copyProperties(cogMDFOnSingleHierNode, valueMDF);
        cogMDFOnSingleHierNode.exchange(valueMDF, true); // transfer subtree ownership

    }

    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanEnv) {
        XQETrace trace = aPlanEnv.getTrace();

        // Invalid children raise an error here instead of making the condition false.
        aNode.throwOnInvalidChildCategories();

        // find the enclosing MDXQuery
        MDXQuery mdxQuery = (MDXQuery) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Check if this OLAP query even contains any VDFs, if it
        // doesn't we can skip the rest of the checks because no
        // conflict can occur
        IXQEQueryNode vdfNodes[] = mdxQuery.getDescendantsOfTypes(new int[] { OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS }, false);
        // ORd MDF/VDF nodes count as well as plain value detail filters. With neither kind
        // present, the filter cannot conflict with anything.
        if (vdfNodes.length == 0) {
            traceNodeCondition(false, "No value detail filters.", trace);
            return false;
        }

        TNodeMDFOnSingleHierarchy cogMDFOnSingleHierNode = (TNodeMDFOnSingleHierarchy) aNode;

        // PostAA TNodeMDFOnSingleHierarchy must have postAA specified
        if (!cogMDFOnSingleHierNode.getPostAutoAggregation()) {
            traceNodeCondition(false, "Detail filter timing is not post auto aggregation.", trace);
            return false;
        }

        // PostAA TNodeMDFOnSingleHierarchy must be applied to the virtual cube
        if (!cogMDFOnSingleHierNode.getPostAutoAggregationTiming(mdxQuery).equals("virtualDetails")) {
            traceNodeCondition(false, "Detail filter is not supposed to be applied to the virtual cube.",
                               trace);
            return false;
        }

        IHierarchy mdfHier = cogMDFOnSingleHierNode.getMDFHierarchy();
        // The first node that references the filter's hierarchy, or has any FOR clause descendant,
        // makes the cast apply. Example: a filter on hierarchy H plus a value detail filter that
        // reads a measure by H returns true.
        for (int i = 0; i < vdfNodes.length; i++) {
            Set<IHierarchy> hiers = ((AbstractMDXNode) vdfNodes[i]).getReferencedHierarchies();
            if (hiers.contains(mdfHier)
                || !vdfNodes[i].getDescendantsOfCategory(OLAPNodeTypeEnum.TNODE_FOR_CLAUSE,
                                                         false).isEmpty()) {
                traceNodeCondition(true, "Value detail filter references the same hierarchy as member filter." +
                                         " Target member filter node must be applied post auto aggregation as this causes a conflict.",
                                   trace);
                return true;
            }
        }
        // Reached when no value detail filter references the hierarchy and none contains a FOR
        // clause.
        traceNodeCondition(false, "Member detail filter does not need to be applied post auto aggregation", trace);
        return false;
    }

}
