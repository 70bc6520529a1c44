/*
 * Set node for head suppression with at least two children, every one of which must be a set. It
 * stores the unsuppressed set size, which the constructor sets to 1, and a head-count node as
 * properties. Its context-dependence checks depend on the enclosing MDXQuery: outside a query, or
 * when isYukonProvider() is false, only the children decide. Otherwise a projected hierarchy from
 * the same dimension as a context hierarchy, but not that hierarchy itself, can make the node
 * dependent first.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier.AddMemberToSummarySet;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Iterator;

/**
 * ApplyHeadSuppression is an internal node used for head suppression.
 */
public class TNodeApplyHeadSuppression extends TNodeAbstractMDXSet {
    
    public static final String PROPERTY_UNSUPPRESSED_SET_SIZE = "unsuppressedSetSize";
    public static final String PROPERTY_HEAD_COUNT = "headCount";
    
    public TNodeApplyHeadSuppression()
    {
        super();
        // Giving the size a value here keeps getUnsuppressedSetSize, which unboxes the property,
        // from failing on a node that was never passed to setUnsuppressedSetSize.
        setPropertyValue(TNodeApplyHeadSuppression.PROPERTY_UNSUPPRESSED_SET_SIZE, XQEIntegerPool.getInteger(1));
    }

    @Override
    public int getType() {
    	return OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION;
    }
    
    /**
     * HeadSuppression. Suppress so many nodes.
     */
    public void setUnsuppressedSetSize(int unsuppressedSetSize) {
        setPropertyValue(PROPERTY_UNSUPPRESSED_SET_SIZE, XQEIntegerPool.getInteger(unsuppressedSetSize));
    }
    
    /**
     * The count node (not a child: every child is a set) whose value is the number of tuples
     * the head keeps; it starts at 1 and is set from the child set later.
     */
    public void setTNodeHeadCount(TNodeHeadCount headCount) {
        setPropertyValue(PROPERTY_HEAD_COUNT, headCount);
    }

    public TNodeHeadCount getTNodeHeadCount() {
        return (TNodeHeadCount)getPropertyValue(PROPERTY_HEAD_COUNT);
    }

    public int getUnsuppressedSetSize() {
        return (Integer)getPropertyValue(PROPERTY_UNSUPPRESSED_SET_SIZE);
    }
    /**
     * Returns true if the node is of the declared category or superclass of
     * the category.
     * 
     * @param nodeCategory
     *            The node category.
     */
    @Override
    public boolean isOfCategory(int nodeCategory) {
        if (nodeCategory == OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION)
            return true;
        return super.isOfCategory(nodeCategory);
    }
    
    @Override
    public int getMinimumNumberChildren()
    {
        return 2;
    }

    /**
     * The answer is the same for every index, so all children, however many, must be sets.
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
    }
    
    @Override
    protected boolean isContextDependent(AbstractMDXNode context) {
        throwOnInvalidChildCategories();
        MDXQuery query = (MDXQuery)getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Without an MDXQuery ancestor, or for a query whose isYukonProvider() is false, the
        // result is just whether any child is context dependent.
        if ((query == null)||(! query.isYukonProvider())) {
        	for(int i = 0, n = getNumberChildren(); i < n; i++)
        	{
        		if (((AbstractMDXNode)getChild(i)).isContextDependent(context)) {
        			return true;
        		}
        	}
        	return false;
        }
        // else
        final MDXHierInfo contextHierInfo = getContextHierarchyInfo();
        final MDXHierInfo hierInfo = getHierarchyInfo();
        final Iterator<IHierarchy> it = contextHierInfo.getProjectedHierarchies().iterator();
        // Checks each hierarchy projected by this node's context. If this node projects another
        // hierarchy of the same dimension and AddMemberToSummarySet.containsNestedHierarchy
        // agrees, the node is dependent; otherwise the children decide below.
        while (it.hasNext()) {
            IHierarchy contextHier = it.next();
            if (hierInfo.projectsSameDimensionDiffHierarchy(contextHier) && !hierInfo.projectsHierarchy(contextHier)) {
                if (AddMemberToSummarySet.containsNestedHierarchy(query,hierInfo, contextHier))
                    return true;
            }
        }
        for(int i = 0, n = getNumberChildren(); i < n; i++)
        {
        	if (((AbstractMDXNode)getChild(i)).isContextDependent(context)) {
        		return true;
        	}
        }
        return false;
    }

    @Override
    protected boolean isContextDependent(IHierarchy contextHier, AbstractMDXNode context) {
        throwOnInvalidChildCategories();
        MDXQuery query = (MDXQuery)getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // This overload also takes the children-only path when the query has any child of the V5
        // abstract node category.
        if ((query == null)||(! query.isYukonProvider()) ||
        		query.getChildrenOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE).length > 0) {
        	for(int i = 0, n = getNumberChildren(); i < n; i++)
        	{
        		if (((AbstractMDXNode)getChild(i)).isContextDependent(contextHier, context)) {
        			return true;
        		}
        	}
        	return false;
        }
        // else
        final MDXHierInfo contextHierInfo = context.getContextHierarchyInfo();

        // Unlike the other overload, this reads the hierarchy info of the context argument. It
        // stops with false when that info does not project contextHier, without asking the
        // children.
        if (! contextHierInfo.projectsHierarchy(contextHier)) {
        	return false;
        }
        final MDXHierInfo hierInfo = ((AbstractMDXSet)getChild(0)).getHierarchyInfo();
        // Example: if contextHier is one hierarchy of a dimension and child 0's set projects only
        // a second hierarchy of that dimension, the node is dependent with no further checks.
        if (hierInfo.projectsSameDimensionDiffHierarchy(contextHier) && !hierInfo.projectsHierarchy(contextHier)) {
            return true;
        }
        for(int i = 0, n = getNumberChildren(); i < n; i++)
        {
        	if (((AbstractMDXNode)getChild(i)).isContextDependent(contextHier, context)) {
        		return true;
        	}
        }
        return false;
    }
    
    /**
     * Always true, whatever the three flags are.
     */
    @Override
    public boolean couldResolveToEmptySet(boolean rollupGrandTotalEmpty, boolean ignoreRaggedUnbalanced, boolean ignoreEmpty) {
        return true;
    }

}
