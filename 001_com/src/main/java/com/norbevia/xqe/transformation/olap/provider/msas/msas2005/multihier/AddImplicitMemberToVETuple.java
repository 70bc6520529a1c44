package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSetOperator;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeYukonImplicitMembers;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;

import java.util.List;

/**
 * This transformation analyzes the implicit members of the TNodeYukonImplicitMembers node to determine if any of them
 * are missing from the MDXTuple and inserts those missing nodes into the MDXTuple.
 */
public final class AddImplicitMemberToVETuple
    extends YukonTransformation
{

    /**
     * Registers the rule for pass 44 on node type 1069, which apply() casts to MDXTuple.
     */
    public AddImplicitMemberToVETuple()
    {
        mName = "Add Multiple Hierarchy Implicit Member To Context.";
        mPassNumbers = new int[] {44
        };

        mTypes = new int[] {OLAPNodeTypeEnum.MDX_TUPLE
        };
    }

    /**
     * Adds a deep copy of each implicit member whose hierarchy the tuple lacks. Even if nothing is
     * added, the tuple is always marked as applied, so passesNodeCondition rejects it on later
     * passes.
     */
    @Override
    public void apply(
        IXQEQueryNode inNode,
        PlanningEnvironment queryEnvironment)
    {
        IXQENodeFactory nodeFactory = queryEnvironment.getNodeFactory();
        MDXTuple mdxTupleNode = (MDXTuple)inNode;
        // passesNodeCondition has already checked that the query has an implicit-members child, so
        // the cast result here is not expected to be null.
        MDXQuery mdxQueryNode = (MDXQuery)mdxTupleNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        TNodeYukonImplicitMembers tnodeYukonImplicitMembers =
            (TNodeYukonImplicitMembers)mdxQueryNode.getFirstChildByType(OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS);

        /*
         * Only add implicit members to the value expression side of the query and only if the value expression does
         * not use a slicer axis.
         */
        IXQEQueryNode mdxDimLine = mdxTupleNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_DIMENSIONLINE);
        // A tuple that sits under the dimension line (the slicer) or is not a value-expression
        // operand is only marked, never changed.
        if (mdxDimLine == null && mdxTupleNode.isValueExpressionOperand())
        {
            int[] excludedTypes = new int[] {OLAPNodeTypeEnum.MDX_FILTER,
                                             OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION,
                                             OLAPNodeTypeEnum.MDX_ORDER,
                                             OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION};

            // This flag stays false when the slicer is empty. In that case MDF members are not
            // skipped for being on the slicer, and the later checks decide alone.
            boolean shouldInsertMissingMembersForContext = false;

            /*
             * If there are no members on the slicer, implicit members should always be added during transformation
             * phase, so clients understand the context of calculated members.
             */
            if (mdxQueryNode.getDimensionLine() != null)
            {
                MDXEdge mdxEdge = (MDXEdge)mdxTupleNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                if (mdxEdge != null)
                {
                    /*
                     * If the Tuple is inside a projected set operation, the implicit members need to be inserted
                     */
                    AbstractMDXSetOperator mdxSetOperator =
                        (AbstractMDXSetOperator)mdxTupleNode.getAncestorOfTypes(excludedTypes);
                    if (mdxSetOperator != null)
                    {
                        // Context is needed only when the tuple is inside the set operator's
                        // second child and the edge projects that operator.
                        shouldInsertMissingMembersForContext =
                            mdxTupleNode.isAncestor(mdxSetOperator.getChild(1)) &&
                                mdxEdge.isProjectedDescendant(mdxSetOperator);

                        if (!shouldInsertMissingMembersForContext)
                        {
                            /*
                             * Is the context of the calculation maintained in a nested set operator?
                             */
                            if (mdxSetOperator.getType() == OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION &&
                                    mdxTupleNode.isAncestor(mdxSetOperator.getChild(2)))
                            {
                                shouldInsertMissingMembersForContext = mdxEdge.isProjectedDescendant(mdxSetOperator);
                            }
                        }
                    }
                }

                /*
                 * The value expression could be contained in a calculated measure definition. The children of the
                 * calculated measure definition are always projected.
                 */
                MDXCalculatedMemberDefinition mdxCMDef =
                    (MDXCalculatedMemberDefinition)mdxTupleNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
                // Any one reference that needs context is enough, so each branch sets the flag and
                // exits the loop.
                if (!shouldInsertMissingMembersForContext && mdxCMDef != null)
                {
                    List<MDXCalculatedMemberReference> calcMemberRefs = mdxCMDef.getCalcMemberRefs();
                    // An empty reference list leaves the flag false.
                    for (MDXCalculatedMemberReference calcMemberRef : calcMemberRefs)
                    {
                        mdxEdge =
                            (MDXEdge)calcMemberRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

                        if (mdxEdge != null && mdxEdge.isProjectedDescendant(calcMemberRef))
                        {
                            shouldInsertMissingMembersForContext = true;
                            break;
                        }
                        else if (!shouldInsertMissingMembersForContext &&
                            calcMemberRef.getParent() != null &&
                            calcMemberRef.getParent().getType() == OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS)
                        {
                            // Context members are added during the translation
                            shouldInsertMissingMembersForContext = true;
                            break;
                        }
                        else if (!shouldInsertMissingMembersForContext &&
                                    CalcMemberReferencePrefixes.isMDF(calcMemberRef))
                        {
                            // MDF are meant to run in the context of the coordinate,
                            // so we always need to make sure context is correctly set
                            // for them to run.
                            //
                            shouldInsertMissingMembersForContext = true;
                            break;
                        }
                        else if (!shouldInsertMissingMembersForContext &&
                                 AddImplicitMemberToSummarySet.hasAncestorReportSummary(calcMemberRef))
                        {
                            /* There's a Report Summary function in the scope of the calculated member's
                             * definition. If the context is not complete, the calculated member's value will be
                             * rolled-up on the existing coordinates, even if the line/column expression
                             * just projected members of Summary().
                             */
                            shouldInsertMissingMembersForContext = true;
                            break;
                        }
                    }
                }
            }

            for (int i = 0; i < tnodeYukonImplicitMembers.getNumberChildren(); i++)
            {
                AbstractMDXMember mdxImplMemberNode = (AbstractMDXMember)tnodeYukonImplicitMembers.getChild(i);

                // Members of type 1013 that already appear inside the tuple are skipped. Members
                // of every other type are always checked further.
                if ((mdxImplMemberNode.getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) ||
                    (!mdxImplMemberNode.isDescendantNode(mdxTupleNode, true, true, true, false, true)))
                {
                    boolean hierarchyOnSlicer = false;
                    // The slicer check is only reached when the flag is true, and the flag can
                    // only be true when a dimension line exists, so getDimensionLine() is not null
                    // here.
                    if (mdxImplMemberNode.getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER && (shouldInsertMissingMembersForContext))
                    {
                        /*
                         * When the context has to be inserted, MDFs whose hierarchy is projected on the slicer
                         * are not added to the tuple.
                         */
                        hierarchyOnSlicer =
                            mdxQueryNode.getDimensionLine().getHierarchyInfo().projectsHierarchy(mdxImplMemberNode.getHierarchy());
                        if (hierarchyOnSlicer)
                        {
                            continue;
                        }
                    }

                    /*
                     * Check to make sure that mdxImplMemberNode is not already projected by the expression.
                     */
                    if (insertMDF(mdxQueryNode, mdxImplMemberNode))
                    {
                        MDXHierInfo mdxTupleMdxHierInfo = mdxTupleNode.getHierarchyInfo();
                        // A member is added only if its own hierarchy is absent and either a
                        // sibling hierarchy of the same dimension is present or the slicer holds a
                        // calculated member. A member of a dimension the tuple does not touch is
                        // otherwise left out.
                        if ((!mdxTupleMdxHierInfo.projectsHierarchy(mdxImplMemberNode.getHierarchy())) &&
                            (mdxTupleMdxHierInfo.projectsSameDimensionDiffHierarchy(mdxImplMemberNode.getHierarchy()) ||
                                    (tnodeYukonImplicitMembers.getContainsSlicerCalcMember())))
                        {
                            // A deep copy is added so the shared implicit-members node keeps its
                            // own children.
                            mdxTupleNode.addChild(nodeFactory.deepCopyNode(mdxImplMemberNode));
                        }
                    }
                }
            }
        }

        mdxTupleNode.setYukonHierarchyRelationshipsApplied();
    }

    /**
     * Returns false only when autoexists-with-slicer is on, a slicer exists, the member is an MDF,
     * and another hierarchy of the same dimension is on the slicer. Every other case inserts the
     * member.
     */
    public static boolean insertMDF(
        MDXQuery mdxQueryNode,
        AbstractMDXMember mdxImplMemberNode)
    {
        boolean allowAutoExistsWithSlicer = XQEConfigurationManager.getInstance()
                .getConfiguration(ServiceEnumeration.XQE).getBooleanProperty(
                        "queryPlanning.AllowAutoexistsWithSlicer[@enabled]",
                        false);

        // Without autoexists on the slicer, the member is always inserted
        if (!allowAutoExistsWithSlicer)
        {
            return true;
        }

        if (mdxQueryNode.getDimensionLine() == null)
        {
            /*
             * Slicer is empty, we need to promote all MDF used in the expression side to ensure the query is correctly
             * computed.
             */
            return true;
        }
        else if (CalcMemberReferencePrefixes.isMDF(mdxImplMemberNode))
        {
            /*
             * Don't insert the MDF when another hierarchy of its dimension is projected on the dimension line.
             */
            boolean dimLineContainsMemberDimension = false;
            List<IHierarchy> listOfDimLineHierInfo =
                mdxQueryNode.getDimensionLine().getHierarchyInfo().getProjectedHierarchies();

            for (IHierarchy hierarchy : listOfDimLineHierInfo)
            {
                // Only a different hierarchy of the same dimension blocks the insert. The member's
                // own hierarchy on the slicer does not.
                if (!(mdxImplMemberNode.getHierarchy().equals(hierarchy)) &&
                    mdxImplMemberNode.getHierarchy().getDimension().equals(hierarchy.getDimension()))
                {
                    dimLineContainsMemberDimension = true;
                    break;
                }
            }
            return !dimLineContainsMemberDimension;
        }
        else
        {
            return true;
        }
    }

    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode inNode,
        PlanningEnvironment queryEnvironment)
    {
        XQETrace queryPass = queryEnvironment.getTrace();
        MDXTuple mdxTupleNode = (MDXTuple)inNode;
        // This guard runs first so that a tuple already handled by apply() is never processed
        // twice.
        if (mdxTupleNode.getYukonHierarchyRelationshipsApplied())
        {
            traceNodeCondition(false,
                               "The MDXTuple has already been updated for hierarchy relationships.",
                               queryPass);
            return false;
        }

        IXQEQueryNode mdxQueryNode = mdxTupleNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQEQueryNode tnodeYukonImplicitMembers =
            mdxQueryNode.getFirstChildByType(OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS);

        if (tnodeYukonImplicitMembers == null)
        {
            traceNodeCondition(false,
                               "The MDXQuery node does not have TNodeYukonImplicitMembers node.",
                               queryPass);
            return false;
        }

        // With autoexists on the slicer, wait until the unnecessary MDFs have been removed
        boolean allowAutoExistsWithSlicer = XQEConfigurationManager.getInstance()
                .getConfiguration(ServiceEnumeration.XQE).getBooleanProperty(
                        "queryPlanning.AllowAutoexistsWithSlicer[@enabled]",
                        false);

        if (allowAutoExistsWithSlicer)
        {
            // The "!= Boolean.TRUE" test compares references, so the property must hold the
            // Boolean.TRUE constant itself. A missing or null value also means "not yet applied",
            // so the rule keeps waiting.
            if (((MDXQuery)mdxQueryNode).getDimensionLine() != null &&
                    tnodeYukonImplicitMembers.getPropertyValue(
                    "RemoveUnnecessaryMDFForAllowAutoexistsWithSlicerApplied")
                        != Boolean.TRUE)
            {
                traceNodeCondition(false,
                        "Wait for this other transformation to be applied.", queryPass);
                return false;
            }
            else
            {
                traceNodeCondition(true,
                        "The MDXTuple expression needs hierarchy relationship compensation.", queryPass);
                return true;
            }
        }
        else
        {
            traceNodeCondition(true,
                               "The MDXTuple expression needs hierarchy relationship compensation.",
                               queryPass);
            return true;
        }
    }
}
