package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Remove Ancestor level MDX function when it is on the same Level as the current Level.
 */
public final class RemoveRedundantAncestor extends Transformation
{
    /**
     * Construct a new instance of this transformation.
     * 
     */
    public RemoveRedundantAncestor()
    {
        super();
        
        mPassNumbers = new int[]
        { 41 };
        mName = "Remove redundant ancestor function";
        mTypes = new int[]
        { OLAPNodeTypeEnum.MDX_ANCESTOR, 
          OLAPNodeTypeEnum.MDX_ANCESTORS, 
        };
    }

    /**
     * Remove the ancestor function from the plan.
     * 
     * @param node
     *            the mdx function node to be removed
     * @param environment
     *            Planning environment that the query is being planned in.
     * 
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Child 1 is dropped, leaving child 0 as what replaces the function.
        node.detachChild(1);

        // Type 1044 yields a set, so its remaining child is wrapped in a new set node to keep a
        // set in place; the other type is replaced by its child directly.
        if (node.getType() == OLAPNodeTypeEnum.MDX_ANCESTORS)
        {
            IXQENodeFactory factory = environment.getNodeFactory();
            IXQEQueryNode mdxSet = factory.createNode(OLAPNodeTypeEnum.MDX_SET);
            node.exchange(mdxSet, true);
        }
        else
        {
            node.extract();
        }
    }

    /**
     * Checks whether the ancestor function is on the same single level as its context, applied to a member.
     * 
     * @param node
     *            A query node.
     * @param environment
     *            Planning environment that the query is being planned in.
     * @return True if the ancestor function can be removed.
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        AbstractMDXNode ancestor = (AbstractMDXNode)node;

        MDXLevelInfo contextLevelInfo = ancestor.getContextLevelInfo();
        MDXLevelInfo levelInfo = ancestor.getLevelInfo();

        // Levels are compared only within the first projected hierarchy of the function's own
        // level info.
        IHierarchy hierarchy = levelInfo.getHierarchyInfo().getProjectedHierarchy(0);
        // Both sides must project exactly one level, otherwise there is no single level to
        // compare.
        if (contextLevelInfo.getNumProjectedLevels(hierarchy) != 1 || levelInfo.getNumProjectedLevels(hierarchy) != 1)
        {
        	traceNodeCondition(false, "The context level information contains more than one level", trace);
            return false;
        }
        
        if (!contextLevelInfo.getProjectedLevel(hierarchy, 0).equals(levelInfo.getProjectedLevel(hierarchy, 0)) ||
             !ancestor.getChild(0).isOfCategory(OLAPNodeTypeEnum.MDX_CURRENTMEMBER))
        {
        	traceNodeCondition(false, "The ancestor function cannot be removed.", trace);
        	return false;
        }
        else
        {
        	traceNodeCondition(true, "The ancestor function can be removed.", trace);
        	return true;
        }
    }
}
