package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;

/**
 * Numeric value expression node whose first child must be a set and whose optional second child
 * must itself be of this node's own category, so these nodes can nest.
 */
public class TNodeDFSLAggr
    extends TNodeAbstractMDXNumericValueExpression
{

    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_DFSL_AGGR;
    }
    
    @Override
    public boolean isOfCategory(int i_type)
    {
        if (i_type == OLAPNodeTypeEnum.TNODE_DFSL_AGGR) 
        {
            return true;
        }
        return super.isOfCategory(i_type);
    }

    // XQE node interface methods

    /**
     * @return the minimum number of children allowed by this category of
     *         nodes.
     */
    @Override  
    public int getMinimumNumberChildren()
    {
        return 1;
    }

    /**
     * Returns the required node categories for the child at the
     * specified index.
     * 
     * @param i_index  the index in the parent of the child that
     *                 will be added.  The valid values for this 
     *                 parameter are from zero up to the value
     *                 returned from getMaximumNumberChildren().
     *                 
     * @throws IndexOutOfBoundsException if i_index is negative.
     * 
     * @return an array of XQEQueryNode categories that the node at the
     *         index is allowed to be.  Each child node added to a
     *         parent node at that index must be one of these categories.
     *         Note:  at least one node must be added to this category of
     *         node.  No categories can also be returned if added nodes
     *         have no supported categories from this.
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int i_index)
    {
        // Child 0 is a set (category 1021) and child 1 is a node of this type (1131); any higher
        // index returns no categories, so no child is accepted there.
        if (i_index == 0)
        {
            return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        }
        else if (i_index == 1)
        {
            return new int[]{OLAPNodeTypeEnum.TNODE_DFSL_AGGR};
        }
        return new int[]{};
    }


    /**
     * Returns the context hierarchy info that the specified child needs.
     * 
     * @param i_child  the child that will require the context hierarchy
     *                 info as returned by this parent node.
     *                 
     * @param i_contextBoundaryNode  the node at which the query has to be in
     *                               context to be able to know its context info.
     *                               Context info should be computed if this
     *                               boundary node is reached.
     *                               If null is passed in, the context info
     *                               returned by this parent node should go up
     *                               as high in the query tree as possible.
     *                               If the boundary node is a child of this
     *                               parent node, then return null as context
     *                               info.
     * 
     * @return the context hierarchy info that the specified child needs
     *         as determined by the semantics of this parent node.
     */
    @Override
    protected MDXHierInfo getContextHierarchyInfoForChild(AbstractMDXNode i_child,
                                              AbstractMDXNode i_contextBoundaryNode)
    {
        // The context walk is only meaningful on a well-formed node asked about one of its own
        // children; anything else fails the plan.
        if (!validateChildCategories() || !isParentOf(i_child))
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }

        // A parent, when present, must be of category 1001; any other parent means this node sits
        // somewhere it cannot compute context for.
        if ((getParent() != null) &&
            (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)))
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }

        // Without a parent the walk cannot go higher, so a boundary node other than this one can
        // never be reached and the plan fails.
        if ((getParent() == null) && (i_contextBoundaryNode != null))
        {
            if (this != i_contextBoundaryNode)
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
        }

        // default context info is the parent context info.

        MDXHierInfo parentContextInfo = null;

        // Context is inherited from the parent unless this node is the boundary, in which case the
        // walk stops here with empty context.
        if ((getParent() != null) &&
            (this != i_contextBoundaryNode))
        {
            parentContextInfo = ((AbstractMDXNode)getParent()).getContextHierarchyInfoForChild(this,
                                                                i_contextBoundaryNode);
        }
        else
        {   
            // null parent or this is boundary node.

            parentContextInfo = new MDXHierInfo();
        }

        // Only child 1 sees the hierarchies projected by the set in child 0 as extra context;
        // child 0 gets the inherited context unchanged.
        if (getPositionOfChild(i_child) == 1)
        {

            MDXHierInfo op1ExprInfo = ((AbstractMDXSet)getChild(0)).getHierarchyInfo();

            for (int i = 0; i < op1ExprInfo.getNumProjectedHierarchies(); ++i)
            {
                IHierarchy hierarchy = op1ExprInfo.getProjectedHierarchy(i);
                // Hierarchies already in the inherited context are skipped, so each hierarchy
                // appears once in the result.
                if (!parentContextInfo.projectsHierarchy(hierarchy))
                {
                    parentContextInfo.appendProjectedHierarchy(hierarchy);
                }
            }
        }


        return parentContextInfo;
    }


    /**
     * Returns the context level info that the specified child needs.
     * 
     * @param i_child  the child that will require the context level
     *                 info as returned by this parent node.
     *                 
     * @param i_contextBoundaryNode  the node at which the query has to be in
     *                               context to be able to know its context info.
     *                               Context info should be computed if this
     *                               boundary node is reached.
     *                               If null is passed in, the context info
     *                               returned by this parent node should go up
     *                               as high in the query tree as possible.
     *                               If the boundary node is a child of this
     *                               parent node, then return null as context
     *                               info.
     *                               
     * @param i_hierarchy  optional parameter to only return the context info
     *                     for a specific hierarchy.  This parameter can be
     *                     null if the context info is required for all
     *                     hierarchies.
     * 
     * @return the context level info that the specified child needs
     *         as determined by the semantics of this parent node.
     *         The number of levels contributing context info for
     *         a projected hierarchy must not include levels made
     *         available as aggregation context by aggregation
     *         operations.
     */
    @Override
    protected MDXLevelInfo getContextLevelInfoForChild(AbstractMDXNode i_child,
                                           AbstractMDXNode i_contextBoundaryNode,
                                           IHierarchy i_hierarchy)
    {
        // Same preconditions as the hierarchy walk above: a valid node, a real child, a parent of
        // category 1001 and a reachable boundary.
        if (!validateChildCategories() || !isParentOf(i_child))
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }

        if ((getParent() != null) &&
            (!getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)))
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }

        if ((getParent() == null) && (i_contextBoundaryNode != null))
        {
            if (this != i_contextBoundaryNode)
            {
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
        }

        // default context info is the parent context info.

        MDXLevelInfo parentContextInfo = null;

        if ((getParent() != null) &&
            (this != i_contextBoundaryNode))
        {
            parentContextInfo = ((AbstractMDXNode)getParent()).getContextLevelInfoForChild(this,
                                                                i_contextBoundaryNode,i_hierarchy);
        }
        else
        {   
            // null parent or this is boundary node.

            parentContextInfo = new MDXLevelInfo();
        }

        // For child 1, the set in child 0 overrides the inherited levels, rather than adding to
        // them as the hierarchy walk does.
        if (getPositionOfChild(i_child) == 1)
        {
            MDXLevelInfo op1ExprInfo = ((AbstractMDXSet)getChild(0)).getLevelInfo(i_hierarchy);
            
            // With no hierarchy given, every hierarchy projected by child 0 has its levels
            // replaced in the context.
            if (i_hierarchy == null)
            {
                parentContextInfo.replaceProjectedHierarchies(op1ExprInfo);
            }
            else
            {   
                // replace only if the operand 1 expr actually projects this
                // hierarchy.

                if (op1ExprInfo.getHierarchyInfo().projectsHierarchy(i_hierarchy))
                {   
                    // replace projected levels of the hierarchy.

                    parentContextInfo.replaceProjectedHierarchy(op1ExprInfo, i_hierarchy);
                }
            }
        }

        return parentContextInfo;
    }


}
