package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyORdMDFsOnDiffHiersToSet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Transformation, pass 18, on TNodeApplyORdMDFsOnDiffHiersToSet nodes: wraps
 * the target set in a filter built from the next ORd member detail filters on
 * different hierarchies. See the trace messages for the conditions.
 */
public final class ApplyORdMDFsOnDiffHiersToSet extends Transformation
{

    public ApplyORdMDFsOnDiffHiersToSet()
    {
        // Initialize the type and the pass
        mName = "Apply ORd Member Detail Filters On Different Hierarchies To Set."; //$NON-NLS-1$
        mPassNumbers = new int[] { 18 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        // Get the the target set, its hier info and level info
        AbstractMDXSet targetSet = (AbstractMDXSet) node.getChild(0);
        MDXHierInfo targetSetHierInfo = targetSet.getHierarchyInfo();
        MDXLevelInfo targetSetLevelInfo = targetSet.getLevelInfo();
        // Fetch the next detail filter, guaranteed to exist by
        // passesNodeCondition
        List<Integer> detailFilterIds = ((TNodeApplyORdMDFsOnDiffHiersToSet) node).getDetailFilterIds();
        // The id is consumed here; passesNodeCondition has already checked that the list is not
        // empty.
        Integer filterId = detailFilterIds.remove(0);
        IXQEQueryNode tNodeORdMDFsOnDiffHiers = factory.getNodeIndex().getNodeByID(filterId);
        // Get the expression of this TNode
        MDXOr dfORCondition = (MDXOr) tNodeORdMDFsOnDiffHiers.getChild(0);
        // Build the logical filter expression by recursive descent; the
        // leaves are CogMDXIn expressions
        IXQEQueryNode dfORExpr = createChildLogicExpressions(dfORCondition, targetSetHierInfo, targetSetLevelInfo, factory);
        // Create a MDXFilter expression in which we embed the logical
        // expression
        IXQEQueryNode mdxFilter = factory.createNode(OLAPNodeTypeEnum.MDX_FILTER);
        // The filter takes the target's place in the tree, with the target as child 0 and the
        // logical expression as child 1.
        targetSet.insertParent(mdxFilter);
        mdxFilter.addChild(dfORExpr);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Get the factory and the trace
        XQENodeFactory factory = environment.getNodeFactory();
        XQETrace trace = environment.getTrace();
        // Check that the node has detail filter ids left to act on
        List<Integer> detailFilterIds = ((TNodeApplyORdMDFsOnDiffHiersToSet) node).getDetailFilterIds();
        if (detailFilterIds.size() == 0)
        {
            traceNodeCondition(false, "The TNodeApplyORdMDFsOnDiffHiersToSet node has no remaining detail filter ids.", trace); //$NON-NLS-1$
            return false;
        }
        // Get the next detail filter
        IXQEQueryNode tNodeORdMDFsOnDiffHiers = factory.getNodeIndex().getNodeByID(detailFilterIds.get(0));
        // Get the query node
        IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The detail filter must exist within the query
        if (null == tNodeORdMDFsOnDiffHiers || !tNodeORdMDFsOnDiffHiers.isAncestor(mdxQuery))
        {
            node.throwInternalError("Invalid TNode."); //$NON-NLS-1$
        }
        // Check valid child categories
        if (!tNodeORdMDFsOnDiffHiers.validateChildCategories())
        {
            traceNodeCondition(false, "The child categories of the next applicable TNodeORdMDFsOnDiffHiers node are invalid.", trace); //$NON-NLS-1$
            return false;
        }
        // The target must be a set
        IXQEQueryNode targetSet = node.getChild(0);
        if (false == targetSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            traceNodeCondition(false, "The target node is not an AbstractMDXSet instance.", trace); //$NON-NLS-1$
            return false;
        }
        // All VDFs must have been distributed
        IXQEQueryNode[] tNodeVDFs = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, false);
        for (int i = 0; i < tNodeVDFs.length; i++)
        {
            if (tNodeVDFs[i].getPropertyValue("DistributeVDFToPreMDXFilteringSets") != Boolean.TRUE) //$NON-NLS-1$
            {
                traceNodeCondition(false, "The query contains TNodeValueDetailFilter nodes " //$NON-NLS-1$
                    + "that have not yet been distributed to all parts of the query.", //$NON-NLS-1$
                    trace);
                return false;
            }
        }
        // OK, process this detail filter
        traceNodeCondition(true, "The next detail filter is applicable.", trace); //$NON-NLS-1$
        return true;
    }

