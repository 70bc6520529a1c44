package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;

/**
 * A MDX operator that projects member[s] from more than one level of a hierarchy. This operator takes 
 * one input argument, namely, a member expression. The result set of this operator contains ascendants
 * of the given member, all the way up to the root of the hierarchy.
 * 
 * <br><br>An example: 
 * <br> "SELECT {Ascendants([member_expression])} ON columns FROM [cube]"
 */
public final class MDXAscendants extends AbstractMDXSetOperator 
{

	/**
	 * Get the {@link #ASCENDANTS} type identifier.
	 * 
	 * @return The {@link #ASCENDANTS} type identifier.
	 */
	public int getType() 
	{
		// 1045 is the ASCENDANTS type code and must match the value tested in isOfCategory.
		return OLAPNodeTypeEnum.MDX_ASCENDANTS;
	}

	/**
	 * Is the node an instance of the given type?
	 * 
	 * @param type
	 *            The candidate type value.
	 * @return If the type value is a value of {@link #ASCENDANTS}, return
	 *         <code>true</code>. If not, delegate upward.
	 */
	public boolean isOfCategory(int type) 
	{
		if (type == OLAPNodeTypeEnum.MDX_ASCENDANTS) 
		{
			return true;
		}
		return super.isOfCategory(type);
	}

	/**
	 * Get the name of the MDX operator represented by this node.
	 * 
	 * @return The name of the operator.
	 */
	public String getMDXTextName() 
	{
		return "ASCENDANTS";
	}

