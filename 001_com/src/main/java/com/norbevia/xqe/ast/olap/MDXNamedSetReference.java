/*
 * Represents a reference to a named set inside an MDX query tree. The definition node is attached
 * with bind and stored as a property of this node, and nearly every set query is forwarded to that
 * definition: hierarchy and level info, projection and emptiness checks, duplicates, ordering and
 * OOM. Because of this forwarding, bind must be called before those methods; until then
 * getDefinition returns null and they throw a NullPointerException. Text and XML output contain
 * only the definition's unique name. Descendant searches enter the definition only when
 * followNamedSetDefinitions is set.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class MDXNamedSetReference extends AbstractMDXSet 
{
    /**
     * Property key that bind and getDefinition share to store and read the bound definition node.
     */
    public static final String PROPERTY_NAMED_SET_DEFINITION = "definition";

    /**
     * Association from this node to a node.
     * @param definition
     */
    public void bind(MDXNamedSetDefinition definition)
    {
        // The definition is stored as a property value. bind does not add it as a child, so
        // ordinary child traversal of this node does not reach it.
        setPropertyValue(PROPERTY_NAMED_SET_DEFINITION,definition);

    }

    /**
     * @return MDXNamedSetDefinition bound to this node, or null if not bound.
     */
    public MDXNamedSetDefinition getDefinition()
    {
        // The cast is sound only because bind is the one shown writer of this key, and it accepts
        // only an MDXNamedSetDefinition.
        return (MDXNamedSetDefinition)getPropertyValue(PROPERTY_NAMED_SET_DEFINITION);
    }
    
	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() 
	{
		return OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE;
	}

	/**
	 * @see com.norbevia.xqe.ast.AbstractXQEQueryNode#dumpExtraInfo(XQETrace,boolean)
	 */
	public void dumpExtraInfo(XQETrace trace, boolean formatted) 
	{
		trace.attribute("type", "qs:namedSet");
        // This null guard lets an unbound reference still be traced. Most other methods
        // dereference the definition without a check.
        if(this.getDefinition() != null)
        {
            trace.attribute("name", getDefinition().getUniqueName());
        }
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isOfCategory(int)
	 */
	public boolean isOfCategory(int category) 
	{
		if(category == OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE)
		{
			return true;
		}
		return super.isOfCategory(category);
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#getUniqueName()
	 */
	public String getUniqueName() 
	{
		// The reference has no name of its own. It takes the bound definition's unique name, so
		// two references to one definition report the same name.
		return getDefinition().getUniqueName();
	}

    
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#writeFormattedText(StringBuilder)
	 */
	public void writeFormattedText(StringBuilder buffer) 
	{
        // The text form is just the definition's unique name. A definition named [TopSales] writes
        // [TopSales], and the set expression is not expanded inline.
        String nativeExpressionName = this.getDefinition().getUniqueName();
        buffer.append(nativeExpressionName);
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
	 */
	public void dumpFormattedXMLQuery(XQETrace trace) 
	{
		// Emits apply, an empty namedSet element and a cn element of type xsd:string holding the
		// unique name, then closes apply.
		trace.beginElement("apply", -1);
		
		//Write the namedSet operator name
		trace.beginElement("namedSet", -1);
		trace.endElement();		
		
		//Write the unique name of the named set
		trace.beginElement("cn", -1);
        trace.attribute("type", "xsd:string");   
        trace.data(this.getDefinition().getUniqueName());
		trace.endElement();
		
		trace.endElement();
	}


	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#getHierarchyInfo()
	 */
	public MDXHierInfo getHierarchyInfo() 
	{
		return getDefinition().getHierarchyInfo();
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#getLevelInfo(IHierarchy)
	 */
	protected MDXLevelInfo getLevelInfo(IHierarchy hier) 
	{
		return getDefinition().getLevelInfo(hier);
	}
    
    
	/**
	 * @see com.norbevia.xqe.ast.AbstractXQEQueryNode#isValidPlannedQuery()
	 */
	public int isValidPlannedQuery()
	{
        // Starts from this node's id and changes it to -1 only when the reference and its
        // definition have the same MDX_QUERY ancestor. If either node lacks such an ancestor, the
        // id is returned unchanged.
        int status = this.getId();
        
        //Get the ancestor of MDXNamedSetReference
        IXQEQueryNode myParent =  this.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        //Get the ancestor of the NamedSetDefinition bound.
        IXQEQueryNode itsParent = (this.getDefinition()).getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        if(myParent != null && itsParent != null)
        {
            // The two ancestors are matched by id, not by object identity.
            if(myParent.getId().equals(itsParent.getId()))
            {
                //This named set reference & named set has the same MDXQuery parents
                status = -1;
            }
        }
        
        return status;
	}    

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#isContextDependent(AbstractMDXNode)
	 */
	protected boolean isContextDependent(AbstractMDXNode contextBoundary)	{
		// A reference is never reported as context dependent, whatever boundary is passed.
		return false;
	}
	
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#isContextDependent(IHierarchy, AbstractMDXNode)
	 */
	protected boolean isContextDependent(IHierarchy hier, AbstractMDXNode contextBoundary)	{
		// Like the overload above, this returns false for every hierarchy and boundary.
		return false;
	}
    
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsCalculatedMember()
	 */
	public boolean projectsCalculatedMember() 
	{
		 return getDefinition().projectsCalculatedMember();
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsNonCalculatedMember()
	 */
	public boolean projectsNonCalculatedMember() 
	{
		 return getDefinition().projectsNonCalculatedMember();
	}
 
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean)
	 */
	public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean additionalCriteria) 
	{
		 // The definition is always asked with additionalCriteria set to true; the caller's value
		 // is not passed on.
		 return getDefinition().projectsOnlyAscendantsOrDescendantsOfCurrentMember(true);
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#couldResolveToEmptySet(boolean, boolean, boolean)
	 */
	public boolean couldResolveToEmptySet(boolean checkCalculatedMembersOnOLAPProvider, boolean checkRagged, boolean checkNonEmptyOnOLAPProvider) 
	{
        // The provider-level check runs first and short-circuits. Only when it returns false is
        // the definition consulted, with the NONEMPTY flag forced to true.
        if(this.couldResolveToEmptySetForProvider(checkNonEmptyOnOLAPProvider))
        {
            return true;
        }
        else
        {
            return this.getDefinition().couldResolveToEmptySet(checkCalculatedMembersOnOLAPProvider, checkRagged, true/*always check NONEMPTY */);
        }
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isFilteringOperator(boolean)
	 */
	public boolean isFilteringOperator(boolean checkProviderSupport)
	{
		return this.getDefinition().isFilteringOperator(true/* always check provider support */);
	}
    
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isNotReplaceableWithHierarchize()
	 */
	public boolean isNotReplaceableWithHierarchize()
	{
        // Returns true for every reference, so a named set reference is never replaced with a
        // Hierarchize.
        return true;
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsDuplicates()
	 */
	public boolean projectsDuplicates() 
	{
		return getDefinition().projectsDuplicates();
	}
	
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isHierarchized()
	 */
	public boolean isHierarchized() 
	{
		return getDefinition().isHierarchized();
	}
	
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsAtMostOneTuple()
	 */
	public boolean projectsAtMostOneTuple()
	{
		return getDefinition().projectsAtMostOneTuple(); 
	}


	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#isSameExpression(IXQEQueryNode, boolean)
	 */
	public boolean isSameExpression(IXQEQueryNode expr, boolean compareCalcDefinition)
	{
		// The type comparison guards the cast below. Any node of a different type is unequal, with
		// no cast attempted.
		if(getType() != expr.getType())
		{
			return false;
		}
		else
		{
			MDXNamedSetReference nsubRef = (MDXNamedSetReference)expr;
            // Equality is decided by the two bound definitions. Two distinct reference nodes bound
            // to equivalent definitions therefore count as the same expression.
            return this.getDefinition().isSameExpression(nsubRef.getDefinition(), compareCalcDefinition);
 		}
	}

    
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#getReferencedHierarchies(java.util.Set, java.util.Set)
     * 
	 * @param hierarchiesFound Set to store the hierarchies that were found. The set contains no duplicates.
	 * @param visitedNodes Set to store the nodes that were already visited.
	 * 
	 */
	public void getReferencedHierarchies(Set<IHierarchy> hierarchiesFound, Set<AbstractMDXNode> visitedNodes) 
	{
		// This node adds no hierarchies itself. All found hierarchies, and the visited-node
		// bookkeeping, come from the definition.
		getDefinition().getReferencedHierarchies(hierarchiesFound, visitedNodes);
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfTypes(int[], boolean, boolean, boolean, boolean, boolean)
	 */
	public List<AbstractMDXNode> getDescendantsOfTypes(int[] types,
													   boolean checkCalculatedMemberDefinitions,
													   boolean followNamedSetDefinitions,
													   boolean checkScopingNodes,
													   boolean stopSearch,
													   boolean includeEqualNode)
	{
		List<AbstractMDXNode> found =
			super.getDescendantsOfTypes(types, checkCalculatedMemberDefinitions, followNamedSetDefinitions, checkScopingNodes, stopSearch, includeEqualNode);

		// The definition is searched only when followNamedSetDefinitions is true. It is searched
		// with includeEqualNode true, so the definition node itself is returned if it matches one
		// of the types.
		if (followNamedSetDefinitions) {
			// The definition's matches are appended after those from the normal child search, in
			// the same list.
			found.addAll(getDefinition().getDescendantsOfTypes(types, checkCalculatedMemberDefinitions, followNamedSetDefinitions, checkScopingNodes, stopSearch, true));
		}

		return found;
	}

	/**
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfCategories(int[], boolean, boolean , boolean, boolean, boolean )
	 */
	public List<AbstractMDXNode> getDescendantsOfCategories(int[] categories,
        												    boolean followCalculatedMemberDefinitions,
        										    		boolean followNamedSetDefinitions,
        										    		boolean checkScopingNodes,
        												    boolean stopSearch,
        												    boolean includeEqualNode)
	{
		List<AbstractMDXNode> found = super.getDescendantsOfCategories(categories, followCalculatedMemberDefinitions, followNamedSetDefinitions, checkScopingNodes, stopSearch, includeEqualNode);
        
		// As with the type search, the definition is entered only on request and may itself be
		// included when its category matches.
		if (followNamedSetDefinitions) {

			found.addAll(getDefinition().getDescendantsOfCategories(categories, followCalculatedMemberDefinitions, followNamedSetDefinitions, checkScopingNodes, stopSearch, true));
		}

		return found;
	}
 
	/**
	 * @param hier the hierarchy to check.
	 * @return true if the bound definition only projects explicit members of <B>hier</B>
	 */
	public boolean projectsOnlyExplicitMembers(IHierarchy hier)	
	{
		// Child categories are validated before forwarding, so an invalid tree fails here and not
		// inside the definition.
		throwOnInvalidChildCategories();

		return getDefinition().projectsOnlyExplicitMembers(hier);
	}

	/**
	 * @param hier the hierarchy to check.
	 * @return true if this set only contains calculated members and they're from <B>hier</B>.
	 */
	public boolean projectsOnlyCalculatedMembers(IHierarchy hier) 
	{
		throwOnInvalidChildCategories();

		return getDefinition().projectsOnlyCalculatedMembers(hier);
	}
	
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isProjectedDescendant(AbstractMDXNode)
	 */
	public boolean isProjectedDescendant(AbstractMDXNode ancestor)
	{
        // The reference counts as a projected descendant of itself. Any other ancestor is checked
        // through the definition.
        if(ancestor == this)
        {
            return true;
        }
        else
        {
            return getDefinition().isProjectedDescendant(ancestor);
        }
	}
    
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isProjectedDescendant(Collection, Collection)
     * 
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isProjectedDescendant(AbstractMDXNode)
	 */
	public void isProjectedDescendant(Collection<IXQEQueryNode> ancestors, Collection<IXQEQueryNode> found)
	{																				                    
        // The caller's ancestors collection is changed in place. When this node is in it, this
        // node is moved into found. For example, with ancestors {this, X}, found gains this,
        // ancestors becomes {X}, and only X is then looked for in the definition.
        if(ancestors.contains(this))
        {
            found.add(this);
            ancestors.remove(this); //remove it from the ancestors.
        }

        //continue finding.
        if(ancestors.size() > 0)
        {
            getDefinition().isProjectedDescendant(ancestors, found);
        }
	}
    
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isRaggedUnbalancedCompensationApplicable()
	 */
	public boolean isRaggedUnbalancedCompensationApplicable()
	{
        return getDefinition().isRaggedUnbalancedCompensationApplicable(); 
    }
    
	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#areIntersectingProjDescendants(AbstractMDXNode, AbstractMDXNode)
	 */
	public boolean areIntersectingProjDescendants(AbstractMDXNode node1,	AbstractMDXNode node2) 
	{
		 return getDefinition().areIntersectingProjDescendants(node1, node2);
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#appendProjectedCalculatedMembers(List)
	 */
	protected void appendProjectedCalculatedMembers( List<MDXCalculatedMemberReference> calcMemberRefs ) 
	{
		// Calculated member references from the definition are appended to the caller's list;
		// nothing from this node itself is added.
		getDefinition().appendProjectedCalculatedMembers(calcMemberRefs);
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#computeOOM(MDXOOMContext)
	 */
	public MDXOOMInfo computeOOM(MDXOOMContext context) 
	{
		// The OOM of a reference is exactly its definition's OOM, with the same context passed
		// through.
		return getDefinition().computeOOM(context);
	}
}
