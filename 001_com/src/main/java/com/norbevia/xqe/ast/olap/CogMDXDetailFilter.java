package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.HierarchyWrapper;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Detail filter node whose routing between the MDX query and a relational provider is decided once
 * and cached in supportedBy; many overrides below switch off MDX checks when the filter goes
 * relational.
 */
public final class CogMDXDetailFilter extends AbstractMDXNode
{
	// The property holding the set of DMR hierarchies referenced by this filter.
	public static final String PROP_REFERENCED_DMR_HIERARCHIES = "PROP_REFERENCED_DMR_HIERARCHIES";
	
	/**
	 * A property of a DetailFilter node that indicates that this filter on a hierarchy
	 * should be exluded because it is a duplicate filter over a filter for the same hierachy.
	 */
	public static final String DMR_DUPLICATE_HIERARCHY_FILTER = "isDMRDuplicateFilterOnHierarchy";
	
	/**
	 * Only presence matters for this property: isModelFilter reports true whenever any value is
	 * stored under it.
	 */
	private static final String PROP_MODEL_FILTER = "modelFilter";
	
	/**
	 * 0=NOT_DEFINED, 1=MDXQUERY, 2=RELATIONALQUERY
	 */
	public enum TypeOfQuery
	{
		NOT_DEFINED,MDXQUERY,RELATIONALQUERY
	}
	/**
	 * Starts as NOT_DEFINED and is resolved lazily by pushDetailFiltertoMDXQuery; once set to
	 * MDXQUERY or RELATIONALQUERY it is never recomputed.
	 */
	private TypeOfQuery supportedBy;

	
	private static final String PROP_OBJ_MODEL_DIMENSION = "modelDim";
	private static final String PROP_OBJ_FILTER_OWNER = "filterOwner";

	private static final String PROP_BOOLEAN_POST_AUTO_AGGREGATION = "postAutoAggregation";
	
	/**
	 * Constructor.
	 */
	public CogMDXDetailFilter()
	{
		setSupportedBy(TypeOfQuery.NOT_DEFINED);
	}

	/**
	 * @see IXQEQueryNode#getType
	 */
	public int getType()
	{
		return OLAPNodeTypeEnum.COGMDX_DETAILFILTER;
	}

	/**
	 * What is the type of supported query:
	 * @return TypeOfQuery
	 */
	public TypeOfQuery getSupportedBy()
	{
		return supportedBy;
	}

	
	/**
	 * 
	 * Sets the type of query supported: MDX or relational
	 * @param aTypeOfQuery
	 */
	public void setSupportedBy(final TypeOfQuery aTypeOfQuery)
	{
		supportedBy = aTypeOfQuery;
	}
	
	/**
	 * Is this node of a specific category or super category.
	 * @param category int
	 * @return boolean
	 */
	public boolean isOfCategory(final int category)
	{
		if (category == OLAPNodeTypeEnum.COGMDX_DETAILFILTER)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}
	
	/** Return the text name of this node.
	 * @return String
	 */
	public String getMDXTextName()
	{
		return "DETAILFILTER";
	}

