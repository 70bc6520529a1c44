/*
 * Models a report-summary node in an MDX query tree: a group whose children are sets or tuples,
 * which can be bound through a node property to a detail expression elsewhere in the same query.
 * Hierarchy, level, emptiness and first-hierarchy answers are taken from that bound detail
 * expression when one exists, and otherwise from child 0. Once the node is marked ready for
 * removal, hierarchy and level lookups use the inherited behaviour instead. Tuple-completion and
 * removal flags are stored as Boolean node properties. The CogMDXReportSummaryExpr descendants are
 * matched by position to the RSAPI data item list and supply the hierarchy decorations. When a
 * bound detail expression is replaced in the tree, updateRefSummary must be called so that the
 * summaries follow it.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.rsapi.RSAPIDataItem;

import java.util.ArrayList;
import java.util.List;

public final class CogMDXReportSummary extends CogMDXGroup
{
	public int getType()
    {
        return OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY;
    }
    
    /**
     * Any category the parent group class accepts is accepted too, so a report summary also counts
     * as a CogMDXGroup.
     */
    public boolean isOfCategory(int aNodeType)
    {
        if(aNodeType == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY)
        {
            return true;
        }
        else
        {
            return super.isOfCategory(aNodeType);
        }
	}
	
	// BOOLEAN AND STRING PROPERTIES CONSTANTS
    	
	public static final String PROPERTY_REF_EXPRESSION_SUMMARY_FOR = "refExpressionSummaryIsFor";
	/**
	 * This key and PROP_STRING_TUPLECOMPLETED both hold Boolean values, which are read back by an
	 * identity test against Boolean.TRUE.
	 */
	public static final String PROP_BOOLEAN_READY_FOR_REMOVAL = "readyForRemoval";
    
	// STRING PROPERTY CONSTANTS
    public static final String PROP_STRING_TUPLECOMPLETED = "tupleCompleted";
	
	/**
	 * Binds this Report Summary to the detail expression it summarizes.
	 * A null expression removes the binding.
	 */
	public void bindSummaryToDetailExpr(IXQEQueryNode aExpression)
    {
        // The binding is undone by clearing the key, not by storing null under it.
        if (aExpression == null)
        {
            removeProperty(PROPERTY_REF_EXPRESSION_SUMMARY_FOR);
        }
        else
        {
            setPropertyValue(PROPERTY_REF_EXPRESSION_SUMMARY_FOR, aExpression);
        }
    }
	
	/**
	 * The hierarchy decorations of the summary expressions (CogMDXReportSummaryExpr) of this
	 * report summary, one per decorated expression, in tree order.
	 */
	public List<OLAPHierarchyDecoration> getOLAPHierarchyDecorationsProperty()
	{
		// Searches every summary expression below this node. contains() skips a decoration that
		// equals one already collected, so the list can be shorter than the number of expressions.
		// Expressions without a decoration are skipped.
		List<OLAPHierarchyDecoration> decorations = new ArrayList<OLAPHierarchyDecoration>();
		for (IXQEQueryNode expr : getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR, false))
		{
			OLAPHierarchyDecoration deco = ((CogMDXReportSummaryExpr) expr).getOLAPHierarchyDecorationProperty();
			if (deco != null && !decorations.contains(deco))
			{
				decorations.add(deco);
			}
		}
		return decorations;
	}

	/**
	 * This must be called to update any Report Summaries that were bound to an expression
	 * that has now been replaced by another.
	 */
	public static void updateRefSummary(IXQEQueryNode old, IXQEQueryNode newNode)
	{
	    // Only summaries inside the MDX query that encloses old are searched. If old is not under
	    // any query, nothing is rebound.
	    MDXQuery queryNode = (MDXQuery) old.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
	    if (queryNode == null)
        {
            return;
        }
	    
        IXQEQueryNode reportSummaries[] = queryNode.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, false);
        
        for (int idx = 0; idx < reportSummaries.length; idx++)
        {
            CogMDXReportSummary reportSummary = ((CogMDXReportSummary) reportSummaries[idx]);
            
            // This is an identity test, so only summaries bound to that exact node instance move
            // to newNode. A null newNode clears their binding.
            if (reportSummary.getDetailExpr() == old)
            {
                reportSummary.bindSummaryToDetailExpr(newNode);
            }
        }
	}
	
	public IXQEQueryNode getDetailExpr()
    {
        return ((IXQEQueryNode) getPropertyValue(PROPERTY_REF_EXPRESSION_SUMMARY_FOR));
	}
	
	/**
	 * Marks the tuple of this Report Summary as completed.
	 */
	public void setTupleCompleted()
	{
		// Stores the Boolean.TRUE constant itself, which is what isTupleCompleted tests for. This
		// class only sets the flag and never clears it.
		setPropertyValue(PROP_STRING_TUPLECOMPLETED, Boolean.TRUE);
	}
	
	public boolean isTupleCompleted()
	{
		return (getPropertyValue(PROP_STRING_TUPLECOMPLETED) == Boolean.TRUE);
	}

	/* (non-Javadoc)
     * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getHierarchyInfo()
     */
    public MDXHierInfo getHierarchyInfo()
    {
    	// Once the node is ready for removal, its children are not validated and the inherited
    	// hierarchy info is returned.
    	if (isReadyForRemoval())
    	{
    		return super.getHierarchyInfo();
    	}

    	throwOnInvalidChildCategories();

		// The dimensionality comes from the detail expression, or else from the first child
		AbstractMDXNode expr = (AbstractMDXNode)getDetailExpr();
		
		if (expr == null)
		{
			expr = (AbstractMDXNode)getChild(0);
		}

		if (expr == null)
		{
			this.throwInternalError("Cannot find expression defining the dimensionality of this Report Summary");
		}

		MDXHierInfo currentHierInfo = expr.getHierarchyInfo();

		return currentHierInfo;		
    }

    /**
     * Return level info in the context of this node.
     * 
     * @param hierarchy Can be null if not required.
     */
    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        // Here the children are validated before the removal check, unlike getHierarchyInfo, so
        // invalid children fail even when the node is ready for removal.
        this.throwOnInvalidChildCategories();
        
        if (isReadyForRemoval())
    	{
    		return super.getLevelInfo(hierarchy);
    	}
        
        // Child 0's level info is the result object. It is mutated below and then returned.
        MDXLevelInfo exprInfo = ((AbstractMDXNode)getChild(0)).getLevelInfo(hierarchy);
        
        // add ref summary levels as well..
        final AbstractMDXSet refDetailExpr = (AbstractMDXSet) getDetailExpr();
        
        if (refDetailExpr != null)
        {   
	        final MDXHierInfo mdxProjectedSetHierInfo = refDetailExpr.getHierarchyInfo();
	        final List<IHierarchy> projHierarchies = mdxProjectedSetHierInfo.getProjectedHierarchies();
	        
	        for (IHierarchy projHierarchy : projHierarchies)
	        {
	        	// A detail-expression hierarchy is added at its level 0 only if child 0 does not
	        	// already project it and, when a hierarchy was requested, it is that hierarchy.
	        	// Example: the detail projects Time and Product, child 0 projects Time, and
	        	// hierarchy is null, so Product level 0 is added.
	        	if (    !exprInfo.getHierarchyInfo().projectsHierarchy(projHierarchy) &&
	        		    (hierarchy == null || hierarchy.equals(projHierarchy)))
	        	{
	        		exprInfo.addProjectedHierarchy(projHierarchy.getLevel(0));
	        	}
	        }
        } 
        
        int numberChildren = getNumberChildren();
        
        // Starts at index 0, so child 0's info is merged into the result as well. Then every other
        // child's projections are merged through replaceProjectedHierarchies.
        for (int idx = 0; idx < numberChildren; idx++)
        {
            MDXLevelInfo childInfo = ((AbstractMDXNode)getChild(idx)).getLevelInfo(hierarchy);
            // merge with result set
            exprInfo.replaceProjectedHierarchies(childInfo);
            
        }
        
        return exprInfo;
    }
    
    public int getMinimumNumberChildren()
    {
        return 1;
    }
    
    /**
     * Every child index accepts the same two categories: any set or any tuple.
     */
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        // any set or any tuple
        int[] categories = { OLAPNodeTypeEnum.ABSTRACT_MDX_SET, OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE };

        return categories;
    }

    /**
     * Context dependence is decided by child 0 alone, with or without a hierarchy.
     */
    protected boolean isContextDependent(AbstractMDXNode contextBoundary)
    {
       return (((AbstractMDXNode)getChild(0)).isContextDependent(contextBoundary));
    }
    
    /**
     * @param contextBoundary Context boundary node (null if unknown)
     */
    protected boolean isContextDependent(IHierarchy hierarchy, AbstractMDXNode contextBoundary)
    {
        return (((AbstractMDXNode)getChild(0)).isContextDependent(hierarchy, contextBoundary));
    }

    public boolean projectsCalculatedMember()
    {
        return true;
    }
    
    public boolean areIntersectingProjDescendants(final AbstractMDXNode node1, final AbstractMDXNode node2)
    {
    	return false;
    }
    
    public int isValidPlannedQuery()
    {
        int status = getId();

        return status;
    }
    
    public boolean couldResolveToEmptySet(boolean ignoreTags, boolean ignoreRaggedUnbalanced, boolean ignoreNonEmpty)
    {
        // With no bound detail expression, the summary is never considered able to be empty.
        final AbstractMDXSet projectedSet = (AbstractMDXSet)getDetailExpr();    
        
        if (projectedSet == null)
        {
            return false;
        }
        
        // check provider end
        if (couldResolveToEmptySetForProvider(ignoreNonEmpty))
        {
        	return true;
        }
            
        // The detail expression is always checked with ignoreNonEmpty set to true, whatever the
        // caller passed. The caller's value only reaches the provider check above.
        return projectedSet.couldResolveToEmptySet(ignoreTags, ignoreRaggedUnbalanced, true);
    }
    
    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy)
    {
        return false;
    }
    
    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy)
    {
        return false;
    }
    
    protected void addMemberToContext(IXQENodeFactory factory, IHierarchy hierarchy, AbstractMDXMember member, boolean replaceUnresolvedCurrentMemberRefs, AbstractMDXNode contextBoundary)
    {
        return;
    }
    
    public IHierarchy getFirstSetHierarchy()
    {
        // The first hierarchy is taken from the detail expression
        this.throwOnInvalidChildCategories();
        
        // Unlike getHierarchyInfo, there is no fallback to child 0 here. The result is null when
        // nothing is bound.
        final AbstractMDXNode detailExpr = (AbstractMDXNode) getDetailExpr();
        
        if (detailExpr != null)
        {
          return detailExpr.getHierarchyInfo().getProjectedHierarchy(0);
        }
        
        return null;
    }
    
    /**
     * Multiplies the counts. With tuple children, the result is the number of tuples times the
     * count of the single nested set, or 1 if there is none. Without tuple children, it is the
     * product of the one or two nested set counts. Example: 3 tuples and a set of 4 give 12, and
     * sets of 2 and 5 give 10. Any nested set reporting -1 makes the result -1.
     */
    public int getNumberOfProjectedTuples()
    {
        int numberOfTuples = 0;
        int numberOfAbstractSets = 0;
        int numberInNestedSet = 0;
        int numberChildren = getNumberChildren();
        
        for (int i=0; i<numberChildren; i++)
        {
            IXQEQueryNode child = this.getChild(i);
            
            if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE))
            {
                numberOfTuples++;
            }
        }
        List<Integer> numberOfTuplesPerNestedSet = new ArrayList<Integer>();
        
        for (int i=0; i<numberChildren; i++)
        {
            IXQEQueryNode child = getChild(i);
            
            if (child.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
            {
                numberOfAbstractSets++;
                numberInNestedSet = ((AbstractMDXSet)child).getNumberOfProjectedTuples();
                numberOfTuplesPerNestedSet.add(numberInNestedSet);
                
                if (numberInNestedSet == -1)
                {
                    return -1;
                }
            }
        }
        
        if (numberOfTuples > 0)
        {
            if (numberOfAbstractSets > 1)
            {
                this.throwInternalError("ReportSummary with tuples are not expected to have more than 1 nested edge group.");
            }
            
            // With no nested set, numberInNestedSet is still 0, so it is set to 1 to keep the
            // tuple count.
            if (numberOfTuplesPerNestedSet.size() == 0)
            {
                numberInNestedSet = 1;
            }
            
            numberOfTuples = numberOfTuples * numberInNestedSet;
        }
        else
        {
            if (numberOfAbstractSets > 2)
            {
                this.throwInternalError("ReportSummary are not expected to have more than 2 nested sets.");
            }
            
            // Relies on the child rules (at least one child, each a set or a tuple), so that with
            // no tuples the list holds one or two counts.
            numberOfTuples = numberOfTuplesPerNestedSet.get(0);
            if (numberOfTuplesPerNestedSet.size()==2)
            {
                numberOfTuples = numberOfTuples * numberOfTuplesPerNestedSet.get(1);
            }
        }
        
        return numberOfTuples;
    }

    public boolean isEmpty()
    {
        return false;
    }
    
    /**
     * This particular node cannot be replaced with a Hierarchize.
     */
    public boolean isNotReplaceableWithHierarchize()
    {
        return true;
    }
    
    protected void appendProjectedCalculatedMembers(final List<MDXCalculatedMemberReference> mdxCandidateCalcMembers)
    {
        return;
    }

	public boolean isReadyForRemoval() 
	{
    	// setReadyForRemoval stores Boolean.valueOf(true), which is the cached Boolean.TRUE
    	// constant, so this identity test holds after it.
    	return (getPropertyValue(PROP_BOOLEAN_READY_FOR_REMOVAL) == Boolean.TRUE);
	}

	public void setReadyForRemoval(boolean value) 
	{
		setPropertyValue(PROP_BOOLEAN_READY_FOR_REMOVAL, Boolean.valueOf(value));
	}
	
	public RSAPIDataItem getRSAPIDataItem(CogMDXReportSummaryExpr summExpr)
	{
		// Returns null when no data item list is present or the list is empty.
		if(this.getRSAPIDataItemList() == null || this.getRSAPIDataItemList().isEmpty())
		{
			return null;
		}
		// The i-th summary expression, in tree order, maps to the i-th data item by an identity
		// match. Returns null when summExpr is not a descendant of this summary.
		List<IXQEQueryNode> summExprs = this.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR, false);
		
		for(int i=0; i<summExprs.size(); i++)
		{
			if(summExprs.get(i)==summExpr)
			{
				return this.getRSAPIDataItemList().get(i);
			}
		}
		return null;
	}
}