    /**
     * Output the formatted XML version of the query.
     * 
     * @param trace The trace to output to.
     */
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply", -1);
        // Unlike Ancestors, there is a single apply element here, so only one endElement follows
        // the children.
        trace.beginElement("ascendantSet", -1);
        trace.endElement();
		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) 
		{
			getChild(i).dumpFormattedXMLQuery(trace);
		}
        trace.endElement();
    }

	/**
	 * Return the minimum number of required children.
	 * 
	 * @return The minimum number of required children.
	 */
	public int getMinimumNumberChildren() 
	{
		// Only the member argument is required; there is no level bound because the walk always
		// goes to the root.
		return 1;
	}

	/**
	 * An ascendants operator accepts one input argument. The first argument should be a
	 * {@link #MEMBER_EXPRESSION}.
	 * 
	 * @param index
	 *            The index of the requested child.
	 * @return The following are the required category for the children:
	 *         <ul>
	 *         <li>First child: {@link #MEMBER_EXPRESSION}</li>
	 * 		   <li>All other child requests: Return the empty array (<code>new int[0]</code>).</li>
	 *         </ul>
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) 
	{
		int[] categories = null;
		if (index == 0) 
		{
			categories = new int[1];
			categories[0] = OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER;
		} 
		else 
		{
			categories = new int[0];
		}
		return categories;
	}

	/**
	 * Get the hierarchy information for the Ascendants operator. 
	 * <br><br>The Ascendants operator projects only one hierarchy. Return the projected hierarchy within
	 * {@link MDXHierInfo}.
	 * 
	 * @return The hierarchy information of the member expression.
	 */
	public MDXHierInfo getHierarchyInfo() 
	{
		throwOnInvalidChildCategories();
		return ((AbstractMDXMember) getChild(0)).getHierarchyInfo();
	}

	/**
	 * Get level infromation about the projected hierarchy. This information will 
	 * be required by operator like Aggregate.
	 * 
	 * @param hierarchy Hierarchy in context
	 * @return Get the level information associated with the ascendants operator. The operator projects
	 *         only one hierarchy. It just projects all the ascendants of the given member.
	 */
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) 
	{
		throwOnInvalidChildCategories();

		MDXLevelInfo memberInfo = ((AbstractMDXMember) getChild(0)).getLevelInfo(hierarchy);
		// Levels are widened only when the hierarchy is null or is projected by the member;
		// otherwise the member's info is returned as is.
		if ((hierarchy == null) || memberInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
		{

			// More than one projected hierarchy leaves the ascendant walk undefined, so planning
			// fails.
			if (memberInfo.getHierarchyInfo().getNumProjectedHierarchies() != 1)
			{
				// Ascendants of more than one hierarchy are not supported.
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}
			IHierarchy memberHierarchy = memberInfo.getHierarchyInfo().getProjectedHierarchy(0);

			// An ascendants operator can walk up to the root of the hierarchy, all levels above and 
			// including the level of the member expression.
			memberInfo.adjustProjectedLevelsToAscendants(memberHierarchy);
		}
		return memberInfo;
	}

    /**
     * Does this node exclusively project context dependent current members or descendants or ascendants?
     * 
     * examples for true are - 
     * 	<br>Ascendants ( CurrentMember...)
     * <br><br>Note - for "ignoreCalculatedMembers" - refer to the comments in {@link AbstractMDXNode#projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean)}
     * 
     * @param ignoreCalculatedMembers if true, we do not consider calculated members as projecting either
     *  	ascendants or descentants of the current member
     * @return <code>true</code> if the subtree evaluates to an ascendant of the current member
     * This method relies on the correct implementation in {@link MDXMember#isAscendantOrDescendantOfCurrentMember()} 
     */
	public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean ignoreCalculatedMembers)
	{
		throwOnInvalidChildCategories();
		
		return ((AbstractMDXMember) getChild(0)).isAscendantOrDescendantOfCurrentMember();
	}

    /**
     * Does this node project one or more calculated members?
     * This method relies on the correct implementation in {@link MDXMember#isCalculatedMember()} 
     * 
     * @return see if evaluates or resolves to a node that returns a Calculated Member 
     */
    public boolean projectsCalculatedMember()
    {
		throwOnInvalidChildCategories();
		
		return ((AbstractMDXMember) getChild(0)).isCalculatedMember();
    }
    
    /**
	 * Does this node project one non calculated members?
	 * This method relies on the correct implementation in {@link #projectsCalculatedMember()}.
	 * 
	 * @return <code>true</code> if the result set does project one non calculated members, <code>false</code> 
	 * 	       if the result set does not project non calculated members.
     */
	public boolean projectsNonCalculatedMember() 
	{
		return !projectsCalculatedMember();
	}
    
    /**
     * Does the subtree project duplicate members for any hierarchy ?
     * @return true if ascendants has one or more duplicate members for a hierarchy in the result set
     */
    public boolean projectsDuplicates() 
    {
    	// One member's ascendant chain contains no repeated members.
    	return false;
    }

    /**
     * Could the node evaluate to be the empty set?
     * 
     * @param ignoreTags flag to ignore tagged nodes such as level_context tagged member nodes 
     * 	like Parent(<Member>) 
     * @param ignoreRaggedUnbalanced flag to account for the special case where a
     *  <code>Descendants</code> function call only projects members at the current level
     *  in an unbalanced hierarchy. This can be true for cases where unbalanced
     *  substitution needs a MemberSetTVF call on an unbalanced Hierarchy
     * @param ignoreNonEmpty flag to allow to ignore Non Empty condition
     * 
     * @return <code>true</code> if the node could evaluate to the empty set;
     *         <code>false</code> otherwise.
     */
    public boolean couldResolveToEmptySet(	boolean ignoreTags,
    								 		boolean ignoreRaggedUnbalanced, 
    								 		boolean ignoreNonEmpty ) 
    {
        throwOnInvalidChildCategories();
        
        // The provider check runs first; the member check decides the result only when the
        // provider reports the set cannot be empty.
        if (couldResolveToEmptySetForProvider(ignoreNonEmpty)) 
        {
        	return true;
        }
        	
        return (((AbstractMDXMember) getChild(0)).couldResolveToEmptyMember());
    }

    /**
     * Does this node only project explicit members for the given hierarchy, that are
     * inductively defined by the MDXExplicitMember memberImplParts?
     * This is used to candidate SetTVFs for resolution by MDXExplicitMember nodes 
     * over the leaf Levels of a given hierarchy 
     * 
     * @param hierarchy The Hierarchy to check if this
     * Node projects only Explicit members from
     * @return true if
     * <ul>
     *  <li>If hierarchy is null, then every portion of this node must be
     * compositionally defined by MDXExplicitMember Set-ops.
     * </li>
     * <li>If hierarchy is non-null, then only portions of this node that affect the
     * given hierarchy (wrt to their projection) must be defined by MDXExplicitMember Set-ops.
     * If some other portion of the node projects other Hierarchies, that portion should be
     * ignored.
     * </li>
     * </ul>
     */
    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();
        
        return (((AbstractMDXMember) getChild(0)).projectsOnlyExplicitMembers(hierarchy));
    }
    
    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy) {
        throwOnInvalidChildCategories();
        
        return (((AbstractMDXMember) getChild(0)).projectsOnlyCalculatedMembers(hierarchy));
    }

    /**
     * Determine if a given node is a "Projected Descendant". A node is a
     * projected descendant if the node or any node in its projected subtree is
     * the given node.
     * 
     * @param node
     *            Node to check.
     * @return true if node is this node or is contained within the projected
     *         portion of this node.
     * 
     */
    public boolean isProjectedDescendant(AbstractMDXNode node)
    {
        // Only the node itself counts; the member child is not reported as a projected descendant.
        return (node == this);
    }

    public void isProjectedDescendant(Collection<IXQEQueryNode> nodes,
            Collection<IXQEQueryNode> returnNodes)
    {
        // A match is removed from the caller's nodes collection as well as added to returnNodes.
        if (nodes.contains(this))
        {
            returnNodes.add(this);
            nodes.remove(this);
        }
    }
    
    /**
     * @return the highest Level object for this hierarchy that is referenced in the subtree from this ouput node (e.g. [Dim1].[LevelA] or below
     * TODO: check value semantics of ILevel.Index... do they count upwards or downwards. up to "All" being 0 . A Higher index means lower OOM. Keep an eye out for subclause for Levels "All", "All-1" etc.
     */
     public ILevel getHighestReferencedLevel(IHierarchy dim)
     {
     	ILevel highestLevel = super.getHighestReferencedLevel(dim);
     	
     	MDXLevelInfo childLinfo = getLevelInfo(dim);
     	ILevel projL = childLinfo.getHighestProjectedLevel(dim);
     	if( projL != null )
     	{
     		if( highestLevel==null )
     		{
     			highestLevel = projL;
     		}
     		else
     		{
     			// A smaller index is nearer the root, so the projected ascendants can only raise
     			// the level found by the superclass.
     			if( projL.getIndex() < highestLevel.getIndex() ) 
     			{
     				highestLevel = projL;
     			}
     		}
     	}
     	
     	return highestLevel;
     }
     
}
