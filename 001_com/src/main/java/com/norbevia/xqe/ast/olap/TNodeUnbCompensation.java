/*
 * Two-set node whose hierarchy and level info come from its first child only; the second child is
 * still searched for projected descendants. When the second child asks for its context, the first
 * child's projected hierarchies are added to, or replace those in, the context coming down from
 * the parent. Context lookups climb the parent chain until the context boundary or the root, where
 * an empty MDXLevelInfo starts the chain. Both children must be ABSTRACT_MDX_SET nodes for the
 * validation checks to pass.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.Collection;

/**
 * May be used as an AST node, it takes two arguments: op1Expr, op2Expr, and returns an expression set of op1Expr
 **/
public class TNodeUnbCompensation extends TNodeAbstractMDXSet {

    /**The minimum number of children for this node**/
	private static final int MIN_NUM_CHILDREN = 2;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		return OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOfCategory(final int category) {
		if (category == OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION) {
			return true;
		} else {
			return super.isOfCategory(category);
		}
	}
	
	/**
	 * Get the minimum number of children.
	 * 
	 * @return the minimum number of children
	 */
	@Override
	public int getMinimumNumberChildren() {
		return MIN_NUM_CHILDREN;
	}

	/**
	 * Get the required child categories.
	 * 
	 * @return the required categories
	 */
	@Override
	public int[] getRequiredCategoriesForChildAtIndex(final int index) {
		int[] result = new int[0];
		// Only indexes 0 and 1 require a set; any other index, such as 2, gets an empty array and
		// so has no required category.
		if (index >= 0 && index < MIN_NUM_CHILDREN) {
			result = new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This returns hierInfo of the first child.
	 */
	@Override
	public MDXHierInfo getHierarchyInfo() {
		throwOnInvalidChildCategories();
		
		// The second child has no effect on the result, even when it projects measures.
		MDXHierInfo op1HierInfo = ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
		
	    return op1HierInfo;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	protected MDXLevelInfo getLevelInfo(final IHierarchy hierarchy) {
		throwOnInvalidChildCategories();
		
		MDXLevelInfo op1ExprInfo = ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);
		
	    return op1ExprInfo;
	}
	
    /**
     *
     * {@inheritDoc}
     *
     */	
	@Override
	protected void appendContextHierarchyInfoForChild(final AbstractMDXNode child, final MDXHierInfo parentContextInfo) {
		// Only the second child gets the first child's hierarchies appended, and each is added
		// once; a request for the first child leaves parentContextInfo unchanged.
		if (getPositionOfChild(child) == 1) {
			MDXHierInfo op1HierInfo = ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
			for (int i = 0; i < op1HierInfo.getNumProjectedHierarchies(); i++) {
				IHierarchy hierarchy = op1HierInfo.getProjectedHierarchy(i);
				if (!parentContextInfo.projectsHierarchy(hierarchy)) {
					parentContextInfo.appendProjectedHierarchy(hierarchy);
				}
			}
		}		
	}

	/**
	 *
	 * {@inheritDoc}
	 *
	 */	
	@Override
    protected MDXLevelInfo getContextLevelInfoForChild (final AbstractMDXNode child, final AbstractMDXNode contextBoundary, final IHierarchy hierarchy) {
        MDXLevelInfo parentContextInfo = null;
        
        if (validateChildCategories() && isParentOf(child)) {
                     	
        	// A parent outside ABSTRACT_MDX_NODE would make the cast and upward call below
        	// invalid, so planning fails here.
        	if (getParent() != null && !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
        		throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed); // If my parent isn't of the expected category, then I may not be handling the context correctly
        	}
        	
            // A root node that is not itself the boundary sits inside a subquery, whose outer
            // context is not reachable from here.
            if(getParent() == null && contextBoundary != null && this != contextBoundary) {
                // This is a subquery, so we can't determine the 
                // correct context info here.
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            	
            // Stopping at the boundary or the root gives an empty MDXLevelInfo that the chain of
            // callers then builds on.
            if (getParent() != null && this != contextBoundary) {
                parentContextInfo = ((AbstractMDXNode)getParent()).getContextLevelInfoForChild(this, contextBoundary, hierarchy);
            } else {
                parentContextInfo = new MDXLevelInfo();
            }
            
            // For the second child, the first child's level info for the requested hierarchy (or
            // all, when null) replaces the matching projected hierarchies in the inherited
            // context.
            if (getPositionOfChild(child) == 1) {
            	MDXLevelInfo op1ExprInfo = ((AbstractMDXSet)getChild(0)).getLevelInfo(hierarchy);
            	parentContextInfo.replaceProjectedHierarchies(op1ExprInfo);
        	}
            
            return parentContextInfo;
        }
        
        // Reached when the child categories are invalid or the given node is not one of this
        // node's children.
        throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
    }
	
	/**
    *
    * {@inheritDoc}
    *
    */	
    @Override
   public boolean isProjectedDescendant(final AbstractMDXNode node) {
    	if(node == this) {
            return true;
        }
        
    	throwOnInvalidChildCategories();
        
        // Both children are always queried; no short circuit is taken between the two calls.
        boolean isProjDescOfFirstChild = ((AbstractMDXSet)getChild(0)).isProjectedDescendant(node);
        boolean isProjDescOfSecond = ((AbstractMDXSet)getChild(1)).isProjectedDescendant(node);
        
        return isProjDescOfFirstChild || isProjDescOfSecond;
    }
   
    /**
    *
    * {@inheritDoc}
    *
    */	
    @Override
    public void isProjectedDescendant(final Collection<IXQEQueryNode> nodes, final Collection<IXQEQueryNode> returnNodes) {
    	
    	throwOnInvalidChildCategories();
        
        // Removing this node from nodes records it exactly once and keeps the children from
        // searching for it again.
        if(nodes.contains(this)) {
            returnNodes.add(this);
            nodes.remove(this);
        }
            	
        // When every requested node is already found, the walk into both children is skipped.
        if(nodes.size() > 0) {
            ((AbstractMDXSet)getChild(0)).isProjectedDescendant(nodes, returnNodes);
            ((AbstractMDXSet)getChild(1)).isProjectedDescendant(nodes, returnNodes);
        }	
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean areIntersectingProjDescendants(final AbstractMDXNode node1, final AbstractMDXNode node2) {
    	return areIntersecProjDescForTwoIntersercChildren(node1, node2);
    }
}