    /**
     * Builds a logical filter expression from the detail filter condition,
     * recursing through the logical operators and turning each CogMDXIn leaf
     * into a comparison expression.
     *
     * @param dfCondition the detail filter condition
     * @param targetSetHierInfo the hierarchy info of the target set
     * @param targetSetLevelInfo the level info of the target set
     * @param factory the node factory
     * @return the logical filter expression
     */
    private IXQEQueryNode createChildLogicExpressions(AbstractMDXBooleanExpression dfCondition, MDXHierInfo targetSetHierInfo, MDXLevelInfo targetSetLevelInfo, IXQENodeFactory factory)
    {
        // If the expression is a Norbevia In expression
        if (dfCondition.getType() == OLAPNodeTypeEnum.COGMDX_IN)
        {
            // The operands must be valid
            if (!dfCondition.validateChildCategories())
            {
                // A malformed leaf aborts planning, because no valid comparison can be built for
                // it.
                throw new XQERuntimeException();
            }
            // Return a logical comparison expression for the filtering set
            return buildLogicalExprForCogMDXIn((CogMDXIn) dfCondition, targetSetHierInfo, targetSetLevelInfo, factory);
        }
        else
        {
            // The root is a logical expression, get its associative operands
            AbstractMDXBooleanExpression[] operands = dfCondition.getAssociativeOperands(false);
            // Create the list of new children expressions
            List<IXQEQueryNode> childrenExprList = new ArrayList<IXQEQueryNode>();
            for (int i = 0; i < operands.length; i++)
            {
                // Repeat the operation
                IXQEQueryNode childExpr = createChildLogicExpressions(operands[i], targetSetHierInfo, targetSetLevelInfo, factory);
                childrenExprList.add(childExpr);
            }
            // Create the logical expression, and return
            return DFSLAggrUtil.buildFilterExpression(dfCondition, childrenExprList, factory);
        }
    }

    /**
     * Builds a comparison of the count of the filtering set of the CogMDXIn
     * expression, related to the current member of the target hierarchy, with
     * the constant 0. A filtering set on the target hierarchies is intersected
     * with the current member, otherwise it is crossjoined with it.
     *
     * @param cogMDXIn the CogMDXIn expression
     * @param targetSetHierInfo the hierarchy info of the target set
     * @param targetSetLevelInfo the level info of the target set
     * @param factory the node factory
     * @return the comparison expression
     */
    private IXQEQueryNode buildLogicalExprForCogMDXIn(CogMDXIn cogMDXIn, MDXHierInfo targetSetHierInfo, MDXLevelInfo targetSetLevelInfo, IXQENodeFactory factory)
    {
        // Get query
        MDXQuery mdxQuery = (MDXQuery) cogMDXIn.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        // Copy the filtering set, the right operand of the In expression
        AbstractMDXSet filterSet = (AbstractMDXSet) factory.deepCopyNode(cogMDXIn.getChild(1));
        // Get the projected hierarchies of the filtering set
        MDXHierInfo hierInfo = filterSet.getHierarchyInfo();
        // Compare the projected hierarchies of the filtering set with those
        // of the target set
        if (hierInfo.compareProjectedHierarchies(targetSetHierInfo))
        {
            // Correlate the filter set to the levels of the target set
            filterSet = MDXBuilder.correlateSetToLevels(factory, filterSet, targetSetLevelInfo);
            // Apply a named set
            filterSet = MDXBuilder.buildMDXNamedSet(factory, mdxQuery, "", filterSet); //$NON-NLS-1$
            // Intersect the named set with the current member of the projected
            // hierarchy
            filterSet = MDXBuilder.buildMDXIntersectCurrentMemberExpr(factory, targetSetHierInfo.getProjectedHierarchy(0), filterSet);
        }
        else
        {
            // Apply the applicable member detail filters to the filtering set
            filterSet = ApplyValueDetailFiltersToSet.applyApplicableMDFs(factory, mdxQuery, filterSet);
            // Convert a possible tuple to set by adding a MDXHead operator
            filterSet = MDXBuilder.buildMDXHeadExpr(factory, filterSet);
            // Crossjoin the filter set with the current member of the target
            // hierarchy
            filterSet = MDXBuilder.buildMDXCrossjoinCurrentMemberExpr(factory, targetSetHierInfo.getProjectedHierarchy(0), filterSet);
        }
        // Apply count aggregation
        MDXCount mdxCount = MDXBuilder.buildMDXCountExpr(factory, filterSet, true);
        // Compare the count with 0
        return MDXBuilder.buildMDXComparisonExpr(factory, 3, mdxCount, MDXBuilder.buildMDXNumericConstant(factory, 0));
    }
}
