package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXNull;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeSlicerOnUnreferencedHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

/**
 * Converts a TNodeSlicerOnUnreferencedHierarchy node into a calculated member on the
 * dimension line. The calculated member aggregates the slicer set using an AGGREGATE
 * function, or is null when the slicer set is a null set.
 */
public final class AddAggrForSLOnUnrefHierToSlicer extends Transformation
{
    /**
     * Registers for pass 18 on node type 1097; the same type number is what the VDF
     * transformations count as pending slicer nodes, so those wait until this has removed every
     * such node.
     */
    public AddAggrForSLOnUnrefHierToSlicer()
    {
        mName = "Add Aggregation for V5 Slicer On Unreferenced Hierarchy " + "To MDX Slicer.";
        mPassNumbers = new int[]{18};
        mTypes = new int[]{OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY};
    }


    /**
     * Replaces the target TNodeSlicerOnUnreferencedHierarchy node with a calculated member
     * that is added to the tuple of the DimensionLine node of the MDXQuery.
     *
     * @param tNodeSetBelowQueryFilter The TNodeSlicerOnUnreferencedHierarchy that has a set expression
     * as its first child.
     * @param environment The PlanningEnvironment for the query being processed (must not be null).
     */
    @Override
    public void apply(IXQEQueryNode tNodeSetBelowQueryFilter, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFact = environment.getNodeFactory();

        // wrap the first child in a new set node when it is of category 1022...
        if (tNodeSetBelowQueryFilter.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)
        )
        {
            tNodeSetBelowQueryFilter.getChild(0).
                    insertParent(nodeFact.createNode(OLAPNodeTypeEnum.MDX_SET));
        }

        // store a reference to the MDXQuery node...
        MDXQuery mdxQueryNode = (MDXQuery)tNodeSetBelowQueryFilter.getAncestorOfType(
            OLAPNodeTypeEnum.MDX_QUERY);
        AbstractMDXSet slicerSet = (AbstractMDXSet)tNodeSetBelowQueryFilter.getChild(0);

        AbstractMDXNode summaryMDXExpr = null;

