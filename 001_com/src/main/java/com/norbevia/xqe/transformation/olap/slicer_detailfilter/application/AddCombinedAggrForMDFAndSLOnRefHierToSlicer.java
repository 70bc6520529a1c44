package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDimensionLine;
import com.norbevia.xqe.ast.olap.MDXIntersect;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSummaryFunction;
import com.norbevia.xqe.ast.olap.MDXSummaryFunctionTypeEnum;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeApplyMDFOnSingleHierarchyToSet;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

import java.util.List;

/**
 * Transformation, pass 18, on TNodeMDFOnSingleRefHierarchy nodes whose
 * reaggregation host is the dimension line. The member detail filter
 * expression is combined with the slicer member on the same hierarchy of the
 * dimension line tuple through an intersection that is aggregated, either by
 * extending the existing calculated member of the slicer, or by adding a new
 * aggregate calculated member to the tuple.
 */
public final class AddCombinedAggrForMDFAndSLOnRefHierToSlicer extends Transformation
{

    public AddCombinedAggrForMDFAndSLOnRefHierToSlicer()
    {
        // Initialize the type and the pass
        mName = "Add Aggregation for V5 Slicer On Not Projected Hierarchy To MDX Slicer."; //$NON-NLS-1$
        mPassNumbers = new int[] { 18 };
        mTypes = new int[] { OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        // Get the query node and the filter expression of the MDF
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // The second child of the detail filter's first child is taken as the filtering set;
        // passesNodeCondition has already validated the child categories this cast relies on.
        AbstractMDXSet expression = (AbstractMDXSet) node.getChild(0).getChild(1);
        MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
        // passesNodeCondition guarantees the dimension line holds exactly one tuple child, so
        // child 0 is that tuple.
        MDXTuple dimLineTuple = (MDXTuple) dimLine.getChild(0);
        // Get the hierarchy projected by the filter expression
        MDXHierInfo targetHierInfo = expression.getHierarchyInfo();
        // Only the first projected hierarchy of the filter expression is matched against the
        // slicer members.
        IHierarchy hierarchy = targetHierInfo.getProjectedHierarchy(0);
        // Find the slicer for this hierarchy
        for (IXQEQueryNode tupleMember : dimLineTuple.getChildren())
        {
            AbstractMDXMember currMember = (AbstractMDXMember) tupleMember;
            // Skip tuple members on other hierarchies
            if (!currMember.getHierarchy().equals(hierarchy))
            {
                continue;
            }

            // Type 1013 marks a calculated member reference, whose definition already aggregates a
            // set that can be narrowed in place.
            if (currMember.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
            {
                // The slicer is already a calculated member, intersect its
                // aggregated set with the filter expression
                MDXCalculatedMemberDefinition definition = ((MDXCalculatedMemberReference) currMember)
                    .getDefinition();
                AbstractMDXSet aggrSet = (AbstractMDXSet) definition.getChild(0).getChild(0);
                ILevel aggrSetLevel = aggrSet.getLevelInfo().getLowestProjectedLevel(hierarchy);
                ILevel expreLevel = expression.getLevelInfo().getLowestProjectedLevel(hierarchy);
                AbstractMDXSet newAggrSet = null;
                AbstractMDXSet newExpression = null;
                // When the two sides sit at different levels, the higher one (lower index) is
                // expanded to the leaf members at the deeper level, so the intersection compares
                // members of one level.
                if (aggrSetLevel.getIndex() != expreLevel.getIndex())
                {
                    if (aggrSetLevel.getIndex() < expreLevel.getIndex())
                    {
                        // The aggregated set is expanded to the deeper level of the expression;
                        // the expression itself is moved into the intersection.
                        newAggrSet = MDXBuilder.generateLeafMembersToLevel(factory, mdxQuery, aggrSet, expreLevel);
                        newExpression = (AbstractMDXSet) expression.detach();
                    }
                    else
                    {
                        newExpression = MDXBuilder.generateLeafMembersToLevel(factory, mdxQuery, expression, aggrSetLevel);
                        newAggrSet = (AbstractMDXSet) aggrSet.detach();
                    }
                }
                else
                {
                    // Both sides are at the same level, so they are moved into the intersection
                    // unchanged.
                    newAggrSet = (AbstractMDXSet) aggrSet.detach();
                    newExpression = (AbstractMDXSet) expression.detach();
                }
                MDXIntersect intersect = (MDXIntersect) factory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
                intersect.addChild(newAggrSet);
                intersect.addChild(newExpression);
                // This property marks the intersection as the combined detail filter and slicer
                // aggregation set.
                intersect.setPropertyValue("DFSLAggrSet", Boolean.TRUE); //$NON-NLS-1$
                // Inserting at index 0 puts the intersection ahead of the remaining children of
                // the aggregate in the calculated member.
                definition.getChild(0).addChild(intersect, 0);
            }
            else
            {
                // Wrap the existing slicer member in a set; it leaves the dimension line tuple,
                // where the new calculated member takes its place.
                AbstractMDXSet set = (AbstractMDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
                set.addChild(currMember.detach());

                ILevel setLevel = set.getLevelInfo().getLowestProjectedLevel(hierarchy);
                ILevel expreLevel = expression.getLevelInfo().getLowestProjectedLevel(hierarchy);
                AbstractMDXSet newSet = null;
                AbstractMDXSet newExpression = null;
                // When the two sides sit at different levels, the higher one is expanded to the
                // leaf members at the deeper level.
                if (setLevel.getIndex() != expreLevel.getIndex())
                {
                    if (setLevel.getIndex() < expreLevel.getIndex())
                    {
                        newSet = MDXBuilder.generateLeafMembersToLevel(factory, mdxQuery, set, expreLevel);
                        newExpression = (AbstractMDXSet) expression.detach();
                    }
                    else
                    {
                        newExpression = MDXBuilder.generateLeafMembersToLevel(factory, mdxQuery, (AbstractMDXSet) expression.detach(), setLevel);
                        expression.detach();
                        newSet = set;
                    }
                }
                else
                {
                    newSet = set;
                    newExpression = (AbstractMDXSet) expression.detach();
                }
                MDXIntersect intersect = (MDXIntersect) factory.createNode(OLAPNodeTypeEnum.MDX_INTERSECT);
                intersect.addChild(newSet);
                intersect.addChild(newExpression);
                intersect.setPropertyValue("DFSLAggrSet", Boolean.TRUE); //$NON-NLS-1$
                // Aggregate the intersection in a new calculated member and
                // add it to the dimension line tuple
                MDXSummaryFunction aggrExpr = (MDXSummaryFunction) factory.createNode(OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION);
                aggrExpr.setSummaryType(MDXSummaryFunctionTypeEnum.AGGREGATE);
                aggrExpr.addChild(intersect);
                // The new aggregate member is given the cube calculation solve order, and "_SL" is
                // passed as its name element.
                IXQEQueryNode cm = MDXBuilder.buildMDXCalculatedMemberReference(factory, mdxQuery, hierarchy, "_SL", //$NON-NLS-1$
                    aggrExpr, SolveOrderUtil.getCubeCalcSolveOrder());
                dimLineTuple.addChild(cm);
            }
            // At most one slicer member per hierarchy is combined, so the loop stops after the
            // first match.
            break;
        }
        // Remove the transformation node
        node.detach();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Get the trace
        XQETrace trace = environment.getTrace();
        // Only applies when the reaggregation host is the dimension line
        String reaggregationHostName = DFSLAggrUtil.getReaggregationHostName((TNodeAbstractMDXNode) node);
        // Any host name other than this exact string, including null, leaves the node to other
        // transformations.
        if (null == reaggregationHostName || reaggregationHostName.compareTo("reaggregationHostDimensionLine") != 0) //$NON-NLS-1$
        {
            traceNodeCondition(false, "The TNodeMDFOnSingleRefHierarchy is not set to be applied to dimension line.", trace); //$NON-NLS-1$
            return false;
        }
        // Check the category on the child nodes
        if (false == node.validateChildCategories())
        {
            traceNodeCondition(false, "The TNodeMDFOnSingleRefHierarchy node has invalid child nodes.", trace); //$NON-NLS-1$
            return false;
        }
        // Get the query node
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (null == mdxQuery)
        {
            node.throwInternalError("Internal Error."); //$NON-NLS-1$
        }
        IXQENodeFactory factory = environment.getNodeFactory();
        // A TNodeApplyMDFOnSingleHierarchyToSet whose next detail filter is
        // this node must be applied first
        IXQEQueryNode[] tNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET, false);
        // A TNodeApplyMDFOnSingleHierarchyToSet whose pending filter list begins with this node
        // must consume it first, otherwise the same filter would be applied by both
        // transformations.
        if (tNodes.length > 0)
        {
            for (IXQEQueryNode tNode : tNodes)
            {
                List<Integer> detailFilterIds = ((TNodeApplyMDFOnSingleHierarchyToSet) tNode).getDetailFilterIds();
                if (true == detailFilterIds.isEmpty())
                {
                    continue;
                }
                // Get the first applicable detail filter for the TNode
                IXQEQueryNode tNodeMemberDetailFilter = factory.getNodeIndex().getNodeByID(detailFilterIds.get(0));
                // A reference comparison is used, so only this exact node instance blocks, not an
                // equal copy.
                if (tNodeMemberDetailFilter.getType() == OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_REF_HIERARCHY && tNodeMemberDetailFilter == node)
                {
                    traceNodeCondition(false, "At least one TNodeApplyMDFOnSingleHierarchyToSet requires to be applied first.", trace); //$NON-NLS-1$
                    return false;
                }
            }
        }
        // Check if this TNode node property is set to
        // DistributeMDFToUnprojectedReferences
        if (node.getPropertyValue("DistributeMDFToUnprojectedReferences") != Boolean.TRUE) //$NON-NLS-1$
        {
            traceNodeCondition(false, "The TNodeMDFOnSingleRefHierarchy has not been distributed yet.", trace); //$NON-NLS-1$
            return false;
        }
        // The MDXDimensionLine node must have been created
        MDXDimensionLine dimLine = mdxQuery.getDimensionLine();
        if (dimLine == null)
        {
            traceNodeCondition(false, "The MDXDimensionLine has not been created yet.", trace); //$NON-NLS-1$
            return false;
        }
        // The dimension line must contain a single tuple child
        if (1 != dimLine.getNumberChildren() || false == dimLine.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE))
        {
            traceNodeCondition(false, "The MDXDimensionLine node does not contain a single MDXTuple child node.", trace); //$NON-NLS-1$
            return false;
        }
        // Get the tuple child of the MD line
        MDXTuple dimLineTuple = (MDXTuple) dimLine.getChild(0);
        // Get the filter expression of the detail filter
        AbstractMDXNode expression = (AbstractMDXNode) node.getChild(0).getChild(1);
        // Get the hier info of the expression and the dimension line
        MDXHierInfo slicerHierInfo = dimLineTuple.getHierarchyInfo();
        MDXHierInfo targetHierInfo = expression.getHierarchyInfo();
        // Make sure that the filter expression and the dimension line tuple
        // project at least one common hierarchy
        if (false == targetHierInfo.projectedHierarchiesOverlap(slicerHierInfo))
        {
            traceNodeCondition(false, "The the target node does not apply to any" //$NON-NLS-1$
                + "hierarchy that is already projected on the dimension line.", //$NON-NLS-1$
                trace);
            return false;
        }
        traceNodeCondition(true, "The first child of the target TNodeAbstractSlicer node projects" //$NON-NLS-1$
            + "a hierarchy that is not already projected on the dimension line.", //$NON-NLS-1$
            trace);
        return true;
    }

}