	/**
	 * Does this node have a valid planning structure to be considered a valid
	 * query.
	 *
	 * @return the ID of the error (if there is one).
	 */
	public int isValidPlannedQuery()
	{
		// A filter routed to the relational provider is reported as valid (-1) without checking
		// its MDX structure; otherwise this node's id is returned as the error.
		if (pushDetailFilterToRelationalProvider())
		{
			return -1;
		}
		else
		{
			return super.getId();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getMinimumNumberChildren()
	 */
	public int getMinimumNumberChildren()
	{
		return 1;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getRequiredCategoriesForChildAtIndex(int)
	 */
	public int[] getRequiredCategoriesForChildAtIndex(final int index)
	{
		final int required[];

		// Only index 0 accepts a child; any other index gets an empty category list, so extra
		// children fail category validation.
		if (index == 0)
		{
			// only a boolean expression can be a child.
			required = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION };
		}
		else
		{
			// don't allow anything else.
			required = new int[0];
		}

		return required;
	}   
	
	/**
	 * Returns true when the filter goes into the MDX query. The first call caches the decision, so
	 * later changes to the parent, cube or properties do not change the routing.
	 */
	public boolean pushDetailFiltertoMDXQuery()
	{
		TypeOfQuery aQueryType = this.getSupportedBy();

		if (aQueryType == TypeOfQuery.NOT_DEFINED)
		{
			if (shouldBePushedToMDXQuery())
			{
				aQueryType = TypeOfQuery.MDXQUERY;
			}
			else
			{
				aQueryType = TypeOfQuery.RELATIONALQUERY;
			}

			setSupportedBy(aQueryType);
		}
		return (aQueryType == TypeOfQuery.MDXQUERY);
	}
	
	/**
	 * <p>
	 * This method is used to determine whether a detail filter should be pushed to an MDX query or
	 * to a relational provider.
	 * </p>
	 */
	public boolean shouldBePushedToMDXQuery()
	{
		boolean returnValue = false;
		
		// Get the Parent, which should be the MDXQuery.
		IXQEQueryNode parent = getParent();
		// Only a parent of type 1002 is treated as the MDX query; any other parent, or none,
		// routes the filter to the relational subquery.
		if (parent != null && parent.getType() == OLAPNodeTypeEnum.MDX_QUERY)
		{
			final MDXQuery query = (MDXQuery) parent;
			final MDXFromCube from = query.getMDXFrom();
			if (from == null)
			{
				return false;
			}

			final ICube cube = from.getCube();
			
			if (cube == null)
			{
				return false;
			}
			// Order of checks matters: a multidimensional source wins first, then master detail
			// filters, and only then the relational conversion test.
			if (cube.getModelDataSource().isMultidimensional())
			{
				// If the source is OLAP, all filters are push-able;
				// non-olap is treated as relational.
				returnValue = true;
			}
			else if (isMasterDetailFilter() == true)
			{
				// Master detail filters should always be pushed to MDX query
				returnValue = true;
			}
			else
			{
				final boolean aPostAutoAggregationValue = getPostAutoAggregation();

				// All three conditions must hold for the relational subquery: no post auto
				// aggregation, every OLAP function convertible, and a simple single-hierarchy
				// filter.
				if (!aPostAutoAggregationValue && allOLAPFunctionsCanBeConvertedToRelationalExpr() && !isComplexHierarchyFilter())
				{
					// If it can translate all the olap functions in to relational, then we should use the
					// subquery approach.
					returnValue = false;
				}
				else
				{
					// All other detail filters go into the MDX query
					returnValue = true;
				}
			}
		}
		else
		{
			// Return Subquery by default with no parent present. 
			returnValue = false;
		}
		return returnValue;
	}
	
	/**
	 * Does this filter reference a hierarchy through a bound model identifier.
	 */
	public boolean containsHierarchyExpression()
	{
		// A filter flagged as a DMR slicer is never treated as referencing a hierarchy.
		if (getPropertyValue("dmrSlicer") != null && getPropertyValue("dmrSlicer") == Boolean.TRUE)
			return false;

		IXQEQueryNode[] nodes = getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
		for(IXQEQueryNode node : nodes)
		{
			IMetadata data = ((V5BoundModelIdentifier)node).getMetadata();
			if(data != null && data instanceof HierarchyWrapper)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * This method is used to determine whether a detail filter is a complex hierarchy filter. 
	 * It should be pushed to a subquery. 
	 * </p>
	 */
	public boolean isComplexHierarchyFilter()
	{
		// Returns true as soon as the filter references more than one distinct hierarchy, nests
		// the hierarchy reference in other expressions, or mixes levels; a filter with no
		// hierarchy reference is not complex.
		if (getPropertyValue("dmrSlicer") != null && getPropertyValue("dmrSlicer") == Boolean.TRUE)
			return false;

		// First find all bound model identifier nodes that point to hierarchies
		IXQEQueryNode boundNodes[] = getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);

		// Check if all hierarchies are the same else return true
		V5BoundModelIdentifier compareNode = null;
		for (IXQEQueryNode aBoundNode : boundNodes)
		{
			IMetadata data = ((V5BoundModelIdentifier) aBoundNode).getMetadata();
			if (data != null && data instanceof HierarchyWrapper)
			{
				if (compareNode == null)
				{
					compareNode = (V5BoundModelIdentifier) aBoundNode;
				}
				else if (!(compareNode.getMetadata().equals(data)))
				{
					return true;
				}
			}
		}

		// No bound identifier resolved to a hierarchy, so there is nothing complex to check.
		if (compareNode == null)
		{
			return false;
		}
		IHierarchy hierarchy = (IHierarchy) compareNode.getMetadata();

		// Find parent of this node now
		IXQEQueryNode parentNode = compareNode.getParent();
		// One wrapping node of type 201086 is skipped so the check below looks at the expression
		// containing it.
		if (parentNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN)
		{
			parentNode = parentNode.getParent();
		}

		// The enclosing expression must be of type 201011 or 201013 and be a direct child of this
		// filter; anything else counts as complex.
		if (parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_IN_EXP && parentNode.getType() != V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP)
		{
			return true;
		}
		else
		{
			IXQEQueryNode grandParentNode = parentNode.getParent();
			if (grandParentNode != this)
			{
				return true;
			}
		}

		// Three conditions have been passed
		// 1. All hierarchies are the same
		// 2. The members expression is a direct child of this filter
		// 3. This hierarchy is not inside any other function or expression
		// This concludes that we have a simple filter
		// Just do one more check to verify that the levels are same
		IXQEQueryNode mUniqueNodes[] = parentNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, false);

		ILevel anyLevel = null;
		// Every member unique name under that expression must resolve to the same level of the
		// same hierarchy; a non-level member, another hierarchy or a second level makes the filter
		// complex.
		for (IXQEQueryNode aNode : mUniqueNodes)
		{
			V5BoundMemberUniqueName mUniqueName = (V5BoundMemberUniqueName) aNode;
			IMetadata data = mUniqueName.getMetadata();
			if (data instanceof ILevel)
			{
				ILevel aLevel = (ILevel) data;

				if (aLevel.getHierarchy().equals(hierarchy))
				{
					if (anyLevel == null)
					{
						anyLevel = aLevel;
					}
					else if (!(anyLevel.equals(aLevel)))
					{
						return true;
					}
				}
				else
				{
					return true;
				}
			}
			else
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Can every OLAP function in this filter be translated into a relational expression.
	 */
	private boolean allOLAPFunctionsCanBeConvertedToRelationalExpr()
	{
		return DMRUtilities.allOLAPFunctionsCanBeConvertedToRelationalExpr(this);
	}
	
	// Return true if it is supported by a relational data source.
	public boolean pushDetailFilterToRelationalProvider()
	{
		// Basically, all detail filters go to the relational provider except for
		// those that must be handled by the MDX server.
		boolean pushToRelationalProvider;
		// Defined purely as the negation of the cached MDX decision, so calling it also fixes
		// supportedBy.
		boolean pushToMDXProvider = pushDetailFiltertoMDXQuery();
		pushToRelationalProvider = !pushToMDXProvider;
		return pushToRelationalProvider;
	}

    /**
     * @see AbstractMDXNode#getInvalidMDXDescendantNodeBottomUpOrder()
     */
    public IXQEQueryNode getInvalidMDXDescendantNodeBottomUpOrder()
    {
    	// If we're to be pushed to the relational, then skip the Invalid MDX descendant test
    	// because we expect that the MDX won't parse.
    	if (pushDetailFilterToRelationalProvider())
    	{
    		// Relational filters are expected not to parse as MDX, so no invalid descendant is
    		// reported.
    		return null;
    	}
    	else
    	{
            return super.getInvalidMDXDescendantNodeBottomUpOrder();
    	}
    }

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#validateChildCategories()
	 */
	public boolean validateChildCategories()
	{
		// If we're running against relational, then bypass the child category checks
		// which don't apply to relational node types.
		boolean validateChildCategories;
		if (pushDetailFilterToRelationalProvider())
		{
			validateChildCategories = true;
		}
		else
		{
			validateChildCategories = super.validateChildCategories();
		}
		
		return validateChildCategories;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getLowestReferencedLevel(com.norbevia.xqe.metadata.IHierarchy)
	 */
	public ILevel getLowestReferencedLevel( final IHierarchy hier)
	{
		// If we're running against relational, then bypass the child category checks
		// which don't apply to relational node types.
		ILevel value;
		if (pushDetailFilterToRelationalProvider())
		{
			// Relational filters report no referenced level, keeping them out of MDX level
			// analysis.
			value = null;
		}
		else
		{
			value = super.getLowestReferencedLevel(hier);
		}
		
		return value;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getHighestReferencedLevel(com.norbevia.xqe.metadata.IHierarchy)
	 */
	public ILevel getHighestReferencedLevel( final IHierarchy hier)
	{
		// If we're running against relational, then bypass the child category checks
		// which don't apply to relational node types.
		ILevel value;
		if (pushDetailFilterToRelationalProvider())
		{
			value = null;
		}
		else
		{
			value = super.getHighestReferencedLevel(hier);
		}
		
		return value;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getInvalidDescendantNode()
	 */
	public IXQEQueryNode getInvalidDescendantNode()
	{
		// If we're running against relational, then bypass the child category checks
		// which don't apply to relational node types.
		IXQEQueryNode value;
		if (pushDetailFilterToRelationalProvider())
		{
			value = null;
		}
		else
		{
			value = super.getInvalidDescendantNode();
		}
		
		return value;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#throwOnInvalidChildCategories()
	 */
	public void throwOnInvalidChildCategories()
	{
		// If we're running against relational, then bypass the child category checks
		// which don't apply to relational node types.
		if (pushDetailFilterToRelationalProvider())
		{
		}
		else
		{
			super.throwOnInvalidChildCategories();
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getReferencedHierarchies(java.util.Set, java.util.Set)
	 */
	public void getReferencedHierarchies(Set<IHierarchy> hiers, Set<AbstractMDXNode> set)
	{
		// If we're running against relational, then bypass the child category checks
		// which don't apply to relational node types.
		if (pushDetailFilterToRelationalProvider())
		{
		}
		else
		{
			// Relational filters add nothing to the referenced hierarchy sets.
			super.getReferencedHierarchies(hiers, set);
		}
	}

	/**
	 * Return the associated modelDimension with the filter
	 * @return IDimension
	 */
	public IDimension getDimensionFromModel()
	{
		return (IDimension) getPropertyValue(PROP_OBJ_MODEL_DIMENSION);
	}

	/**
	 * 
	 * Set the model dimension property
	 * @param modelDimension
	 */
	public void setDimensionFromModel(final IDimension modelDimension)
	{
		setPropertyValue(PROP_OBJ_MODEL_DIMENSION, modelDimension);
	}
	
	/**
	 * Return the FilterOwner
	 * @return IMetadata
	 */
	public IMetadata getFilterOwner()
	{
		return (IMetadata) getPropertyValue(PROP_OBJ_FILTER_OWNER);
	}

    /**
     * Sets the FilterOwner property value
     * @param filterOwner IMetadata
     */
	public void setFilterOwner(IMetadata filterOwner)
	{
		setPropertyValue(PROP_OBJ_FILTER_OWNER, filterOwner);
	}
	
	/**
	 * Returns the DMR hierarchies referenced by this filter, or an empty set if none were set.
	 */
	@SuppressWarnings("unchecked")
	public Set<IHierarchy> getReferencedDMRHierarchies()
	{
		// When unset a new empty set is returned but not stored, so adding to it does not change
		// the filter; use setReferencedDMRHierarchies to keep changes.
		Set<IHierarchy> hiers = (Set<IHierarchy>) getPropertyValue(PROP_REFERENCED_DMR_HIERARCHIES);
		if (hiers == null)
		{			
			hiers = new LinkedHashSet<IHierarchy>();
		}
		return hiers;
	}
	
	/**
	 * Sets the DMR hierarchies referenced by this filter.
	 */
	public void setReferencedDMRHierarchies(Set<IHierarchy> hiers)
	{
		setPropertyValue(PROP_REFERENCED_DMR_HIERARCHIES, hiers);
	}
	
	/** Sets a property on this node that indicates that this filter was created as a model filter.
	 */
	public void setIsModelFilter()
	{
		setPropertyValue(PROP_MODEL_FILTER, "true");
	}
	
	/** Returns a boolean flag that indicates the node was created as a model filter.
	 */
	public boolean isModelFilter() 
	{
		String aFilterFlag = (String) getPropertyValue(PROP_MODEL_FILTER);
	
		if (aFilterFlag == null)
		{
			return false;
		}
		return true;
	}
	

	/**
	 * sets the original expression string of the filter
	 * @param aStr
	 */
    public void setOriginalExpression(String aStr)
	{
		// Passing null removes the property so getOriginalExpression returns null again.
		if (aStr != null)
		{
			setPropertyValue("originalExpression", aStr);
		}
		else
		{
			removeProperty("originalExpression");	
		}
	}
    
    /** Returns the original expression string of the filter **/
    public String getOriginalExpression()
    {
		return (String) getPropertyValue("originalExpression");
    }

    /**
     * Get the post Auto Aggregation Value. Defaults to false when not set.
     * @return The postAutoAggregation value.
     */
	public boolean getPostAutoAggregation()
	{
		boolean ret = false;

		Boolean value = (Boolean) getPropertyValue(PROP_BOOLEAN_POST_AUTO_AGGREGATION);

		if (null != value)
		{
			ret = value.booleanValue();
		}

		return ret;
	}
	
	public void setPostAutoAggregation(boolean value)
	{
		// Stored as a Boolean; getPostAutoAggregation reads false when the property is absent.
		setPropertyValue(PROP_BOOLEAN_POST_AUTO_AGGREGATION, value);
	}

	/**
	 * Is this a detailfilter configured as a master detail link.
	 * @return
	 */
	public boolean isMasterDetailFilter()
	{
	    // master detail filters are configured using the detail property.
		Boolean value = (Boolean) this.getPropertyValue("masterDetailDFilter");
		if (value == null)
		{
			return false;
		}
		return value.booleanValue();
	}
	
	/**
	 * Flag this as a filter created for a master detail link.
	 * @param booleanValue
	 */
	public void setMasterDetailFilter(boolean booleanValue)
	{
		// master detail filters are configured using the detail property.
		if (booleanValue)
		{
			setPropertyValue("masterDetailDFilter", Boolean.TRUE);
		}
		else
		{
			removeProperty("masterDetailDFilter");
		}
	}

	/**
	 * Accessor to get a description of the master detail link this filter was generated for.
	 * @return
	 */
	public String getMasterDetailLinkDescription()
	{
		String value = (String) this.getPropertyValue("masterDetailLinkDescription");
		return value;
	}
	
	/**
	 * Sets a description of the link that caused this filter to be generated.
	 * @param s
	 */
	public void setMasterDetailLinkDescription(String s)
	{
		if (s == null)
		{
			removeProperty("masterDetailLinkDescription");
		}
		else
		{
			setPropertyValue("masterDetailLinkDescription", s);
		}
	}
}
