package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqemoser.MoserModuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 *
 * This class represents an embedded filter.
 *
 */
public class RMEmbeddedFilter extends RQPNode
{
    public static final String  PROP_OBJECT_FILTER="filterDefinition";
    public static final String PROP_OBJECT_FILTERTYPE="filterType";
    public static final String  PROP_OBJECT_APPLY="Apply";
    public static final String PROP_OBJECT_IDENTITY_SEARCHPATH = "IdentitySearchPath";
    public static final String PROP_OBJECT_BASEDON_SEARCHPATH = "BasedOnSearchPath";

    RMEmbeddedFilter() 
    {
    }

    @Override
    public int getType() {
                return RQPNodeTypeEnum.RMEMBEDDEDFILTER;
    }
    
    public void setFilter(IEmbeddedFilter filter)
    {
        setPropertyValue(PROP_OBJECT_FILTER, filter);
    }
    
    public IEmbeddedFilter getFilter()
    {
        return (IEmbeddedFilter) getPropertyValue(PROP_OBJECT_FILTER);
    }
    
    public String getFilterType()
    {
    	return (String)getPropertyValue(PROP_OBJECT_FILTERTYPE);
    }
    
    public void setFilterType(String filterType)
    {
    	setPropertyValue(PROP_OBJECT_FILTERTYPE, filterType);
    }
    
    public String getApply()
    {
		String apply = (String)getPropertyValue(PROP_OBJECT_APPLY);
		if (apply == null)
		{
			return RMEmbeddedFilterList.ALWAYS;
		}
		return apply;
    }
    
    public void setApply(String applyStr)
    {
    	setPropertyValue(PROP_OBJECT_APPLY, applyStr);
    }
    
    public String getIdentitySearchPath()
    {
    	return (String)getPropertyValue(PROP_OBJECT_IDENTITY_SEARCHPATH);
    }
    
    public void setIdentitySearchPath(String searchPath)
    {
		setPropertyValue(PROP_OBJECT_IDENTITY_SEARCHPATH, searchPath);
    }
    
    public String getBasedOnSearchPath()
    {
    	return (String)getPropertyValue(PROP_OBJECT_BASEDON_SEARCHPATH);
    }
    
    public void setBasedOnSearchPath(String basedOn)
    {
		setPropertyValue(PROP_OBJECT_BASEDON_SEARCHPATH, basedOn);
    }
    
    /**
     * If the logical node has fewer than 2 children, the filter clause is simply added to it.
     * Otherwise a new OR node is created with the existing logical node and the filter clause as children.
     * @param factory the node factory
     * @param logical the logical node to extend
     * @param filterClause the clause to add
     * @return the logical node that holds the filter clause
     */
    private static SQLLogical addFilterClauseToSQLLogical(XQENodeFactory factory, SQLLogical logical, IXQEQueryNode filterClause)
    {
    	// Fewer than two children means the node still has room for the clause, so it is added in
    	// place. The caller keeps using the returned node, so callers must always reassign from
    	// the return value.
    	if (logical.getChildren().length < 2)
		{
    		logical.addChild(filterClause);
    		return logical;
		}
		else
		{
			// A full node is not grown past two children. It is wrapped instead: with clauses A, B
			// and then C the result is OR(OR(A,B),C), a left-leaning binary chain.
			SQLLogical newLogicalORNode = (SQLLogical)factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
			newLogicalORNode.setSubType(SQLLogical.SubType.OR);
			newLogicalORNode.addChild(logical);
			newLogicalORNode.addChild(filterClause);
			return newLogicalORNode;
		}
    }
    
