/*
 * Rewrites an MDXMembers expression over a level so that, instead of listing every member of that
 * level, it starts from the current member of the projected hierarchy and so depends on the level
 * context of an enclosing node. passesNodeCondition finds that context node through
 * MakeNestedGroupedMDXMemberOnHierarchyContextDependent and rejects the node unless the context
 * projects the hierarchy with at least one level that has members. apply then compares the level
 * index of the members expression with the highest and lowest context level indexes, and
 * createContextDependentSet builds the matching expression and puts it in place of the node.
 */
package com.norbevia.xqe.transformation.olap.projection;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXLevel;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXParent;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * apply assumes the checks in passesNodeCondition have held, since it uses the context node, its
 * level info and the projected levels without any null checks.
 */
public final class MakeNestedGroupedMDXMembersOnLevelContextDependent
        extends Transformation
{
    public MakeNestedGroupedMDXMembersOnLevelContextDependent()
    {
        mName = "Make Nested Grouped MDXMembers On Level Expressions" +
                " Context Dependent.";
        mPassNumbers = new int[] {20};
        // Limits the transformation to MDX_MEMBERS nodes, which the casts to MDXMembers in apply
        // and passesNodeCondition rely on.
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_MEMBERS};
    }

    /**
     * Transform a {@code MDXMembers} node from an expression that projects
     * members of a hierarchy from their owning model into one that is dependent
     * on object execution contexts associated with a sequence of level order
     * CogMDXGroup ancestors.
     *
     * @param inNode the {@code MDXMembers} node to be transformed.
     * @param inEnv a {@code PlanningEnvironment} object containing information
     *        about the query.
     */
    @Override
    public void apply(
            final IXQEQueryNode inNode,
            final PlanningEnvironment inEnv)
    {
        final IXQENodeFactory factory = inEnv.getNodeFactory();

        final MDXMembers node = (MDXMembers) inNode;

        final MDXLevelInfo levelSummary =
            node.getLevelInfo();

        // Only the first projected hierarchy of the node's level info is used, and the same
        // hierarchy selects the context levels below.
        final IHierarchy projectedHierarchy =
            levelSummary.getHierarchyInfo().getProjectedHierarchy(0);

        // Index of the level the members expression asks for; it is compared against the context
        // indexes in createContextDependentSet.
        final int setLevelIndex =
            levelSummary.getHighestProjectedLevel(
                projectedHierarchy).getIndex();

        final MDXQuery rootQuery =
            (MDXQuery) inNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        final AbstractMDXNode contextNode =
            MakeNestedGroupedMDXMemberOnHierarchyContextDependent.
                getNodeToCheckContextFrom(
                    (MDXMembers) inNode,
                    rootQuery);

        final MDXLevelInfo contextLevelSummary =
            contextNode.getContextLevelInfo();

        // The highest and lowest projected levels of the context bound the range of levels whose
        // current member can be in play.
        final int contextHighestLevelIndex =
            contextLevelSummary.getHighestProjectedLevel(projectedHierarchy).
                getIndex();
        final int contextLowestLevelIndex =
            contextLevelSummary.getLowestProjectedLevel(projectedHierarchy).
                getIndex();

        createContextDependentSet(
            factory,
            inNode,
            setLevelIndex,
            projectedHierarchy,
            contextHighestLevelIndex,
            contextLowestLevelIndex,
            true);
    }

    /**
     * Picks one of four expressions by comparing indexes; the MDX used implies a larger index is a
     * deeper level. For example, with the set level at 2, a context of 2..2 gives {CurrentMember},
     * 1..2 gives Descendants(CurrentMember, level), 3..4 gives {Ancestor(CurrentMember, level)}
     * and 1..3 gives the union of both directions. Except in the first case, the level is detached
     * from node even when bReplaceNode is false.
     */
    protected IXQEQueryNode createContextDependentSet(
            final IXQENodeFactory factory,
            final IXQEQueryNode node,
            final int setLevelIndex,
            final IHierarchy projectedHierarchy,
            final int contextHighestLevelIndex,
            final int contextLowestLevelIndex,
            final boolean bReplaceNode)
    {
        IXQEQueryNode newNode = null;

        // Only when the context is a single level equal to the set level is the current member
        // itself the whole answer; this test must come before the Descendants branch, which would
        // also match.
        if ((contextHighestLevelIndex == contextLowestLevelIndex) &&
                (contextHighestLevelIndex == setLevelIndex))
        {
            newNode =
                MDXBuilder.buildMDXSetExpr(
                    factory,
                    MDXBuilder.buildMDXCurrentMemberExpr(factory,
                        projectedHierarchy));
        }
        else if (contextLowestLevelIndex <= setLevelIndex)
        {
            newNode =
                MDXBuilder.buildMDXDescendantsExpr(
                    factory,
                    MDXBuilder.buildMDXCurrentMemberExpr(factory,
                        projectedHierarchy),
                    (AbstractMDXLevel) node.detachChild(0),
                    0);
        }
        else if (contextHighestLevelIndex >= setLevelIndex)
        {
            newNode =
                MDXBuilder.buildMDXSetExpr(
                    factory,
                    MDXBuilder.buildMDXAncestorExpr(
                        factory,
                        MDXBuilder.buildMDXCurrentMemberExpr(factory,
                            projectedHierarchy),
                        (AbstractMDXLevel) node.detachChild(0)));
        }
        else
        {
            final AbstractMDXLevel mdxLevel =
                (AbstractMDXLevel) node.detachChild(0);

            final MDXDescendants leavesExpr =
                MDXBuilder.buildMDXDescendantsExpr(
                    factory,
                    MDXBuilder.buildMDXCurrentMemberExpr(factory,
                        projectedHierarchy),
                    mdxLevel,
                    0);

            // The marker property is set on each branch as well as on the union built below.
            leavesExpr.setPropertyValue(
                "RemoveInvalidTuplesFromNestedSetExpression", "applied");

            final MDXParent parentExpr =
                MDXBuilder.buildMDXParentExpr(
                    factory,
                    MDXBuilder.buildMDXCurrentMemberExpr(factory,
                        projectedHierarchy));

            final MDXSet ancestorsExpr =
                MDXBuilder.buildMDXSetExpr(
                    factory,
                    MDXBuilder.buildMDXAncestorExpr(
                        factory,
                        parentExpr,
                        (AbstractMDXLevel) factory.deepCopyNode(mdxLevel)));

            ancestorsExpr.setPropertyValue(
                "RemoveInvalidTuplesFromNestedSetExpression", "applied");

            final AbstractMDXNode[] children = {ancestorsExpr, leavesExpr};

            newNode =
                MDXBuilder.buildMDXSetExpr(
                    factory,
                    children);
        }

        // Every outcome, including the single current member set, carries this property.
        newNode.setPropertyValue(
            "RemoveInvalidTuplesFromNestedSetExpression", "applied");

        // apply always passes true; with false the caller gets the new expression and must place
        // it itself.
        if (bReplaceNode)
        {
            node.getParent().exchangeChildNode(node, newNode, false);
        }

        return newNode;
    }

    /**
     * Determine if the {@code MDXMembers} node is applied to a level within
     * a grouped expression and as such is a candidate to be rewritten.
     * @param  inNode the {@code MDXMembers} node to be evaluated.
     * @param  inEnv a {@code PlanningEnvironment} object containing information
     *               about the query being prepared
     * @return a boolean value that specifies whether or not the
     *         {@code MDXMembers} node is eligible to be rewritten.
     */
    @Override
    public boolean passesNodeCondition(
            final IXQEQueryNode inNode,
            final PlanningEnvironment inEnv)
    {
        final XQETrace trace = inEnv.getTrace();
        MDXMembers node = (MDXMembers) inNode;

        // Checks run from the cheapest, on the node itself, to the context lookup; each rejection
        // except the missing context node is traced.
        if (node.isFlaggedContextIndependent())
        {
            traceNodeCondition(
                false,
                "The MDXMembers node is flagged as context " +
                "independent.",
                trace);

            return false;
        }

        if (node.validateChildCategories() == false)
        {
            traceNodeCondition(
                false,
                "The operands of the MDXMembers node are invalid.",
                trace);

            return false;
        }

        // apply casts child 0 to AbstractMDXLevel when it detaches it, so only members of a level
        // qualify.
        if (!node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL))
        {
            traceNodeCondition(
                false,
                "The MDXMembers expression is not applied to a level.",
                trace);

            return false;
        }

        // A node with any COGMDX_NEST ancestor is not rewritten by this transformation.
        IXQEQueryNode parent =
            node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST);
        if (parent != null)
        {
            traceNodeCondition(
                false,
                "The MDXMembers expression is not part of a grouped " +
                "expression.",
                trace);

            return false;
        }

        MDXQuery rootQuery =
            (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        if (rootQuery == null)
        {
            traceQueryCondition(
                false,
                "The target MDXMembers node is not a descendant of an " +
                "MDXQuery node.",
                trace);

            return false;
        }

        // The same helper is called in apply, so the context node found here is the one apply
        // reads its levels from.
        IXQEQueryNode contextNode =
            MakeNestedGroupedMDXMemberOnHierarchyContextDependent.
                getNodeToCheckContextFrom(
                    (MDXMembers) inNode,
                    rootQuery);

        // No context node means there is no context to depend on; this rejection is not traced.
        if (contextNode == null)
        {
            return false;
        }

        IHierarchy hierarchy =
            MakeNestedGroupedMDXMemberOnHierarchyContextDependent.
                getHierarchyForReportSummary(contextNode, (AbstractMDXNode)node);

        MDXHierInfo hierInfo = ((AbstractMDXNode) contextNode).
            getContextHierarchyInfo();

        if (!hierInfo.projectsHierarchy(hierarchy))
        {
            traceNodeCondition(
                false,
                " that includes the hierarchy projected by the " +
                "MDXMembers expression.",
                trace);

            return false;
        }

        MDXLevelInfo contextLevelSummary =
            ((AbstractMDXNode) contextNode).getContextLevelInfo();

        // Levels that have no members are dropped for this hierarchy before testing whether any
        // projected level is left.
        contextLevelSummary.removeNoMemberLevels(hierarchy);

        if (contextLevelSummary.getHighestProjectedLevel(hierarchy) == null)
        {
            traceNodeCondition(false, ".", trace);
            return false;
        }

        traceNodeCondition(
            true,
            "The target MDXMembers expression is a descendant of a " +
            "CogMDXGroup node for which the context information includes the " +
            "hierarchy projected by the MDXMembers expression.",
            trace);
        return true;
    }

    private static final String NO_CONTEXTINFO_FAILURE1 = "";
}
