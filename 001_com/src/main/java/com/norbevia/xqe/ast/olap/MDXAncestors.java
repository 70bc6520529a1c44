package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;
import java.util.HashMap;

/**
 * A MDX operator that projects member[s] from more than one level of a hierarchy. This operator takes 
 * two input arguments, namely, a member expression and a level specifier. The result set of this operator 
 * contains ancestors of the given member until the specified level. The level specifier argument can be a 
 * level expression or a numeric expression.
 * 
 * <br><br>An example: 
 * <br> SELECT {Ancestors([member_expression], level_expression)} ON columns FROM [cube]
 */
public final class MDXAncestors extends AbstractMDXSetOperator 
{

	/**
	 * Get the {@link #ANCESTORS} type identifier.
	 * 
	 * @return The {@link #ANCESTORS} type identifier.
	 */
	public int getType() 
	{
		// 1044 is the ANCESTORS type code; isOfCategory must test the same value, or a node will
		// not recognise its own type.
		return OLAPNodeTypeEnum.MDX_ANCESTORS;
	}

	/**
	 * Is the node an instance of the given type?
	 * 
	 * @param type
	 *            The candidate type value.
	 * @return If the type value is a value of {@link #ANCESTORS}, return
	 *         <code>true</code>. If not, delegate upward.
	 */
	public boolean isOfCategory(int type) 
	{
		// Matching only the own code and delegating everything else lets this node also count as a
		// set operator in category checks.
		if (type == OLAPNodeTypeEnum.MDX_ANCESTORS) 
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
		return "ANCESTORS";
	}

