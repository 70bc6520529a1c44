package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXNumericIIF;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeAbstractSlicer;
import com.norbevia.xqe.ast.olap.TNodeSlicerOnProjectedHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.olap.optimization.ReplaceTNodeTrueFalse;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * Applies a slicer on a projected hierarchy by adding a reaggregating calculated member (calculation "_SL") to
 * the dimension line tuple of the MDX query, then removing the slicer node.
 * 
 * The calculation is an IIF that returns the reaggregation when the count of the filtered set is greater than 0,
 * and null otherwise.
 */
public final class AddAggrForSLOnProjHierToSlicer extends Transformation
{

    protected static final String PROP_TRANSFORMATION_NAME = "Add Aggregation for V5 Slicer On " //$NON-NLS-1$
            + "Referenced Hierarchy To MDX Slicer."; //$NON-NLS-1$
    /**
     * Shares its key with the constant of the same name in AddAggrForSLOnProjHierToNoMember.
     */
    public static final String PROP_UNRERENCED_SLICER_HIERARCHY = "unrefSicerHierarchy"; //$NON-NLS-1$

    public AddAggrForSLOnProjHierToSlicer()
    {
        mName = PROP_TRANSFORMATION_NAME;
        mPassNumbers = new int[] { 18 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY };
    }