    /**
     * Handles the security filters.
     * 
     * Creates an OR node and loops over the identities of the current user. For each identity the matching
     * security filters are looked up; several matches are combined with AND, a single match is combined with
     * the filter it is based on (if any). Each result is added to the OR node, which is finally added to newFilter.
     */
    public static void processSecurityFilters(IXQEQueryNode node, PlanningEnvironment environment, XQENodeFactory factory, IXQEQueryNode newFilter) 
    {
		RequestEnvironment reqEnv = environment.getRequestEnvironment();		
		List<ICMSessionIdentity>identities = ContentManager.getUserIdentitiesList(reqEnv);
		
		// The OR spans identities, so a row passes if any of the user's identities admits it. It
		// starts empty and only reaches newFilter if some identity matched.
		SQLLogical logicalORNode = (SQLLogical)factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
		logicalORNode.setSubType(SQLLogical.SubType.OR);
		// The lookup uses the filter node type code, so only RMEmbeddedFilter descendants come
		// back and the casts in the helpers hold.
		IXQEQueryNode[]embeddedFilters = node.getDescendantsOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER, false);
        List<RMEmbeddedFilter> addedFilters = new ArrayList<RMEmbeddedFilter>();
		for (ICMSessionIdentity cmIdentity : identities) 
        {
			List<RMEmbeddedFilter> securityFilters = getSecurityFilters(embeddedFilters, cmIdentity, environment);
			// Several filters matching one identity must all hold for that identity, so they are
			// ANDed before joining the OR.
			if (securityFilters.size() > 1) 
			{ 
				//need to combine all of them using an AND node then add that to the logicalORNode
				SQLLogical logicalANDNode = combineAndFilters(factory, securityFilters);
				//add the combined AND node to the OR node
				logicalORNode = addFilterClauseToSQLLogical(factory, logicalORNode, (IXQEQueryNode)logicalANDNode);
			}
			else
			{
				if(!securityFilters.isEmpty())
            	{
                    RMEmbeddedFilter securityFilter = securityFilters.get(0);
                
                    // check to see if we have the same filter twice
                    if (! uniqueFilterExpression(addedFilters,securityFilter))
                    {
                        continue;
                    }
                    
    				String filterBasedOn = securityFilter.getBasedOnSearchPath();
    				// A null or empty based-on path means the filter stands alone. Otherwise it is
    				// ANDed with the expression of the filter it is based on.
    				if (filterBasedOn != null && filterBasedOn.length() > 0)
    				{
    					SQLLogical logicalANDNode =	(SQLLogical)factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
    					logicalANDNode.setSubType(SQLLogical.SubType.AND);				
    					// This returns null when no filter has that identity path, and the null is
    					// then deep-copied as the second AND child.
    					IXQEQueryNode basedOnFilterExpression = getBasedOnFilterExpression(environment, embeddedFilters, filterBasedOn);
    					
    					//add the filter for the current identity to the AND node
						logicalANDNode.addChild(factory.deepCopyNode(securityFilter.getChild(0)));
						//add the "Based on" filter to the AND node
						logicalANDNode.addChild(factory.deepCopyNode(basedOnFilterExpression));
						//add the AND node to the main OR node
						logicalORNode = addFilterClauseToSQLLogical(factory, logicalORNode, (IXQEQueryNode)logicalANDNode);
    				}
    				else
    				{
    					//add the filter for the identity to the OR node
    					logicalORNode = addFilterClauseToSQLLogical(factory, logicalORNode, factory.deepCopyNode(securityFilter.getChild(0)));
    				}
                    
                    addedFilters.add(securityFilter);
            	}
			}
		}

