/*
 * Rewrites a link-member expression whose second argument is a level so that the argument becomes
 * that level's hierarchy. passesNodeCondition validates the child categories and admits the node
 * only when child 1 is in the level category; apply then builds a base hierarchy expression from
 * the level's metadata hierarchy through MDXBuilder and exchanges it for the level node.
 */
package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXLevel;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * Replace a link member level by a link member hierarchy
 *
 */
public final class ConvertLinkMemberLevelToHierarchy
    extends YukonTransformation
{
    /**
     * Registers the rule for pass 46 on node type 1157, the link member node whose second
     * child apply() treats as an AbstractMDXLevel.
     */
    public ConvertLinkMemberLevelToHierarchy()
    {
        mName = "Convert Link Member Level to Hierarchy.";
        mPassNumbers = new int[] {46
        };

        mTypes = new int[] {OLAPNodeTypeEnum.MDX_LINKMEMBER
        };
    }

    @Override
    public void apply(
        IXQEQueryNode inNode,
        PlanningEnvironment queryEnvironment)
    {
        IXQENodeFactory nodeFactory = queryEnvironment.getNodeFactory();

        // The cast relies on passesNodeCondition having confirmed that child 1 is a level.
        AbstractMDXLevel mdxLevel = (AbstractMDXLevel)inNode.getChild(1);

        // The hierarchy is taken from the level's metadata, so the new node names the hierarchy
        // the level belongs to and takes the level's place as child 1.
        BaseHierarchy hierarchy = MDXBuilder.buildMDXBaseHierarchyExpr(nodeFactory, mdxLevel.getLevel().getHierarchy());
        mdxLevel.exchange(hierarchy, false);
    }

    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode inNode,
        PlanningEnvironment queryEnvironment)
    {
        XQETrace queryPass = queryEnvironment.getTrace();
        inNode.throwOnInvalidChildCategories();

        // Only the second child decides; anything outside the level category leaves the node
        // unchanged.
        if (inNode.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL))
        {
            traceNodeCondition(true,
                               "The second child of the MDXLinkMember node is an AbstractMDXLevel node.",
                               queryPass);
            return true;
        }

        traceNodeCondition(false,
                           "The second child of the MDXLinkMember node is not an AbstractMDXLevel node.",
                           queryPass);
        return false;
    }
}