    /**
     * Update the target node:
     * 
     * <ul>
     * <li>expand the slicer set to leaf members down to the lowest referenced level</li>
     * <li>build the slicer calculation (calculation "_SL")</li>
     * <li>put the calculation on the dimension line tuple</li>
     * <li>remove the slicer node</li>
     * </ul>
     */
    public void apply(IXQEQueryNode target, PlanningEnvironment env)
    {
        TNodeAbstractSlicer slicerNode = (TNodeAbstractSlicer) target;
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        // make the first child of the node be a set expression
        if (!target.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            target.getChild(0).insertParent(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET));
        }
        AbstractMDXSet inputSet = (AbstractMDXSet) slicerNode.getChild(0);
        // check for empty set
        if (inputSet.getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET)
        {
            MDXQuery emptyQuery = (MDXQuery) slicerNode.getAncestorOfCategory(OLAPNodeTypeEnum.MDX_QUERY);
            ReplaceTNodeTrueFalse.clearQuery(nodeFactory, emptyQuery);
            emptySetInFilteringExpressionWarning(env, slicerNode.getOriginalExpression());
            return;
        }
        if (!inputSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
        {
            MDXSet setExpr = (MDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
            inputSet.insertParent(setExpr);
            inputSet = setExpr;
        }
        MDXQuery query = (MDXQuery) slicerNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IHierarchy slicerHierarchy = slicerNode.getHierarchy();
        // Retrieve the context related data
        MDXLevelInfo headerLevelInfo = query.getSlicerContextLevelInfo(slicerHierarchy);
        // The slicer set is expanded down to this level; it is also compared with the highest
        // projected level in buildCalculation.
        ILevel hdrLevel = query.getLowestReferencedLevel(slicerHierarchy);
        MDXTuple mdxTuple = AddAggrForSLOnProjHierToSlicer.getDimensionLineTuple(nodeFactory, query);
        // Expand the slicer set to leaf members down to the lowest referenced level.
        inputSet = MDXBuilder.generateLeafMembersToLevel(nodeFactory, query, inputSet, hdrLevel);
        // The calculation gets a copy, so the expanded set stays independent of the nodes the
        // calculation holds.
        MDXCalculatedMemberReference cm = buildCalculation((AbstractMDXSet) nodeFactory.deepCopyNode(inputSet),
                headerLevelInfo, hdrLevel, query, slicerNode, nodeFactory);
        // Flag the calculation when projected calculations have a higher solve order.
        if (query.hasProjectedCalcsWithHigherSolveOrder(cm))
        {
            cm.setSlicerCalcIntersectingWithSeveralProjCalc(true);
        }
        // Put the calculation first on the dimension line tuple.
        if (mdxTuple == null)
        {
            mdxTuple = createDimensionLineTuple(nodeFactory, query);
        }
        else if (mdxTuple.getNumberChildren() > 0)
        {
            // The first child of the existing tuple is replaced by the calculation; the remaining
            // members keep their places.
            mdxTuple.detachChild(0);
        }
        mdxTuple.addChild(cm, 0);
        // Remove the TNodeSlicer from the slicer list.
        slicerNode.detach();
    }

    /**
     * @param inputSet the slicer set
     * @param contextLevelInfo the slicer context level info of the query
     * @param headerLevel the lowest referenced level of the slicer hierarchy
     * @param query the MDX query
     * @param scop the slicer node
     * @param nodeFactory the node factory
     * @return MDXCalculatedMemberReference
     */

    public static MDXCalculatedMemberReference buildCalculation(AbstractMDXSet inputSet, MDXLevelInfo contextLevelInfo,
            ILevel headerLevel, MDXQuery query, TNodeAbstractMDXNode scop, IXQENodeFactory nodeFactory)
    {

        // Use the dimension line member, or else create the unreferenced hierarchy default member.
        MDXTuple coreDimLnTuple = AddAggrForSLOnProjHierToSlicer.getDimensionLineTuple(nodeFactory, query);
        IHierarchy unreferencedHierarchy = null;
        AbstractMDXMember dimLineMember = null;
        // Both branches fix dimLineMember, which gives the hierarchy of the returned calculated
        // member.
        if ((null != coreDimLnTuple) && (coreDimLnTuple.getNumberChildren() > 0))
        {
            dimLineMember = (AbstractMDXMember) coreDimLnTuple.getChild(0);
            // With a tuple present, the hierarchy comes from its first member and the stored query
            // property is not read.
            unreferencedHierarchy = dimLineMember.getHierarchyInfo().getProjectedHierarchy(0);
        }
        else
        {
            unreferencedHierarchy = (IHierarchy) query.getPropertyValue(PROP_UNRERENCED_SLICER_HIERARCHY);
            if (unreferencedHierarchy == null)
            {
                unreferencedHierarchy = query.getUnreferencedHierarchy();
            }
            dimLineMember = MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, unreferencedHierarchy);
            // if slicer is added to dynamic sets, the defaultmember should
            // added to these dynamic sets
            DFSLAggrUtil.addMemberToContextIndependentSets(nodeFactory, query, scop, dimLineMember);
            // Remember it, in case more slicers require it.
            query.setPropertyValue(PROP_UNRERENCED_SLICER_HIERARCHY, unreferencedHierarchy);
        }

        // We create the set that will filter for empty slicer contexts
        IHierarchy slicerHier = inputSet.getHierarchyInfo().getProjectedHierarchy(0);
        // Put the dimension line member in the context of the slicer set
        inputSet.addMemberToContext(nodeFactory, dimLineMember, true);
        // The flag lets findNoMembers skip NOMEMBER nodes beneath this set.
        inputSet.setPropertyValue("DFSLAggrSet", Boolean.TRUE); //$NON-NLS-1$
        // When true, the aggregation only needs the ancestors of the current member that intersect
        // the slicer set.
        boolean onTop = inputSet.slicerOrMDFOnHigherlevelOnly();
        // Filtering set is the slicerset
        AbstractMDXSet ffSet = (inputSet.getType() == OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE) ? inputSet
                : MDXBuilder.buildMDXNamedSet(nodeFactory, query, "", inputSet); //$NON-NLS-1$
        // Aggregate set is the ffSet, or a set that include some descendants
        AbstractMDXSet aggrSet = null;
        if (onTop)
        {
            aggrSet = MDXBuilder.intersectSetWithAncestorsOfCurrentMember(nodeFactory, ffSet);
        }
        else
        {

            ILevel highestSLevel = contextLevelInfo.getHighestProjectedLevel(slicerHier);
            // If Heighest Projected level is the same as the lowest referenced level
            // we need to add only currentmemeber intersect slicer set
            if ((null != highestSLevel) && (highestSLevel.equals(headerLevel)))
            {
                AbstractMDXSet ccSet = MDXBuilder.buildMDXSetExpr(nodeFactory, MDXBuilder.buildMDXCurrentMemberExpr(
                        nodeFactory, slicerHier));
                aggrSet = MDXBuilder.buildMDXIntersectExpr(nodeFactory, ccSet, ffSet, false);
                // Current-member intersection already gives the value, so onTop is forced and the
                // current member is used instead of an Aggregate.
                onTop = true;
            }
            // intersect with all descendants to cover detailed and ragged hierarchies
            else
            {
                // This check runs before the descendant branch, which covers detailed and ragged
                // hierarchies.
                DFSLAggrUtil.checkHierarchyRollup(slicerHier);

                // The copy keeps ffSet's nodes out of this intersection.
                aggrSet = MDXBuilder.intersectSetWithDescendantsOfCurrentMember(nodeFactory, (AbstractMDXSet) nodeFactory.deepCopyNode(ffSet));
            }
        }
        // Count the members of the aggregation set
        MDXCount filterCount = MDXBuilder.buildMDXCountExpr(nodeFactory, aggrSet, true);
        // Create bigger than operator comparison
        MDXComparisonOperator comparison = MDXBuilder.buildMDXComparisonExpr(nodeFactory,
                3, filterCount, MDXBuilder
                        .buildMDXNumericConstant(nodeFactory, 0));
        // Reaggregated expression is the current member of HL if the ON Top flag is true, othrerwise
        // it is an aggregation.
        AbstractMDXNumericValueExpression filterExpression = null;
        if (onTop)
        {
            filterExpression = MDXBuilder.coerceToNumericValueExpression(MDXBuilder.buildMDXCurrentMemberExpr(
                    nodeFactory, slicerHier), nodeFactory);
            // Add explicit hierarchy reference
            filterExpression.addMemberToContext(nodeFactory, dimLineMember, true);
        }
        else
        {
            MDXSetAliasReference setRef = MDXBuilder.buildMDXSetAlias(nodeFactory, query, aggrSet);
            filterExpression = MDXBuilder.buildMDXSummaryFunctionExpr(nodeFactory,
                    MDXSummaryFunctionTypeEnum.AGGREGATE, setRef, null);
            // Add explicit hierarchy reference
            filterExpression.addChild(MDXBuilder.coerceToValueExpression(nodeFactory.deepCopyNode(dimLineMember),
                    nodeFactory));
        }

        // Add the IIF expresion
        MDXNumericIIF iifExpr = MDXBuilder.buildMDXNumericIIFExprWithNull(nodeFactory, comparison, filterExpression);
        // Marks this IIF as a slicer reaggregation calculation.
        iifExpr.setPropertyValue("DFSLAggrIIF", Boolean.TRUE); //$NON-NLS-1$
        return MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory, query, dimLineMember.getHierarchy(),
                "_SL", iifExpr, SolveOrderUtil.getCubeCalcSolveOrder()); //$NON-NLS-1$
    }

    /**
     * Returns the first child of the dimension line, or null when the query has none.
     * nodeCondition has already checked that this child is a single tuple.
     */
    protected static MDXTuple getDimensionLineTuple(IXQENodeFactory nodeFactory, MDXQuery query)
    {
        MDXDimensionLine dimLine = query.getDimensionLine();
        if (dimLine != null)
        {
            return (MDXTuple) dimLine.getChild(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Creates a dimension line holding an empty tuple and appends it to the query, so apply can
     * insert the calculation at index 0.
     */
    private MDXTuple createDimensionLineTuple(IXQENodeFactory nodeFactory, MDXQuery query)
    {
        IXQEQueryNode dimLine = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_DIMENSIONLINE);
        dimLine.addChild(nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE));
        query.addChild(dimLine);
        return (MDXTuple) dimLine.getChild(0);
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        StringBuilder sb = new StringBuilder();
        if (!nodeCondition(node, sb))
        {
            traceNodeCondition(false, sb.toString(), trace);
            return false;
        }
        MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Update the NOMEMBER nodes in query first.
        IXQEQueryNode[] childSlicer = query.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY, false);
        for (IXQEQueryNode s : childSlicer)
        {
            IHierarchy slicerHierarchy = ((TNodeAbstractSlicer) s).getHierarchy();
            if (!AddAggrForSLOnProjHierToNoMember.findNoMembers(query, slicerHierarchy).isEmpty())
            {
                traceNodeCondition(false, "There are NOMEMBER nodes that must be updated first.", trace); //$NON-NLS-1$
                return false;
            }
        }
        traceNodeCondition(
                true,
                "There is an available hierarchy that can be used to create a calculated member on the DimensionLine, and some or all of the projected details in the slicer hierarchy are from levels that are higher than the lowest referencelevel from that hierarchy in the query.", //$NON-NLS-1$
                trace);
        return true;
    }

    /**
     * Check the precondition of the slicer node shared by this transformation and
     * AddAggrForSLOnProjHierToNoMember.
     * 
     * @param node the slicer node
     * @param sb receives the reason when the condition fails
     * @return {@code true} if the slicer can be applied to the dimension line
     */
    protected static boolean nodeCondition(IXQEQueryNode node, StringBuilder sb)
    {
        String hostName = DFSLAggrUtil.getReaggregationHostName((TNodeSlicerOnProjectedHierarchy) node);
        // Only slicers whose reaggregation host is the dimension line qualify; a null host name
        // fails with a reason.
        if ((null != hostName) && (hostName.compareTo("reaggregationHostDimensionLine") == 0)) //$NON-NLS-1$
        {
            node.throwOnInvalidChildCategories();

            MDXQuery query = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
            if (query == null)
            {
                node.throwInternalError("Internal Error."); //$NON-NLS-1$
            }
            // Slicers on unreferenced hierarchies must be applied first, since they may change the
            // dimension line.
            if (query.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY, false).length > 0)
            {
                sb.append("There are slicers on unreferenced hierarchies that have not been applied."); //$NON-NLS-1$
                return false;
            }
            MDXDimensionLine dimLine = query.getDimensionLine();
            MDXTuple dimLineTuple = null;
            if (dimLine != null)
            {
                if ((dimLine.getNumberChildren() != 1) || !dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE))
                {
                    sb.append("The DimensionLine node does not contain a single MDXTuple child node."); //$NON-NLS-1$
                    return false;
                }
                dimLineTuple = (MDXTuple) dimLine.getChild(0);
            }
            MDXHierInfo slicerInfo = ((AbstractMDXNode) node.getChild(0)).getHierarchyInfo();
            IHierarchy slicerHier = slicerInfo.getProjectedHierarchy(0);
            MDXHierInfo dimLineInfo = null;
            if (null != dimLineTuple)
            {
                dimLineInfo = dimLineTuple.getHierarchyInfo();
                // A hierarchy already on the dimension line cannot also hold the slicer
                // calculation.
                if (dimLineInfo.projectsHierarchy(slicerHier))
                {
                    sb
                            .append("The first child of the target TNodeSlicerOnReferencedHierarchy node projects a hierarchy that is already projected on the dimension line."); //$NON-NLS-1$
                    return false;
                }
            }
            // With no dimension line hierarchy and no unreferenced hierarchy there is no host for
            // the calculated member, so the query is rejected by an exception rather than
            // returning false.
            if (((null == dimLineTuple) || (dimLineInfo.getNumProjectedHierarchies() == 0))
                    && (query.getUnreferencedHierarchy() == null))
            {

                throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_TransformationFailNoUnrefHier,
                        PROP_TRANSFORMATION_NAME, XQEIntegerPool.getInteger(node.getId().intValue()).toString());
            }
        }
        else
        {
            sb.append("The slicer is not set to be applied to dimension line."); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    protected static void emptySetInFilteringExpressionWarning(PlanningEnvironment env, String originalExpression)
    {
        // A null original expression produces no message.
        if (originalExpression != null)
        {
            int severity = 1;
            env.getResponseMessageFolder().appendPlanningResponseMessage(
                    new ResponseMessage(severity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                            XQEMessageKeys.WRN_EmptySetInFilteringExpression, originalExpression));
        }
    }
}