		// With exactly one clause the OR is attached and then extracted, leaving the clause
		// directly under newFilter. With zero clauses nothing is added, so no identity match means
		// no security clause at all.
		if (logicalORNode.getChildren().length == 1)
		{
			newFilter.addChild(logicalORNode);
			// a single clause needs no OR wrapper
			logicalORNode.extract();
		}
		else if (logicalORNode.getChildren().length > 1)
		{
			newFilter.addChild(logicalORNode);
		}
	}

    /**
     * securityFilters must contain 2 or more elements
     */
	private static SQLLogical combineAndFilters(XQENodeFactory factory,
			List<RMEmbeddedFilter> securityFilters)
	{
		SQLLogical logicalANDNode =	(SQLLogical)factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
		logicalANDNode.setSubType(SQLLogical.SubType.AND);
		logicalANDNode.addChild(factory.deepCopyNode(securityFilters.get(0).getChild(0)));
		for (int i=1; i<securityFilters.size(); i++)
		{
			// The first pass fills the initial AND's second slot. Each later pass wraps the node
			// built so far in a new AND.
			if (i != 1)
			{
				SQLLogical tmp = logicalANDNode;
				logicalANDNode =	(SQLLogical)factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
				logicalANDNode.setSubType(SQLLogical.SubType.AND);
				logicalANDNode.addChild(tmp);
			}
			RMEmbeddedFilter securityFilter = securityFilters.get(i);
			logicalANDNode.addChild(factory.deepCopyNode(securityFilter.getChild(0)));
		}
		return logicalANDNode;
	}
    
    /**
     * Check to see if two filters have the same expression and are based on the same filter.  In this case, we drop one of
     * the duplicated filters.
     * 
     * @param addedFilters the filters added so far
     * @param securityFilter the filter to check
     * @return false if the filter duplicates one already added
     */
    private static boolean uniqueFilterExpression(List<RMEmbeddedFilter> addedFilters, RMEmbeddedFilter securityFilter)
    {
        // This is an identity match via the inherited equals. The same node found for two
        // identities is added only once.
        if (addedFilters.contains(securityFilter))
        {
            return false;
        }
        String exp = (String)securityFilter.getPropertyValue("originalExpression");
        // Filters without an original expression are never treated as textual duplicates.
        if (exp != null && !exp.isEmpty())
        {
            for (RMEmbeddedFilter filter : addedFilters)
            {
                String obj =(String)filter.getPropertyValue("originalExpression");
                if (exp.equals(obj))
                {
                    // so the expressions are the same
                    //
                    if (MoserModuleUtil.stringEquals(filter.getBasedOnSearchPath(), securityFilter.getBasedOnSearchPath()))
                    {
                        // and they are based on the same filter so drop the current one
                        //
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Gets all matching embedded filters.
     */
	private static List<RMEmbeddedFilter> getSecurityFilters( IXQEQueryNode[] embeddedFilters, ICMSessionIdentity cmIdentity, PlanningEnvironment environment)
	{
		ArrayList<RMEmbeddedFilter> ret = new ArrayList<RMEmbeddedFilter>();
		for (IXQEQueryNode ef : embeddedFilters)
		{
			RMEmbeddedFilter embeddedFilter = (RMEmbeddedFilter) ef;
			// An identity path takes precedence. The model view reference is consulted only when
			// no identity path is set.
			if (embeddedFilter.getIdentitySearchPath() != null)
			{
				if (cmIdentity.getIdentity().equals(embeddedFilter.getIdentitySearchPath()))
				{
					ret.add(embeddedFilter);
				}
			}
			else if (embeddedFilter.getModelViewReference() != null)
			{
				// The accessible views are fetched again for every filter without an identity
				// path. A null set matches nothing.
				Set<String> accessibleViews = ContentManager.getModelViews(environment.getRequestEnvironment(), environment.getRequestEnvironment().getModelPath());
				if (accessibleViews!= null && accessibleViews.contains(embeddedFilter.getModelViewReference()))
				{
					ret.add(embeddedFilter);
				}
			}
		}		
		return ret;
	}

    /**
     * Gets the filter expression for a given search path by finding the filter whose identity search path
       matches basedOnSearchPath.  If that filter is itself based on another filter, the expressions are
       combined with AND recursively.  Returns null if no filter matches.
     */
	public static IXQEQueryNode getBasedOnFilterExpression(
			PlanningEnvironment environment,
			IXQEQueryNode[] securityFilters, String basedOnSearchPath)
	{
		for (IXQEQueryNode securityFilter : securityFilters)
		{
			// Only the first filter whose identity path equals basedOnSearchPath is used. The
			// recursion follows based-on links and does not stop if they form a cycle.
			if (basedOnSearchPath.equals(((RMEmbeddedFilter)securityFilter).getIdentitySearchPath()))
			{		
				String newBasedOnSearchPath = ((RMEmbeddedFilter)securityFilter).getBasedOnSearchPath();				
				if (newBasedOnSearchPath != null && newBasedOnSearchPath.length() > 0)
				{					
					// The children are linked directly, not copied. The caller deep-copies the
					// assembled result.
					IXQEQueryNode filterExpression = securityFilter.getChild(0);
					IXQEQueryNode basedOnExpression= getBasedOnFilterExpression(environment, securityFilters, newBasedOnSearchPath);
					SQLLogical logicalNode = (SQLLogical)environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLLOGICAL);
					logicalNode.setSubType(SQLLogical.SubType.AND);
					logicalNode.addChild(filterExpression);
					logicalNode.addChild(basedOnExpression);					
					return logicalNode;
				}
                else
                {
                    return securityFilter.getChild(0);
                }
			}
		}		
		return null;
	}

	private static final String PROP_VIEW_REF="modelViewReference"; 
    /**
     * Get the model view reference for an embedded filter. 
     */
	private String getModelViewReference()
	{
		return (String) getPropertyValue(PROP_VIEW_REF);
	}

    /**
     * Set the view reference associated with an embedded filter.
     * @param modelViewReference The model view reference.
     */
	public void setModelViewReference(String modelViewReference)
	{
		setPropertyValue(PROP_VIEW_REF, modelViewReference);
	}
    

}