    /**
     * Output the formatted XML version of the query.
     * 
     * @param trace The trace to output to.
     */
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        // The outer "apply" wraps a "set" marker and an inner "apply" for "ancestor", so two
        // endElement calls close the nesting after the children.
        trace.beginElement("apply", -1);
        trace.beginElement("set", -1);
        trace.endElement();
        trace.beginElement("apply", -1);
        trace.beginElement("ancestor", -1);
        trace.endElement();
		// Both children are dumped inside the inner "apply", so the ancestor element is followed
		// by the member and then the level specifier.
		int numberChildren = getNumberChildren();
		for (int i = 0; i < numberChildren; i++) 
		{
			getChild(i).dumpFormattedXMLQuery(trace);
		}
        trace.endElement();
        trace.endElement();
    }

	/**
	 * Return the minimum number of required children.
	 * 
	 * @return The minimum number of required children.
	 */
	public int getMinimumNumberChildren() 
	{
		// Two children are required: the member at index 0 and the level specifier at index 1; the
		// casts in later methods depend on that order.
		return 2;
	}

	/**
	 * An ancestors operator accepts two input arguments. The first argument should be a
	 * {@link #MEMBER_EXPRESSION}. The second argument should be a {@link #LEVEL_EXPRESSION} or a
	 * {@link #NUMERIC_CONSTANT}.
	 * 
	 * @param index
	 *            The index of the requested child.
	 * @return The following are the required category for first and second children:
	 *         <ul>
	 *         <li>First child: {@link #MEMBER_EXPRESSION}</li>
	 *         <li>Second child: {@link #LEVEL_EXPRESSION} or {@link #NUMERIC_CONSTANT}</li>
	 * 		   <li>All other child requests: Return the empty array (<code>new int[0]</code>).</li>
	 *         </ul>
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index) 
	{
		int[] categories = null;
		if (index == 0) 
		{
			// Index 0 must be a member expression; every later method casts child 0 to
			// AbstractMDXMember on that basis.
			categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER };
		} 
		else if (index == 1) 
		{
			// Index 1 takes either a level expression or a numeric value, and getLevelInfo and
			// couldResolveToEmptySet branch on which one it is.
			categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL, OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION };
		} 
		else 
		{
			categories = new int[0];
		}
		return categories;
	}

	/**
	 * Get the hierarchy information for the Ancestors operator. 
	 * <br><br>The Ancestors operator projects only one hierarchy. Return the projected hierarchy within
	 * {@link MDXHierInfo}.
	 * 
	 * @return The hierarchy information of the member expression.
	 */
	public MDXHierInfo getHierarchyInfo() 
	{
		// Validating the categories first means a malformed tree fails with a planner error here
		// rather than with a ClassCastException on the cast below.
		throwOnInvalidChildCategories();
		return ((AbstractMDXMember) getChild(0)).getHierarchyInfo();
	}

	/**
	 * Get level infromation about the projected hierarchy. This information will 
	 * be required by operator like Aggregate.
	 * 
	 * @param hierarchy Hierarchy in context
	 * @return Get the level information associated with the Ancestors operator. The operator projects
	 *         only one hierarchy, though it projects more than one level of that hierarchy.
	 */
	protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy) 
	{
		throwOnInvalidChildCategories();

		// The operator's levels start from the member's levels and are then widened upward, so an
		// empty member result passes through unchanged.
		MDXLevelInfo memberInfo = ((AbstractMDXMember) getChild(0)).getLevelInfo(hierarchy);	
		if (memberInfo.isEmpty()) 
		{
			return memberInfo;
		}

		// Only the first projected hierarchy is used; a member expression is taken to project one
		// hierarchy.
		IHierarchy memberHierarchy = memberInfo.getHierarchyInfo().getProjectedHierarchy(0);
		if (getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL))
		{
			// if the second input argument is a level expression, convert a single projected 
			// level to the ancestor level given by the level expression.
			
			ILevel targetLevel = ((AbstractMDXLevel) getChild(1)).getLevel();
			// A level from another hierarchy cannot bound the ancestor walk, so planning fails
			// rather than returning a wrong level set.
			if (!targetLevel.getHierarchy().equals(memberHierarchy))
			{
				throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
			}
			
			memberInfo.adjustProjectedLevelsToLevel(targetLevel);
		}
		else if ((getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT) && 
			(((MDXNumericConstant) getChild(1)).getConstantValue() instanceof Integer))
		{
			// if the second input argument is a numeric expression, transform the projected
			// levels by an offset given by the numeric constant

			int targetLevelOffset = ((Integer)((MDXNumericConstant) getChild(1)).getConstantValue()).intValue();
			// The offset is negated because a positive count of steps up lowers the level index;
			// for example, offset 2 from a member at index 3 projects up to index 1.
			memberInfo.adjustProjectedLevelsByOffset(memberHierarchy, -targetLevelOffset);
		}
		else
		{
			// just project all levels of this hierarchy uptil "All" level

			memberInfo = new MDXLevelInfo();
			memberInfo.addProjectedHierarchy(memberHierarchy);
		}
		return memberInfo;
	}

    /**
     * Does this node exclusively project context dependent current members or descendants or ascendants?
     * 
     * examples for true are - 
     * 	<br>Ancestors ( CurrentMember...)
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
		
		// The result depends only on the member argument, because ancestors of a
		// current-member-relative member stay relative to it.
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
     * @return true if ansestors has one or more duplicate members for a hierarchy in the result set
     */
    public boolean projectsDuplicates() 
    {
    	// The ancestors of one member are distinct members, so the result never holds duplicates.
    	return false;
    }

    /**
     * Is this expression hierarchized?
     * 
     * @return <code>true</code> The operator is always hierarchized.
     */
    public boolean isHierarchized() 
    {
        return true;
    }

    /**
     * Does the subtree logically evaluate to be (at most) a single tuple?
     * 
     * @return <code>true</code> if the subtree evaluates to a single tuple;
     *         <code>false</code> otherwise.
     */
    public boolean projectsAtMostOneTuple() 
    {
        // The comment on this method speaks of a single tuple, but the operator can return members
        // from several levels, and this method still always returns true.
        return true;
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
        
        // If the input member can be empty, it has no ancestors.
        if (((AbstractMDXMember) getChild(0)).couldResolveToEmptyMember()) 
        {
        	return true;
        }

        MDXLevelInfo memberLevelInfo = ((AbstractMDXMember) getChild(0)).getLevelInfo();
        if (memberLevelInfo.isEmpty())
        {
        	// If the member projects no levels, there is no level to walk up from.
        	return true;
        }

        IHierarchy hierarchy = memberLevelInfo.getHierarchyInfo().getProjectedHierarchy(0);
        // Indexes count down from the root at 0, so a larger index is a lower level; the checks
        // below compare against the member's highest level.
        ILevel highestLevel = memberLevelInfo.getHighestProjectedLevel(hierarchy);
        if (getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL))
        {
        	ILevel targetLevel = ((AbstractMDXLevel) getChild(1)).getLevel();
        	if (!targetLevel.getHierarchy().equals(hierarchy))
        	{
        		throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        	}
        	// a target level below the member's level yields no ancestors
        	if (targetLevel.getIndex() > highestLevel.getIndex())
        	{
        		return true;
        	}
        	return couldResolveToEmptySetForProvider(ignoreNonEmpty);
        }
        if ((getChild(1).getType() == OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT) && 
        	(((MDXNumericConstant) getChild(1)).getConstantValue() instanceof Integer))
        {
        	int targetLevelOffset = ((Integer)((MDXNumericConstant) getChild(1)).getConstantValue()).intValue();
        	// A negative offset is treated as possibly empty.
        	if (targetLevelOffset < 0)
        	{
        		return true;
        	}
        	// an offset reaching above the root level yields no ancestors
        	int highestTargetLevelIndex = highestLevel.getIndex() - targetLevelOffset;
        	if (highestTargetLevelIndex < 0)
        	{
        		return true;
        	}
        	return couldResolveToEmptySetForProvider(ignoreNonEmpty);
        }
        // An unknown specifier, such as a non-Integer number, is assumed to possibly produce an
        // empty set.
        return true;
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
        // Only the node itself counts, so no children are treated as projected descendants here.
        return (node == this);
    }

    public void isProjectedDescendant(Collection<IXQEQueryNode> nodes,
            Collection<IXQEQueryNode> returnNodes)
    {
        // A match is moved from nodes to returnNodes, so the caller's input collection is changed.
        if (nodes.contains(this))
        {
            returnNodes.add(this);
            nodes.remove(this);
        }
    }
    
    /**
     * Determine if a compensation opportunity exists for Ancestors, which could have unbalanced
     * or ragged hierarchy issues.
     * 
     * Compensation applies when the level specifier is not a numeric constant and the
     * member expression is context dependent for the projected hierarchy.
     * 
     * @return true if isApplicable
     */
    public boolean isRaggedUnbalancedCompensationApplicable()
    {
    	boolean isRaggedCompensationRequired = false;
    	// Numeric offsets are excluded, so compensation is only considered for level or other
    	// non-numeric specifiers.
    	if( getChild(1).getType()!=OLAPNodeTypeEnum.MDX_NUMERIC_CONSTANT )
    	{
    		IHierarchy hierInContext = getHierarchyInfo().getProjectedHierarchy(0);
    			
    		isRaggedCompensationRequired = ((AbstractMDXMember)getChild(0)).isContextDependent(hierInContext, this);
    	}
    	return isRaggedCompensationRequired;
    }
    
    /**
     * @return the highest Level object for this hierarchy that is referenced in the subtree from this ouput node (e.g. [Dim1].[LevelA] or below
     * TODO: check value semantics of ILevel.Index... do they count upwards or downwards. up to "All" being 0 . A Higher index means lower OOM. Keep an eye out for subclause for Levels "All", "All-1" etc.
     */
     public ILevel getHighestReferencedLevel(IHierarchy dim)
     {
     	// The smaller index wins, meaning the level nearer the root; the projected levels can
     	// therefore only raise the level found by the superclass.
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
     			if( projL.getIndex() < highestLevel.getIndex() ) 
     			{
     				highestLevel = projL;
     			}
     		}
     	}
     	
     	return highestLevel;
     }
    
    
     /**
      * @return MDXOOMInfo
      */
	public MDXOOMInfo computeOOM(MDXOOMContext prunedChildContexts) 
	{
	
		MDXLevelInfo lvlInfo = getLevelInfo();
		// An OOM is computed only for a single non-measure hierarchy with at least one level;
		// otherwise it is reported as unknown.
		if( lvlInfo.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected()==1 
			&& lvlInfo.getNumProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)) > 0  ) // check for non-empty result set
		{
			double projectedOOM = 0;
			HashMap<ILevel,Double> oom = new HashMap<ILevel,Double>();
			for (ILevel l : lvlInfo.getProjectedLevels(lvlInfo.getHierarchyInfo().getProjectedHierarchy(0)))
			{
				// Each projected level adds one member, so three levels give projectedOOM 3 and a
				// weight of 1.0 for each level.
				projectedOOM +=1;
				oom.put(l, 1.0);			
			}
			return MDXOOMInfo.createOOMInfo(projectedOOM,oom);
		}
		return MDXOOMInfo.unkownOOM();
	}

}
