/*
 * Represents a summary expression: a calculated-member reference placed under a
 * CogMDXReportSummary, whose children must be value expressions. It projects a single hierarchy,
 * the first projected hierarchy of the enclosing summary's bound detail expression, or of its own
 * child 0 when nothing is bound. getHierarchyInfo and getLevelInfo build fresh info from that
 * hierarchy on every call. The context given to its children is the parent's calculated-member
 * context with that hierarchy left out. Its solve order is a property that must be set before it
 * is read. Descendant searches enter its children only when calculated-member definitions are
 * requested.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CogMDXReportSummaryExpr extends MDXCalculatedMemberReference
{
    public int getType()
    {
        return OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR;
    }
    
    public boolean isOfCategory(int aNodeType)
    {
        if(aNodeType == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR)
        {
            return true;
        }
        else
        {
            return super.isOfCategory(aNodeType);
        }
    }
    
    public int getSolveOrder()
    {        
        // There is no default: reading the solve order before setSolveOrder raises an internal
        // error.
        Integer solveOrder = (Integer)getPropertyValue(PROP_CUSTOM_SOLVE_ORDER);
        if (solveOrder == null)
        {
            throwInternalError("No solve order defined");
        }
        return solveOrder.intValue();
    }
    
    /**
     * The value is stored as given, so passing null makes a later getSolveOrder raise an internal
     * error.
     */
    public void setSolveOrder(Integer so)
    {
        setPropertyValue(PROP_CUSTOM_SOLVE_ORDER, so);
    }  
    
    /**
     * For XQEDB dumps.  Nothing extra is dumped for this node.
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
    	return;
    }
    

    public static final String PROP_CUSTOM_SOLVE_ORDER = "solveOrder";
    
    
    public int isValidPlannedQuery()
    {
        int status = getId();

        return status;
    }
    
    public IHierarchy getHierarchy()
    {
        // An enclosing report summary is required. Both the hierarchy and the level info of this
        // node derive from it.
        CogMDXReportSummary reportSummary = ((CogMDXReportSummary)getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY));
        
        if (reportSummary == null)
        {
            throwInternalError("Unable to find the ancestor CogMDXReportSummary.");
        }
        
        // The fallback below uses this node's own child 0, a value expression, not the summary's
        // child 0.
        AbstractMDXNode theNodeTheSummaryIsfor = (AbstractMDXNode)reportSummary.getDetailExpr();
        
        if (theNodeTheSummaryIsfor == null)
        {
        	// no detail expr bound, fall back to the first child
        	theNodeTheSummaryIsfor = (AbstractMDXNode)getChild(0);
        }
        
        final MDXHierInfo mdxProjectedSetHierInfo = theNodeTheSummaryIsfor.getHierarchyInfo();

        // Only the first projected hierarchy counts. Any further hierarchies of the detail
        // expression are ignored here.
        final IHierarchy projHierarchy = mdxProjectedSetHierInfo.getProjectedHierarchy(0); 
        
        return projHierarchy;
    }

    /**
     * Return level info in the context of this node.
     * 
     * @param hierarchy Can be null if not required.
     */
    protected MDXLevelInfo getLevelInfo(final IHierarchy hierarchy)
    {
        // get the projected hierarchy based on the underlying detail expr
        final IHierarchy projHierarchy = getHierarchy();        
        
        // When a different, specific hierarchy is requested, an empty level info is returned, so
        // this node projects nothing on that hierarchy.
        if (    hierarchy != null && !projHierarchy.equals(hierarchy)
        	)
        {
            return new MDXLevelInfo();        	
        }
        
        final MDXLevelInfo newLevelInfo = new MDXLevelInfo();

        // Hierarchies with levels are projected at their first level, with the three flags as
        // passed. A hierarchy without levels is recorded by the hierarchy alone.
        if (projHierarchy.getLevelCount() > 0)
        {
            newLevelInfo.addProjectedHierarchy(
                newLevelInfo.new LevelInfo(projHierarchy.getLevels().get(0),
                                           false,
                                           true,
                                           false));
        }
        else
        {
            newLevelInfo.addProjectedHierarchyNoLevels(projHierarchy);
        }

        return newLevelInfo;
    }
     
    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        // Every child index requires a value expression.
        int[] categories = { OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION };
        return categories;
    }

    public MDXHierInfo getHierarchyInfo()
    {
        IHierarchy hierarchy = getHierarchy();
        MDXHierInfo newHierInfo = new MDXHierInfo();
        newHierInfo.appendProjectedHierarchy(hierarchy);
        return newHierInfo;
    }
    
    /**
     * See AbstractMDXNode.getReferencedHierarchies for comments.
     */
    public void getReferencedHierarchies(Set<IHierarchy> hierarchies, Set<AbstractMDXNode> visited)
    {
        // Only delegates to the children. This node's own projected hierarchy is not added to the
        // set.
        this.throwOnInvalidChildCategories();
        
        int numberChildren = getNumberChildren();        
        
        for (int i=0; i<numberChildren; i++)
        {
            ((AbstractMDXNode)getChild(i)).getReferencedHierarchies(hierarchies, visited);
        }
    }
    
    protected MDXHierInfo getContextHierarchyInfoForChild(AbstractMDXNode child, AbstractMDXNode contextBoundary)
    {        
        // This call should only be done ON a child
        if (    validateChildCategories() &&
                isParentOf(child))
        {
            // we are good
        }
        else
        {
            // Raises an internal error unless the children are valid and child is one of them.
            this.throwInternalError("Query could not be planned.");
        }
        
        // If this is the root, the contextBoundary should be the root (aka this node)
        if (getParent() == null && contextBoundary != null && this != contextBoundary)
        {
            this.throwInternalError("Query could not be planned.");
        }

        MDXHierInfo hierInfo = new MDXHierInfo();
        
        final com.norbevia.xqe.ast.olap.MDXQuery mdxQuery =
            (com.norbevia.xqe.ast.olap.MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        // Outside an MDX query, or when this node is the boundary itself, the result stays an
        // empty hierarchy info.
        if (mdxQuery != null && this != contextBoundary)
        {
            final IXQEQueryNode parent = getParent();
            
            if (    parent == null ||
                    !parent.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            {
                this.throwInternalError("Query could not be planned.");
            }
            
            // This node is passed both as the calculated member and as the context boundary.
            final MDXHierInfo calcHierInfo = 
                ((AbstractMDXNode)parent).getContextHierarchyInfoForCalculatedMemberDefinition(this, this);
            final Iterator<IHierarchy> contextHierIt = calcHierInfo.getProjectedHierarchies().iterator();
            
            while (contextHierIt.hasNext())
            {
                final IHierarchy hierarchy = contextHierIt.next();
                
                // Leaves out this node's own hierarchy and any duplicates. Example: a parent
                // context of Time, Product, Time with Time as the own hierarchy gives Product
                // only.
                if (    !hierarchy.equals(getHierarchy()) &&
                        !hierInfo.projectsHierarchy(hierarchy))
                {
                    hierInfo.appendProjectedHierarchy(hierarchy);                   
                }
            }
        }
        
        return hierInfo;
    }   

    protected MDXLevelInfo getContextLevelInfoForChild(AbstractMDXNode child, AbstractMDXNode contextBoundary, IHierarchy hierarchy)
    {        
        // This call should only be done ON a child
        if (    validateChildCategories() &&
                isParentOf(child))
        {
            // we are good
        }
        else
        {
            this.throwInternalError("Query could not be planned.");
        }
        
        // If this is the root, the contextBoundary should be the root (aka this node)
        if (getParent() == null && contextBoundary != null && this != contextBoundary)
        {
            this.throwInternalError("Query could not be planned.");
        }

        MDXLevelInfo levelInfo = new MDXLevelInfo();
        
        // this code is very similar to the code for getContextHierarchyInfoForChild
        final com.norbevia.xqe.ast.olap.MDXQuery mdxQuery =
            (com.norbevia.xqe.ast.olap.MDXQuery) getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        if (mdxQuery != null && this != contextBoundary)
        {
            // Take the parent's context, leaving out this node's own hierarchy
            final IXQEQueryNode parent = getParent();
            
            if (    parent == null ||
                    !parent.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE))
            {
                this.throwInternalError("Query could not be planned.");
            }
            
            final MDXLevelInfo calcLevelInfo = 
                ((AbstractMDXNode)parent).getContextLevelInfoForCalculatedMemberDefinition(this, this, hierarchy);
            
            // Level counterpart of the hierarchy loop in getContextHierarchyInfoForChild. Leaving
            // out this node's hierarchy is delegated to unionProjectedHierarchiesExceptCurrent.
            levelInfo.unionProjectedHierarchiesExceptCurrent(calcLevelInfo, getHierarchy()); 
        }
     
        return levelInfo;
    }   

    protected void addMemberToContext(IXQENodeFactory factory, IHierarchy hierarchy, AbstractMDXMember member, boolean replaceUnresolvedCurrentMemberRefs, AbstractMDXNode contextBoundary)
    {
        this.throwOnInvalidChildCategories();

        // Only the COGMDX_AGGREGATE descendants receive the member. This node itself records
        // nothing.
        IXQEQueryNode[] mdxNodes = getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_AGGREGATE, false);
        
        for (int i=0; i<mdxNodes.length; i++)
        {
            ((AbstractMDXNode)mdxNodes[i]).addMemberToContext(factory, hierarchy, member, replaceUnresolvedCurrentMemberRefs, contextBoundary);
        }
    }
    
    public boolean isTag()
    {
        return false;
    }

    /**
     * A summary expression that has become a calculated member must carry its hierarchy
     * decoration by now; an internal error otherwise.
     */
    public void throwOnInvalidDecoration()
    {
        if (getOLAPHierarchyDecorationProperty() == null)
        {
            throwInternalError("CogMDXReportSummaryExpr without OLAPHierarchyDecoration"); //$NON-NLS-1$
        }
    }

	
    public List<AbstractMDXNode> getDescendantsOfTypes(int[] types, 
    		boolean checkCMDefs, boolean checkNSDefs, boolean checkSADefs, boolean ignoreTNOps, boolean includeSelf)
	{
		// Children are searched only when checkCMDefs is true. Otherwise the result holds at most
		// this node, and only when includeSelf is true and its type is listed.
		final List<AbstractMDXNode> result = new ArrayList<AbstractMDXNode>();
		
		// check if we need to include ourself
		if (    includeSelf &&
				ArrayUtil.contains(types, getType()))
		{
			result.add(this);
		}
		
		this.throwOnInvalidChildCategories();
		
		if (checkCMDefs)
		{
			final int numberChildren = getNumberChildren();
			
			for (int i=0; i<numberChildren; i++)
			{
				// Each child is searched with includeSelf set to true, so matching children are
				// included themselves, not only their descendants.
				result.addAll(((AbstractMDXNode)getChild(i)).getDescendantsOfTypes(types, checkCMDefs, checkNSDefs, checkSADefs, ignoreTNOps, true));
			}
		}
			
		return result;
	}
	
    public List<AbstractMDXNode> getDescendantsOfCategories(int[] categories, 
    		boolean checkCMDefs, boolean checkNSDefs, boolean checkSADefs, boolean ignoreTNOps, boolean includeSelf)
	{
		final ArrayList<AbstractMDXNode> result = new ArrayList<AbstractMDXNode>();
		
		// check if we need to include ourself
		if (    includeSelf &&
				isOfCategories(categories))
		{
			result.add(this);
		}
		
		this.throwOnInvalidChildCategories();
		
		// Same checkCMDefs rule as getDescendantsOfTypes, but matching is by category through
		// isOfCategories instead of by exact type.
		if (checkCMDefs)
		{
			final int numberChildren = getNumberChildren();
			
			for (int i=0; i<numberChildren; i++)
			{
				result.addAll(((AbstractMDXNode)getChild(i)).getDescendantsOfCategories(categories, checkCMDefs, checkNSDefs, checkSADefs, ignoreTNOps, true));
			}
		}
		
    	return result;
	}
	
    /**
     * The following copies content of the current node to another node
     */
    public void copyContentTo(IXQENodeFactory nodeFactory, IXQEQueryNode node)
    {
        // Copies every property value into node under the same key. Children are not copied, and
        // properties of node with other keys are left in place.
        final Iterator<String> keys = getProperties().keySet().iterator();
        while (keys.hasNext())
        {
            final String key = keys.next();
            Object value = getPropertyValue(key);
            node.setPropertyValue(key, value);
        }        
    }
    
	/**
	 * An rs_1.[Day].summ is parsed a "bracketed" expression, in which case its content is a CogMDXReportSummaryExpr,
	 * taking the form of a CalculatedMemberRef child.
	 */
	public boolean isACalculatedMemberReference()
	{
		// Expects child 0 and the first child at each of the next two levels to exist. It checks
		// the chain value, then tuple, then calculated-member reference.
		if (    getChild(0).getType() == OLAPNodeTypeEnum.MDX_VALUE &&
				getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_TUPLE &&
				getChild(0).getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
		{
			return true;
		}
		return false;
	}

	public boolean isProjectedDescendant(AbstractMDXNode node) 
	{		
		if (    node == this)
		{
			return true;
		}
		
		// Apart from the node itself, a match is found only through the inner calculated-member
		// reference, whose own isProjectedDescendant decides the answer.
		if (isACalculatedMemberReference())
		{
			this.throwOnInvalidChildCategories();
			
			if (((MDXCalculatedMemberReference)getChild(0).getChild(0).getChild(0)).isProjectedDescendant(node))
			{
				return true;
			}
		}
		return false;
	}
}
