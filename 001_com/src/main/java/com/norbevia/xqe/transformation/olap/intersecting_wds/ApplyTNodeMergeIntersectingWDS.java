package com.norbevia.xqe.transformation.olap.intersecting_wds;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueFunction;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeMergeIntersectingWDS;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * <b>Synopsis</b>
 * <p>
 * This transformation will unbox the child 1 of the nodes added by the
 * Aggregate_Defect transformation e.g.
 * 
 * <pre>
 *      MDXSet Products.[Golf Equipment].children
 * </pre>
 * 
 * and produce:
 * 
 * <pre>
 * TNodeMergeIntersectingWDS ...
 * |   MDXSummaryFunction Measures->[Quantity] sum ...
 * |       MDXCrossJoin ...
 * |               MDXMember key(Products) caption([Products].[Big Country])
 * |           MDXSet Products.[Golf Equipment].children
 * |               MDXMember [Products].[Big Country].[Big Country].[Outdoor-goods]
 * |               MDXMember [Products].[Big Country].[Big Country].[Camping Equipment]
 * |               MDXMember [Products].[Big Country].[Big Country].[Mountaineering Equipment]
 * |               MDXMember [Products].[Big Country].[Big Country].[Personal Accessories]
 * |   MDXSet Products.[Golf Equipment].children
 * |       MDXMember [Products].[Big Country].[Big Country].[Outdoor-goods]
 * |       MDXMember [Products].[Big Country].[Big Country].[Camping Equipment]
 * |       MDXMember [Products].[Big Country].[Big Country].[Mountaineering Equipment]
 * |       MDXMember [Products].[Big Country].[Big Country].[Personal Accessories]
 * </pre>
 * <p>
 * Each given summary function should be crossjoined would have it's own
 * instance of a crosswalk set.
 * 
 * <pre>
 * e.g.
 *  TNodeMergeIntersectingWDS
 *      +
 *      |-MDXSummaryFunciton avg
 *      |   +
 *      |   |-MDXCalculatedMemberReference [[Sales].[Quantity]]
 *      |-MDXSummaryFunciton avgn 
 *      |   +
 *      |   |-MDXCalculatedMemberReference [[Sales].[Revenue]] 
 *      |-MDXSet crosswalk(products.all Products,[Products].[Big Country])
 * </pre>
 * 
 * becomes
 * 
 * <pre>
 *  TNodeMergeIntersectingWDS
 *      +
 *      |-MDXSummaryFunciton avg
 *      |   +
 *      |   |-MDXCalculatedMemberReference [[Sales].[Quantity]]
 *      |   |-MDXCorosSJoin 
 *      |       +      
 *      |       |-MDXSet crosswalk(products.all Products,[Products].[Big Country])
 *      |       |-MDXSet crosswalk(products.all Products,[Products].[Big Country])
 *      |-MDXSummaryFunciton avgn 
 *      |   +
 *      |   |-MDXCalculatedMemberReference [[Sales].[Revenue]]
 *      |   |-MDXCorosSJoin  
 *      |       +      
 *      |       |-MDXSet crosswalk(products.all Products,[Products].[Big Country])
 *      |       |-MDXSet crosswalk(products.all Products,[Products].[Big Country])
 * </pre>
 */
public final class ApplyTNodeMergeIntersectingWDS
    extends
        Transformation {

    /**
     * Default constructor.
     */
    public ApplyTNodeMergeIntersectingWDS() {
        // Set the name
        mName = "Merge Intersecting WDS Calculations.";

        // Specify the pass from which the transformation
        // should be applied.
        mPassNumbers =
            new int[] {27};

        // Specify the type the transformation operates on.
        mTypes =
            new int[] {OLAPNodeTypeEnum.TNODE_MERGE_INTERSECTING_WDS};
    }

    /**
     * Crossjoins each within-detail function's summary set with the intersecting set, then removes
     * the merge node.
     */
    @Override
    public void apply(
        final IXQEQueryNode aNode,
        final PlanningEnvironment aEnv) {
        // The factory also creates the deep copies, so every set stays in the same tree.
        IXQENodeFactory factory = aEnv.getNodeFactory();

        // The cast is valid because the constructor registers only type 1121.
        TNodeMergeIntersectingWDS tNodeMerge =
            (TNodeMergeIntersectingWDS) aNode;

        // Will get the second child, which is the intersecting
        // reference merged within detail calculations.
        boolean copySet = false;
        // Child 1 is the intersecting expression; its child 0 is expected to be the set.
        AbstractMDXSet intserectingSet =
            (AbstractMDXSet) tNodeMerge.getChild(1).getChild(0);
        MDXHierInfo secondChildHierInfo = intserectingSet.getHierarchyInfo();

        // Get all WDS functions in the original value expression.
        List<IXQEQueryNode> funcs =
            tNodeMerge.getChild(0).getDescendantsOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION, true);
        // Every within-detail function gets its own copy of the set, because one node cannot have
        // two parents.
        for (int i = 0; i < funcs.size(); i++) {
            AbstractMDXNumericValueFunction wdsFunc =
                (AbstractMDXNumericValueFunction) funcs.get(i);
            // Apply the transformation on all the functions that are inside a WDS calculation.
            if (wdsFunc.isWithinDetailCalc()) {
                // Crossjoin the summary set of the function with the
                // intersecting set.
                AbstractMDXNode summarySet =(AbstractMDXNode) wdsFunc.getChild(0);
                // A crossjoin is invalid when both sides project the same hierarchy, so
                // overlapping sets end in an internal error.
                MDXHierInfo firstChildSummaryFuncHierInfo = summarySet.getHierarchyInfo();
                if (firstChildSummaryFuncHierInfo.intersectHierInfo(
                    secondChildHierInfo).getNumProjectedHierarchies() > 0) {
                    aNode.throwInternalError(
                        "Hierarchies in summary functions overlap, cannot create crossjoin");
                }
                IXQEQueryNode crossjoin =
                    factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);

                // The summary set becomes crossjoin child 0 and the intersecting set child 1.
                summarySet.move(crossjoin);
                // The first function takes the original set; later functions take deep copies.
                if (copySet){
                   crossjoin.addChild(factory.deepCopyNode(intserectingSet));
                } else {
                   intserectingSet.move(crossjoin);
                   copySet = true;
                }
  
                // The crossjoin replaces the summary set at the function's child 0.
                wdsFunc.addChild(crossjoin, 0);
            }
        }
        // To avoid loosing that node, if it is being used elsewhere, just drpe the second child
        // of the tNodeMerge.
        if (tNodeMerge.getNumberChildren() != 1) {
            // The second child is detached before extraction so the intersecting subtree is not
            // pulled into the parent.
            tNodeMerge.detachSecondChild();
        }
        // Extraction replaces the merge node with its remaining children.
        aNode.extract();
    }

    /**
     * Valid child categories are the only precondition here.
     */
    @Override
    public boolean passesNodeCondition(
        final IXQEQueryNode aNode,
        final PlanningEnvironment aEnv) {
        // The trace records why a node passed or was skipped.
        XQETrace trace = aEnv.getTrace();
        if (!aNode.validateChildCategories()) {
            traceNodeCondition(
                false,
                "The node does not have valid child categories.",
                trace);
            return false;
        }
        traceNodeCondition(
            true,
            "The node is a valid type TNodeMergeIntersectingWDS.",
            trace);
        return true;
    }
}
