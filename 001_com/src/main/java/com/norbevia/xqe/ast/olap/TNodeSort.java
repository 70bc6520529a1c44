package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier.MultiHierUtil;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Collection;

/**
 * May be used as an AST node, Sort is used to express sort operation during query translation.
 */

public final class TNodeSort extends TNodeAbstractMDXSet {

    /**
     * Property key for the sort order.
     */
    public static final String PROP_CUSTOM_SORT_ORDER = "sortOrder";
    
    /**
     * Property key for the sort priority.
     */
    public static final String PROP_CUSTOM_SORT_PRIORITY = "sortPriority";
    
    /**
     * Property key for the group ID.
     */
    public static final String PROP_CUSTOM_GROUP_ID = "groupId";
    
    /**
     * Flag indicating if the set is grouped or not.
     */
    public static final String PROP_CUSTOM_GROUPED = "grouped";
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_SORT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOfCategory(final int category) {
    	if (category == OLAPNodeTypeEnum.TNODE_SORT) {
            return true;
        } else {
            return super.isOfCategory(category);
        }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public int getMinimumNumberChildren() {
        return 2;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(final int index) {
        // Child 0 must be a set, child 1 may be a set or a sort item, and every later child must
        // be a sort item.
        switch(index) {
        case 0:
            return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        case 1:
            return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET, OLAPNodeTypeEnum.TNODE_SORTITEM};
        default:
            return new int[]{OLAPNodeTypeEnum.TNODE_SORTITEM};
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public MDXHierInfo getHierarchyInfo() {
        throwOnInvalidChildCategories();

        // Child 0 is the set being sorted and supplies the hierarchies this node projects.
        MDXHierInfo op1Info = ((AbstractMDXSet) getChild(0)).getHierarchyInfo();
        
        if (getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
            MDXHierInfo op2Info = ((AbstractMDXSet) getChild(1)).getHierarchyInfo();
            
            // A second set child adds its hierarchies only when it projects measures, so a
            // non-measure set used as a sort key never widens the result.
            if(op2Info.projectsMeasures()) {
                op1Info.appendProjectedHierarchies(op2Info);
            }
        }
        return op1Info;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MDXLevelInfo getLevelInfo(final IHierarchy hierarchy) {
        throwOnInvalidChildCategories();
        
        MDXLevelInfo op1Info = ((AbstractMDXSet) getChild(0)).getLevelInfo(hierarchy);
        
        // Child 1 may be a sort item instead of a set; only a set child can contribute level info.
        if(getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
            MDXHierInfo op2HierInfo = ((AbstractMDXSet) getChild(1)).getHierarchyInfo();
            
            if(op2HierInfo.projectsMeasures()) {       
                MDXLevelInfo op2Info = ((AbstractMDXSet) getChild(1)).getLevelInfo(hierarchy);
                op1Info.appendProjectedHierarchies(op2Info);
            }
        }
        return op1Info;        
    }
    
    /**
     * Whether the sort order is Ascending.
     * 
     * @param refDataItem the item who's sort order is requested.
     * @return true if ASCENDING, false if DESCENDING or if the item is not the sorted one
     */
    public boolean isOrderAscending(final String refDataItem) {
        // Same position rule as isSortRefDataItem: index 1 for two children, index 2 otherwise;
        // the cast assumes a sort item really sits there.
        int tNodeSortItemPos = 1;
        if (getNumberChildren() > 2) {
            tNodeSortItemPos = 2;
        }
    	
    	// The sort item sits at index 1 when there are exactly two children and at index 2 when
    	// there are more, so index 1 then holds another set; a data item that is not the sorted
    	// one reports false rather than descending.
    	if (!refDataItem.equals(((TNodeSortItem)getChild(tNodeSortItemPos)).getRefDataItem())) {
    		return false;
    	}
    	
        return ((TNodeSortItem)getChild(tNodeSortItemPos)).isOrderAscending();
    }
    
    /**
     * Whether the provided column is the column that sorts this set.
     * 
     * @param refDataItem the item who's sort order is requested
     * @return true if this is the column being sorted, false if not.
     */
    public boolean isSortRefDataItem(final String refDataItem) {
    	int tNodeSortItemPos = 1;
        if (getNumberChildren() > 2) {
            tNodeSortItemPos = 2;
        }
    	
    	// Only the item at the computed position is compared, so any later sort items are never
    	// consulted.
    	if (refDataItem.equals(((TNodeSortItem)getChild(tNodeSortItemPos)).getRefDataItem())) {
            return true;
    	}
    	
    	return false;
    }
    
    /**
     * Set the sort priority.
     * 
     * @param priority the new priority for this sort.
     */
    public void setSortPriority(final int priority) {
        // Priority is stored as a pooled Integer under the property key and read back by
        // getSortPriority.
        setPropertyValue(PROP_CUSTOM_SORT_PRIORITY, XQEIntegerPool.getInteger(priority));
    }
    
    /**
     * Return the sorts priority.
     * 
     * @return the priority
     */
    public int getSortPriority() {
        Integer priority = (Integer) getPropertyValue(PROP_CUSTOM_SORT_PRIORITY);
        // An unset priority reads as 0, the same as an explicit 0.
        if (null == priority) {
            return 0;
        }
        return priority.intValue();
    }
    
    /**
     * Set the group ID.
     * 
     * @param id the group ID
     */
    public void setGroupId(final Integer id) {
        setPropertyValue(PROP_CUSTOM_GROUP_ID, id);
    }
    
    /**
     * Get the group ID.
     * 
     * @return the group ID
     */
    public Integer getGroupId() {
        return (Integer) getPropertyValue(PROP_CUSTOM_GROUP_ID);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isProjectedDescendant(final AbstractMDXNode node) {
        if(node == this) {
            return true;
        }
                
        boolean isProjectedDescendant = false;
        // Self is matched before validating children, so a node always counts as its own projected
        // descendant even with invalid children.
        throwOnInvalidChildCategories();
        
        if(getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
            isProjectedDescendant = ((AbstractMDXSet) getChild(0)).isProjectedDescendant(node);
        }
        
        // Child 1 is searched only when child 0 did not match and only when it is a set; sort
        // items never project.
        if(!isProjectedDescendant && getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
            isProjectedDescendant = ((AbstractMDXSet) getChild(1)).isProjectedDescendant(node);
        }
        
        return isProjectedDescendant;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void isProjectedDescendant(final Collection<IXQEQueryNode> nodes, final Collection<IXQEQueryNode> returnNodes) {
        // Matched nodes are moved from nodes to returnNodes, so each is reported once and the walk
        // stops early once nodes is empty.
        if(nodes.contains(this)) {
            returnNodes.add(this);
            nodes.remove(this);
        }
        
        if(!nodes.isEmpty()) {
            throwOnInvalidChildCategories();
            
            if(getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
                ((AbstractMDXSet) getChild(0)).isProjectedDescendant(nodes, returnNodes);
            }
            
            if(!nodes.isEmpty() && getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
                ((AbstractMDXSet) getChild(1)).isProjectedDescendant(nodes, returnNodes);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean areIntersectingProjDescendants(final AbstractMDXNode node1, final AbstractMDXNode node2) {
        throwOnInvalidChildCategories();

        if(node1 == null || node2 == null) {
            throwInternalError("node1 == null || node2 == null");
        }

        if(getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
            boolean isProjectedDescendant = ((AbstractMDXSet) getChild(0)).isProjectedDescendant(node1) && ((AbstractMDXSet) getChild(0)).isProjectedDescendant(node2);

            if(isProjectedDescendant) {
                // Identical nodes that are both projected by the same child always intersect.
                if(node1 == node2) {
                    return true;
                }
                return ((AbstractMDXSet) getChild(0)).areIntersectingProjDescendants(node1, node2);
            }
        }

        if(getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
            boolean isProjectedDescendant = ((AbstractMDXSet) getChild(1)).isProjectedDescendant(node1) && ((AbstractMDXSet) getChild(1)).isProjectedDescendant(node2);

            if(isProjectedDescendant) {
                if(node1 == node2) {
                    return true;
                }
                return ((AbstractMDXSet) getChild(1)).areIntersectingProjDescendants(node1, node2);
            }
        }

        // Neither set child projects both nodes, so they do not intersect.
        return false;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void addMemberToContext(final IXQENodeFactory factory, 
            final IHierarchy hierarchy, 
            final AbstractMDXMember member, 
            final boolean replaceUnresolvedCurrentMemberRefs,
            final AbstractMDXNode contextBoundary) {
        throwOnInvalidChildCategories();
        
        // If this hierarchy contains more than one hierarchy, attempt to add the member to the context of each hierarchy.
        MultiHierUtil.addMemberToContext(this, factory, hierarchy, member, replaceUnresolvedCurrentMemberRefs, contextBoundary);
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void appendContextHierarchyInfoForChild(AbstractMDXNode child, MDXHierInfo parentContextInfo) {
        // Only sort items get the hierarchies of child 0 added to their context, so a sort
        // expression is evaluated within the sorted set; duplicates already present are skipped.
        if(child.getType() == OLAPNodeTypeEnum.TNODE_SORTITEM) {
            MDXHierInfo op1HierInfo = ((AbstractMDXSet) getChild(0)).getHierarchyInfo();
    
            for(int i = 0; i < op1HierInfo.getNumProjectedHierarchies(); i++) {
                IHierarchy hierarchy = op1HierInfo.getProjectedHierarchy(i);
                if(!parentContextInfo.projectsHierarchy(hierarchy)) {
                    parentContextInfo.appendProjectedHierarchy(hierarchy);
                }
            }
        }        
    }

    /**
     * {@inheritDoc}
     */    
    @Override
    protected MDXLevelInfo getContextLevelInfoForChild(AbstractMDXNode child, AbstractMDXNode contextBoundary, IHierarchy hierarchy) {
        MDXLevelInfo parentContextInfo;

        if (validateChildCategories() && isParentOf(child)) {
            
            // A parentless node that is not the boundary sits inside a subquery whose outer
            // context is not reachable here, so planning fails.
            if(getParent() == null && contextBoundary != null && this != contextBoundary) {
                // This is a subquery, so we can't determine the 
                // correct context info here.
                throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
            }
            
            if(child.getType() == OLAPNodeTypeEnum.TNODE_SORTITEM) {
                //if sort item
                MDXLevelInfo op1ExprInfo = ((AbstractMDXSet) getChild(0)).getLevelInfo(hierarchy);
                
                // For a single-hierarchy request that child 0 projects, child 0's level info is
                // the complete answer and the parent is never consulted.
                if (hierarchy != null && op1ExprInfo.getHierarchyInfo().projectsHierarchy(hierarchy)) {
                    // It's a hierarchy specific query, so just return the level info for the hierarchy if it's projected by child 0
                    return op1ExprInfo;
                }
                
                // If my parent isn't of the expected category, then I may not be handling the context correctly
                if (getParent() != null && !getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE)) {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
                }
                
                // Get the parents level info (create an empty one if I am the top of the tree)
                if (getParent() != null && this != contextBoundary) {
                    // Context comes from the ancestors up to contextBoundary; the boundary itself
                    // or the tree root starts from empty level info.
                    parentContextInfo = ((AbstractMDXNode)getParent()).getContextLevelInfoForChild(this, contextBoundary, hierarchy);
                } else {
                    parentContextInfo = new MDXLevelInfo();
                }

                // If we're doing a hierarchy specific query, replace the level info for just that hierarchy.
                // Otherwise just get the context for this node and upstream.
                if (hierarchy == null) {
                    // With no specific hierarchy, all of child 0's hierarchies override the
                    // inherited context; otherwise only the requested one does.
                    parentContextInfo.replaceProjectedHierarchies(op1ExprInfo);
                } else if (op1ExprInfo.getHierarchyInfo().projectsHierarchy(hierarchy)) {
                    parentContextInfo.replaceProjectedHierarchy(op1ExprInfo, hierarchy);
                }
            } else {
                 // If not sort item, get the parent's context and just return it.
                if (getParent() != null && this != contextBoundary) {
                    parentContextInfo = ((AbstractMDXNode)getParent()).getContextLevelInfoForChild(this, contextBoundary, hierarchy);
                } else {
                    parentContextInfo = new MDXLevelInfo();
                }                
            }
            
            return parentContextInfo;
        }
        // Reached when child categories are invalid or child is not a child of this node.
        throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
    }
    
    /**
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    protected boolean isContextDependent(final IHierarchy hierarchy, final AbstractMDXNode contextBoundary) {
        throwOnInvalidChildCategories();
        
        // I am context dependent if any of my children's are 
        for (int i = 0, numberChildren = getNumberChildren(); i < numberChildren; i++) {
            // Every child is checked, including sort items, and the first dependent one ends the
            // loop.
            if (((AbstractMDXNode)getChild(i)).isContextDependent(hierarchy, contextBoundary)) {
                return true;
            }
        }
        
        return false;        
    }    
}