        // Type 1145 is the null set; it skips aggregation and the calculated member's expression
        // becomes an MDX null, yet the member is still built on the null set's projected
        // hierarchy.
        if (slicerSet.getType() != OLAPNodeTypeEnum.COGMDX_EMPTYSET)
        {
 
            // A set holding one child of category 1022 is used as is, detached from the target
            // node so it can be re-parented under the summary function; the first child was
            // wrapped into a set above, so this cast holds.
            if (slicerSet.getNumberChildren() == 1 &&
                slicerSet.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
            {
                slicerSet = (AbstractMDXSet)(tNodeSetBelowQueryFilter.getChild(0).detach());
            }
            else
            {
                // Only the first projected hierarchy is used; the set is assumed to project at
                // least one hierarchy.
                MDXHierInfo info = slicerSet.getHierarchyInfo();
                IHierarchy hier = info.getProjectedHierarchy(0);
                // get the deepest level referenced on the hierarchy
                ILevel lowestReferencedLevel = mdxQueryNode.getLowestReferencedLevel(hier);
                // create leaf members from the set to the level needed.
                slicerSet = MDXBuilder.generateLeafMembersToLevel(nodeFact, mdxQueryNode, slicerSet,
                    lowestReferencedLevel);
        
            }

            // mark the set as an aggregation set
            slicerSet.setPropertyValue("DFSLAggrSet", Boolean.TRUE);

            // Reassigning slicerSet above means the hierarchy read further down comes from the set
            // actually placed under the summary function.
            summaryMDXExpr = (MDXSummaryFunction)nodeFact.createNode(
                OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
            // aggregate across the whole set
            ((MDXSummaryFunction)summaryMDXExpr).setSummaryType(MDXSummaryFunctionTypeEnum.AGGREGATE);
            // add the slicer set as the argument of the summary function
            summaryMDXExpr.addChild(slicerSet);
        }
        else
        {
            // handle NULL set differently
            MDXNull nullExpr = (MDXNull)nodeFact.createNode(OLAPNodeTypeEnum.MDX_NULL);
            // summaryMDXExpr is never null past this point: it is either the AGGREGATE function or
            // the null expression.
            summaryMDXExpr = (AbstractMDXNode)nullExpr;
        }

        // build the calculated member on the hierarchy projected by the slicer set
        MDXHierInfo slicerHierInfo = slicerSet.getHierarchyInfo();
        IHierarchy slicerHier = slicerHierInfo.getProjectedHierarchy(0);
        // The "_SL" suffix names the member; the cube calculation solve order is shared with the
        // VDF calculated members, so they are evaluated at the same level.
        IXQEQueryNode slicerCalcMember = MDXBuilder.buildMDXCalculatedMemberReference(nodeFact,
            mdxQueryNode, slicerHier, "_SL", summaryMDXExpr,
            SolveOrderUtil.getCubeCalcSolveOrder());

        // get/add a TupleNode to the Dimension line...
        MDXTuple dimLineTupleNode = getDimensionLineTuple(nodeFact, mdxQueryNode);

        // add the CM as a member
        dimLineTupleNode.addChild(slicerCalcMember);

        // detach the target node...
        tNodeSetBelowQueryFilter.detach();
        // The target node is detached last, after its child set has been moved;
        // passesNodeCondition relies on these nodes disappearing so the VDF transforms can
        // proceed.
        return;
    }


    /* helper method - checks if we already have a dimensionLine and returns the tuple.
     * If we don't, create an empty tuple within a new dimension line
     * and return it for use by the caller */
    private MDXTuple getDimensionLineTuple(IXQENodeFactory nodeFact, MDXQuery mdxQueryNode)
    {
        // Get the DimensionLine node, if it exists...
        IXQEQueryNode dimLineNode = mdxQueryNode.getDimensionLine();
        // A freshly created dimension line always holds exactly one tuple, which satisfies the
        // single-tuple shape checked in passesNodeCondition; an existing one is trusted to already
        // have that shape.
        if (dimLineNode == null)
        {
            // create a Dimension Line node and add an empty tuple
            dimLineNode = nodeFact.createNode(OLAPNodeTypeEnum.MDX_DIMENSIONLINE);
            dimLineNode.addChild(nodeFact.createNode(OLAPNodeTypeEnum.MDX_TUPLE));
            mdxQueryNode.addChild(dimLineNode);
        }

        // store a reference to the target tuple...
        return ((MDXTuple)(dimLineNode.getChild(0)));
    }




    /**
     * Checks the following conditions:
     * <ul>
     *   <li>The reaggregation host of the target node is "reaggregationHostDimensionLine".</li>
     *   <li>The child categories of the target node <code>
     *        tNodeSetBelowQueryFilter</code> are not invalid.</li>
     *   <li>The DimensionLine, if present, has a single MDXTuple child node.</li>
     *   <li>The first child of the target node projects a hierarchy that is not
     *       already projected on the DimensionLine.</li>
     * </ul>
     *
     * @param tNodeSetBelowQueryFilter The target IXQEQueryNode node to check.
     * @param environment the PlanningEnvironment for the query being processed
     * @return Returns <code>true</code> if all the conditions are met;
     * otherwise, returns <code>false</code>.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode tNodeSetBelowQueryFilter, PlanningEnvironment environment) 
    {
        // Casts without a type check; the node is assumed to be the type 1097 registered in the
        // constructor.
        XQETrace trace = environment.getTrace();
        // get the name of the property that should host the reaggregation expression
        String propName = DFSLAggrUtil.
            getReaggregationHostName((TNodeSlicerOnUnreferencedHierarchy)tNodeSetBelowQueryFilter);

        // check if the name of the host has been set to dimension line.
        if (propName != null && propName.compareTo("reaggregationHostDimensionLine") == 0)
        {
            // check if the child categories are valid...
            if (tNodeSetBelowQueryFilter.validateChildCategories() == false)
            {
                traceNodeCondition(false,
                    "The " +
                    "TNodeSlicerOnUnreferencedHierarchy node has invalid child " +
                    "nodes.", trace);
                return false;
            }

            MDXQuery mdxQueryNode =
                (MDXQuery)tNodeSetBelowQueryFilter.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

            // throwInternalError is expected not to return; otherwise mdxQueryNode would be
            // dereferenced while null below.
            if (mdxQueryNode == null)
            {
                tNodeSetBelowQueryFilter.throwInternalError("Internal Error.");
            }

            // get the Dimension Line, which is optional.
            MDXDimensionLine dimLine = mdxQueryNode.getDimensionLine();
            MDXTuple dimLineTuple = null;

            // A missing dimension line passes: apply creates one with an empty tuple.
            if (dimLine != null)
            {
                // The DimensionLine node must have a single child which is an MDXTuple node...
                if (dimLine.getNumberChildren() != 1 ||
                    !dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE) )
                {
                    traceNodeCondition(false,
                        "The " +
                        "DimensionLine node does not contain a single MDXTuple " +
                        "child node.", trace);
                    return false;
                }
                dimLineTuple = (MDXTuple)dimLine.getChild(0);
            }

            // Overlapping hierarchies are rejected because a second member on the same hierarchy
            // in the slicer tuple would conflict.
            if (dimLineTuple != null)
            {
                // Retrieve the hierarchy information for the DimensionLine as well as
                // the projected hierarchy for the target TNodeSlicerOnUnreferencedHierarchy
                // node...
                MDXHierInfo dimLineHierInfo = dimLineTuple.getHierarchyInfo();
                MDXHierInfo tNodeHierInfo =
                    ((AbstractMDXNode)tNodeSetBelowQueryFilter.getChild(0)).getHierarchyInfo();

                // Check if the source hierarchy for the DimensionLine node overlaps with
                // the target hierarchy...
                if (tNodeHierInfo.projectedHierarchiesOverlap(dimLineHierInfo) == true)
                {
                    traceNodeCondition(false,
                        "The " +
                        "first child of the target " +
                        "TNodeSlicerOnUnreferencedHierarchy node projects a " +
                        "hierarchy that is already projected on the dimension " +
                        "line.", trace);
                    return false;
                }
            }
        }
        else
        {
            traceNodeCondition(false,
                "The slicer is not set to be applied to dimension line.", trace); 
            return false;
        }
        traceNodeCondition(true,
            "The " +
            "first child of the target " +
            "TNodeSlicerOnUnreferencedHierarchy node projects" +
            "a hierarchy that is not already projected on the dimension " +
            "line.", trace);
        return true;
    }




}
