/*
 * Merges the per-view restrictions that apply to one hierarchy in one view combination into a
 * single answer about which members and attributes are granted, denied, or only visible as
 * ancestors. Callers pass restriction sets to addRestrictions and then call initializeState once.
 * That call folds the restrictions into local granted and denied sets, derives the all-access and
 * all-denied flags, picks a default member, and hangs _SECURED_ padding members under granted
 * nodes that show no children, so that level-based trees stay balanced. Afterwards getMemberStatus
 * and getAttributeStatus answer queries by walking the stored restrictions. setAllDenied can be
 * reached from several initialization steps and collapses the flags to the denied state.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.IROLAPSecurityManager.AttributeStatus;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.IROLAPSecurityManager.MemberStatus;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecManager.SecurityType;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecViewHierarchyRestriction.GrantType;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to hold information of a hierarchy in a view combination
 *
 */
public class SecViewCombinationHierarchyRestriction
{
	/**
	 * Name of the view combination; it appears only in log text.
	 */
	private String viewCombinationName;
	/**
	 * The merged restrictions. The array starts empty and grows by set union in addRestrictions.
	 * initializeState or setAllDenied empties it once the flags alone decide access, so status
	 * queries then never loop over it.
	 */
	private SecViewHierarchyRestriction[] hierarchyRestrictions;
	private IHierarchy hierarchy;
	//Default member for this hierarchy in this view combination
	private IMember defaultMember = null;

    //Security padding members (_SECURED_) used to balance the tree for this combination.
    private HashSet<IMember> paddingMemberSet = new HashSet<IMember>();
    /**
     * Levels that hold at least one padding member for this combination. It is filled both when a
     * padding chain is created and when an existing one is found, and it is read by
     * hasSecurityPaddingMembers(ILevel).
     */
    private HashSet<ILevel> levelsWithPaddingMembers = new HashSet<ILevel>();

    // Cached unsecured member count per level
    private Map<ILevel, Integer> levelUnSecuredMemberCount = new HashMap<ILevel, Integer>();

	/**
	 * Selects the rules that initializeState collects. member and member_LookupTable collect
	 * member rules, attribute collects attribute rules, and any other value collects neither.
	 */
	private SecurityType securityType = null;

	/**
	 * True from construction until initializeState recomputes it. setAllDenied also clears it.
	 */
	private boolean isAllAccess;

    /**
     * Strongest grant type seen across the restrictions. ALL beats EXPR and EXPR beats NONE, so
     * once it is ALL it stays ALL unless setAllDenied resets it to NONE.
     */
    private GrantType grantType;

	//True if all members in this hierarchy (in this view combination) are denied
	private boolean isAllDenied;

    //Whether this view combination hierarchy restriction has any denied members/attributes.
    private boolean hasDeniedMembers = false;
    private boolean hasDeniedAttributes = false;

	/**
	 * Records that some restriction granted by EXPR, even if grantType later became ALL. This
	 * keeps isAllAccess false and keeps the attribute checks from taking their fast path.
	 */
	private boolean hadGrantTypeOfExpr = false;

    /**
     * Fragments for the security log messages built below.
     */
    private static final String RESTRICTIONS = " restrictions in view combination \"";
	private static final String QUOTE_CHAR = "\"";
	private static final String IN_CUBE = " in cube ";
    private static final String HIERARCHY = "Hierarchy ";
	private static final String MARKING_HIERARHY = "Marking hierachy ";
	private static final String AS_ALL_DENIED = " as all denied in view combination \"";
	private static final String ALL_ROOT_MEMBERS_ARE_SECURED = "\" because all root members are secured.";

	/**
	 * Supplies the cube name for log text and the dimension index used in padding-member cache
	 * keys.
	 */
	private ROLAPCube rolapCube;

	/**
	 * The object starts in the all-access, nothing-denied state with no restrictions. The real
	 * state is known only after addRestrictions and initializeState have run.
	 */
	public SecViewCombinationHierarchyRestriction(String pViewCombinationName,
                                                  ROLAPCube cube,
						                          IHierarchy pHierarchy,
									              SecurityType pSecurityType)
	{
		viewCombinationName = pViewCombinationName;
        rolapCube = cube;
		hierarchy = pHierarchy;
        grantType = GrantType.NONE;
        isAllDenied = false;
		isAllAccess = true;
      
        hasDeniedMembers = false;
        hasDeniedAttributes = false;

		hierarchyRestrictions = new SecViewHierarchyRestriction[0];
		securityType = pSecurityType;
	}

    public boolean hasDeniedMembers()
    {
        return hasDeniedMembers;
    }

    public boolean hasDeniedAttributes()
    {
        return hasDeniedAttributes;
    }

    /**
     * True only after initializeState has placed at least one member in visibleAncestors.
     * setAllDenied clears that set.
     */
    public boolean hasVisibleAncestors()
    {
        return visibleAncestors.size() > 0;
    }

    /**
     * A padding proxy met in the tree counts for this combination only if this combination's own
     * initialization put it in paddingMemberSet.
     */
    public boolean belongsToThisCombination(IMember m) {
        return paddingMemberSet.contains(m);
    }

	protected IHierarchy getHierarchy()
	{
		return hierarchy;
	}
	
	/**
	 * Folds one set of restrictions into this combination, accumulating the denied flags and the
	 * grant type. For example, EXPR then ALL gives grantType ALL with hadGrantTypeOfExpr true, and
	 * ALL then EXPR also stays ALL, because EXPR only upgrades from NONE.
	 */
	public void addRestrictions(Set<SecViewHierarchyRestriction> hierRestrictions)
	{
		//If All is denied ALl members, we don't need to look any further
		if (isAllDenied)
		{
			// Once the combination is all denied, later restriction sets are ignored entirely.
			return;
		}

		for (SecViewHierarchyRestriction hierarchyRestriction : hierRestrictions)	
		{
			//If one denied all, we are done, exit now.
			if (hierarchyRestriction.isAllDenied())
			{
				// A single deny-all restriction decides the whole combination. setAllDenied
				// overwrites any flags gathered from earlier elements, and this set is not stored.
				setAllDenied();
				return;
			}

            hasDeniedMembers |= hierarchyRestriction.hasDeniedMembers();
            hasDeniedAttributes |= hierarchyRestriction.hasDeniedAttributes();

			hadGrantTypeOfExpr |= hierarchyRestriction.getGrantType() == GrantType.EXPR;

            if (hierarchyRestriction.getGrantType() == GrantType.ALL)
            {
                grantType = GrantType.ALL;
            }
            else if (   hierarchyRestriction.getGrantType() == GrantType.EXPR
                     && grantType == GrantType.NONE)
            {
                grantType = GrantType.EXPR;
            }
		}

		// The union drops a restriction that is added twice, judged by its equals. The resulting
		// array order follows the HashSet, not the order of the calls.
		Set<SecViewHierarchyRestriction> newRestrictions = new HashSet<SecViewHierarchyRestriction>();
		if (hierarchyRestrictions != null && hierarchyRestrictions.length>0) 
		{
			newRestrictions.addAll(Arrays.asList(hierarchyRestrictions));
			newRestrictions.addAll(hierRestrictions);
			hierarchyRestrictions = newRestrictions.toArray(new SecViewHierarchyRestriction[newRestrictions.size()]);
		}
		else 
		{
			// On the first call the incoming set is simply copied into the array.
			hierarchyRestrictions = hierRestrictions.toArray(new SecViewHierarchyRestriction[hierRestrictions.size()]);
		}
	}

	public boolean isAllAccess()
	{	
		return isAllAccess;
	}

	public boolean isAllDenied()
	{
		return isAllDenied;
	}

	/**
	 * Must run after every addRestrictions call, because it derives all state from the merged
	 * restrictions. The flag allows isAllAccessToNonCalcMembers to become true when nothing is
	 * denied and every root subtree is covered by grants.
	 */
	public void initializeState(boolean allowMemberRollUpThroughViewCombination)
	{
		//Determine whether all hierarchy restrictions are denyall or grant all restrictions
		isAllAccess = !isAllDenied &&  
                      (!hasDeniedMembers) &&
                      (!hasDeniedAttributes) &&
                      grantType != GrantType.EXPR &&
                      !hadGrantTypeOfExpr;
		
		// The order of these steps matters. Visible ancestors are derived from the granted sets
		// just collected, the root check reads both, padding needs the final grant and deny sets,
		// and default-member selection runs last because it can still mark the hierarchy all
		// denied.
		if (SecurityType.member == securityType || SecurityType.member_LookupTable == securityType)
		{
            collectDeniedAndGrantedMembers();

            SecViewHierarchyRestriction.populateVisibleAncestors(visibleAncestors, grantedSelves, grantedAncestors);

            denyHierarchyIfAllRootMembersDenied();

            collectUnbalancedNodes();

            initializeDefaultMember();
       	} 
		else if (SecurityType.attribute == securityType)
		{
            collectDeniedAndGrantedAttributes();
		}

        // With the outcome decided by a flag, the restrictions are no longer consulted, so they
        // are dropped.
        if (isAllAccess() || isAllDenied())
        {
            hierarchyRestrictions = new SecViewHierarchyRestriction[0];
        }

        // Starts equal to isAllAccess and is widened only by the check below.
        isAllAccessToNonCalcMembers = isAllAccess;
        
        // Check if none of the non-calculated members are denied, (or added to padding members).
        // so grant type none and all access is false, but only non calculated members are granted. Also nothing is denied.                               
        if (!isAllAccess &&
            allowMemberRollUpThroughViewCombination &&
            !isAllDenied &&
            !hasDeniedMembers &&
            !hasDeniedAttributes)
        {
            // Every root must pass. A root in grantedAncestors passes with its whole subtree. A
            // root in grantedSelves passes only if each child passes in turn. A root in neither
            // set fails, and the loop stops there.
            Boolean hasAllAccess = true;                    
            for (IMember mem : hierarchy.getLevel(0).getMembers())                            
            {
                if(!hasAccessToMemberAndDescendants(mem))
                {
                    hasAllAccess = false;
                    break;
                }
            }
            isAllAccessToNonCalcMembers = hasAllAccess;                                  
        }
		
		// The summary line is built only when security logging is on at INFO.
		if (isLogging())
		{
	    	ROLAPLog.log("ROLAPCubes.Security",
	    				 HIERARCHY + hierarchy.getUniqueName() + IN_CUBE + rolapCube.getName() + 
	           			 " has " + SecurityType.member.toString() + RESTRICTIONS + viewCombinationName + QUOTE_CHAR + 
	    				 ",  hasDeniedMembers: " + hasDeniedMembers() +
	    				 ",  hasDeniedAttributes: " + hasDeniedAttributes() +
	    				 ",  hasVisibleAncestors: " + hasVisibleAncestors() +
	    				 ",  grantType: " + getGrantType() +
	    				 ",  isAllDenied : " + isAllDenied() +
	    				 ",  isAllAccess : " + isAllAccess());						    	
		}
	}
	
	 /**
	  * Recursive test for full coverage of a subtree. A member in grantedAncestors covers
	  * everything below it. A member in grantedSelves covers only itself, so every child must also
	  * be covered, and a leaf in grantedSelves passes because it has no children. Denied sets are
	  * not consulted; the caller reaches this only when hasDeniedMembers is false.
	  */
	 boolean hasAccessToMemberAndDescendants(IMember mem)
	 {

	     if (grantedAncestors.contains(mem))
               return true;
         else if (grantedSelves.contains(mem))
         {
             for(IMember child : mem.getChildren())
                 if(!hasAccessToMemberAndDescendants(child))
                     return false;
                
             return true;
         }
	     return false;
	  }

    // Mark the hierarchy as all-denied, if the user has no access to any of the
    // members at the top-level.
    //
    private void denyHierarchyIfAllRootMembersDenied()
    {
        // Nothing to decide when a flag already fixes the outcome.
        if (isAllDenied() || isAllAccess())
        {
            return;
        }
       
        ROLAPLevel level = (ROLAPLevel) hierarchy.getLevel(0);
        List<IMember> members = level.getMembers(false, false);
        // One usable root is enough to keep the hierarchy. Under EXPR a root is usable if it is
        // granted or a visible ancestor; otherwise it is usable if it is not denied. An empty root
        // level falls through and marks everything denied.
        for ( IMember member : members )
        {
            // If at least one is not denied, return
            if (grantType == GrantType.EXPR)
            {
                if(isGrantedMember(member) || visibleAncestors.contains(member))
                {
                    return;
                }
            }
            else
                if (!isDeniedMember(member))
                {
                    return;
                }
        }

        ROLAPLog.log("ROLAPCubes.Security",
                     MARKING_HIERARHY + hierarchy.getUniqueName() + IN_CUBE +
                     UniqueNameGenerator.createUniqueName(rolapCube.getName()) +
                     AS_ALL_DENIED + viewCombinationName + ALL_ROOT_MEMBERS_ARE_SECURED);
        // Reached only when no root member was usable.
        setAllDenied();
    }

    /**
     * Null is never denied. deniedSelves is checked only for the member itself, while
     * deniedAncestors is checked for the member and each ancestor up to the root. For example,
     * with parent P in deniedAncestors, child C is denied; if P were only in deniedSelves, C would
     * not be.
     */
    private boolean isDeniedMember(IMember member)
    {
        if (member == null)
        {
            return false;
        }
        // Check self
        else if (deniedSelves.contains(member)
                 || deniedAncestors.contains(member))
        {
            return true;
        }
        // Check each ancestor
        else
        {
            IMember tmpParent = member;
            while (tmpParent != null)
            {
                if (deniedAncestors.contains(tmpParent))
                {
                    return true;
                }
                tmpParent = tmpParent.getParent();
            }
        }

        return false;
    }

    /**
     * A denial on the member itself wins, and then a direct grant. Otherwise the nearest ancestor
     * found in either ancestor set decides. For example, under granted ancestor G sits denied
     * ancestor D, and member M sits under D: the walk from M meets D first and returns false. A
     * deniedSelves entry on an ancestor has no effect here.
     */
    private boolean isGrantedMember(IMember  member)
    {
        if (member == null)
        {
            return false;
        }
        // Is this member explicitly denied?
        else if (deniedSelves.contains(member)
                 || deniedAncestors.contains(member))
        {
            return false;
        }
        // Check whether it could be granted
        else if ( grantedSelves.contains(member)
                 || grantedAncestors.contains(member))
        {
            return true;
        }
        // Check whether it inherit grant from ancestor
        else
        {
            IMember tmpParent = member.getParent();
            while (tmpParent != null)
            {
                if (deniedAncestors.contains(tmpParent))
                {
                    return false;
                }
                else if (grantedAncestors.contains(tmpParent))
                {
                    return true;
                }
                tmpParent = tmpParent.getParent();
            }
        }
        return false;
    }
	
	 /**
	  * Collapses every flag to the denied state and drops the restrictions and visible ancestors.
	  * paddingMemberSet becomes null, which hasSecurityPaddingMembers() checks for. The granted
	  * and denied member sets keep their contents.
	  */
	 protected void setAllDenied()
	 {
	 	isAllDenied = true;
	 	isAllAccess = false;
        hasDeniedMembers = true;
        hasDeniedAttributes = true;
	 	grantType = GrantType.NONE;
	 	hierarchyRestrictions = new SecViewHierarchyRestriction[0];
        visibleAncestors.clear();
        paddingMemberSet = null;
	 }

	/**
	 * With all access the hierarchy's own default member is kept, and with all denied there is
	 * none. Otherwise the levels are scanned as described below, and any outcome that leaves no
	 * default member marks the hierarchy all denied.
	 */
	private void initializeDefaultMember()
	{
		IMember originalDefaultMember = hierarchy.getDefaultMember();
		if (isAllAccess())
		{
			defaultMember = originalDefaultMember;
		}
		else if (isAllDenied())
		{
			defaultMember = null;
		}
		else
		{
			// Keep the original default member if granted. Otherwise pick the first granted root member,
			// else a visible root ancestor; a single visible ancestor is descended into level by level.
			MemberStatus memberStatus = getMemberStatus(originalDefaultMember);
			// The hierarchy's own default member is kept when it is directly granted; if it is
			// only a visible ancestor, the search below runs.
			if (memberStatus == MemberStatus.GRANTED)
			{
				defaultMember = originalDefaultMember;
				return;
			}
			
            // Each pass counts granted members and visible ancestors across the whole level, not
            // only under the ancestor found so far. For example, if the root level has one visible
            // ancestor V and no granted member, the next level is scanned. If that level has
            // exactly one granted member X and no visible ancestors, X becomes the default; if it
            // has two granted members, V becomes the default.
            List<ILevel> levels = hierarchy.getLevels();
            IMember commonVisibleAncestor = null;
            int levelIndex = 0;
			for (ILevel level : levels)
			{
				int numGrantedMembers = 0;
				int numVisibleAncestors = 0;
				IMember firstVisibleAncestor = null;
				IMember firstGrantedMember = null;

				// Statuses come from the private getMemberStatus, which reads the merged sets
				// built by initializeState.
				List<IMember> members = (((ROLAPLevel) level).getMembers(false, false));
				for (IMember member : members)
				{
					memberStatus = getMemberStatus(member);
					if (memberStatus == MemberStatus.GRANTED)
					{
						if (numGrantedMembers == 0)
						{
							firstGrantedMember = member;
						}
						numGrantedMembers++;
					}
					else if (memberStatus == MemberStatus.VISIBLE_ANCESTOR)
					{
						if (numVisibleAncestors == 0)
						{
							firstVisibleAncestor = member;
						}
						numVisibleAncestors++;
					}
				}
					
				// At the root level a granted member wins outright. Two or more visible ancestors
				// pick the first of them. Exactly one visible ancestor leads to a scan of the next
				// level.
				if (levelIndex == 0)
				{
					if (numGrantedMembers > 0)
					{
						defaultMember = firstGrantedMember;
						break;
					}
					if (numVisibleAncestors > 1)
					{
						defaultMember = firstVisibleAncestor;
						break;
					}
					if (numVisibleAncestors == 1)
					{
						commonVisibleAncestor = firstVisibleAncestor;
						//traverse the next level
					}
					else
					{
						// The root level has neither a granted member nor a visible ancestor, so
						// nothing in the hierarchy can be shown.
						ROLAPLog.log("ROLAPCubes.Security",
								MARKING_HIERARHY + hierarchy.getUniqueName() + IN_CUBE + UniqueNameGenerator.createUniqueName(rolapCube.getName()) +
                                AS_ALL_DENIED + viewCombinationName + ALL_ROOT_MEMBERS_ARE_SECURED);
						defaultMember = null;
						setAllDenied();
						return;
					
					}
				}
				else //consider only granted one at a time.
				{
	        		// Below the root, a single granted member is chosen only when the level has no
	        		// visible ancestors. Otherwise the single visible ancestor found higher up
	        		// stays the default.
	        		if (numGrantedMembers == 1)
	        		{
	        			if (numVisibleAncestors == 0)
	        			{
	        				defaultMember = firstGrantedMember;
	        			}
	        			else
	        			{
	        				defaultMember = commonVisibleAncestor;
	        			}
	        			break;
	        		}
	        		else if (numGrantedMembers > 1)
	        		{
	        			defaultMember = commonVisibleAncestor;
	        			break;
	        		}
	        		else if (numGrantedMembers == 0)
	        		{
	        			// With no granted member, several visible ancestors stop at the one found
	        			// higher up, while exactly one moves the candidate down a level and
	        			// continues.
	        			if (numVisibleAncestors > 1)
	        			{
	        				defaultMember = commonVisibleAncestor;
	        				break;
	        			}
	        			else if (numVisibleAncestors == 1)
	        			{
	        				commonVisibleAncestor =  firstVisibleAncestor;
	        			}
	        		}
				}
				levelIndex++;
			}
		
		}
		
		// Reference comparison, so only an actual change of member is logged. If the level loop
		// runs out without choosing, defaultMember stays null and the hierarchy is marked denied
		// below.
		if (defaultMember != originalDefaultMember)
		{
			String defaultMemberName = "";
			if (defaultMember != null)
			{
				defaultMemberName = defaultMember.getUniqueName();
				ROLAPLog.log("ROLAPCubes.Security",
						"Hierachy " + hierarchy.getUniqueName() + IN_CUBE + UniqueNameGenerator.createUniqueName(rolapCube.getName()) +
						" has its default member changed to " +  defaultMemberName +
                        " from " + hierarchy.getDefaultMember().getUniqueName() + 
                        " in view combination " + QUOTE_CHAR + viewCombinationName +  QUOTE_CHAR + ".");
			}
			else
			{
				// No level produced a default member.
				setAllDenied();
				ROLAPLog.log("ROLAPCubes.Security",
						MARKING_HIERARHY + hierarchy.getUniqueName() + IN_CUBE + UniqueNameGenerator.createUniqueName(rolapCube.getName()) +
                        AS_ALL_DENIED + viewCombinationName + "\" because there is no valid default member.");
			}
		}
	}

	public IMember getDefaultMember()
	{
		return defaultMember;
	}


    public GrantType getGrantType()
    {
        return grantType;
    }

    /**
     * Used only during initialization, and based on the merged local sets rather than
     * per-restriction queries. Under EXPR a member that is both a visible ancestor and granted
     * reports VISIBLE_ANCESTOR, because that test comes first. Under other grant types a member is
     * GRANTED unless it is denied. It never returns NONE.
     */
    private MemberStatus getMemberStatus(IMember member)
    {
        // Grant Type is grantset of expr
        if (grantType == GrantType.EXPR)
        {
            // For implicitly granted ancestors
            if(visibleAncestors.contains(member))
            {
                return MemberStatus.VISIBLE_ANCESTOR;
            }
            // Explicitly grant rule is applied
            if(isGrantedMember(member))
            {
                return MemberStatus.GRANTED;                           
            }

         return MemberStatus.DENIED;
        }
        // Grant Type is grantset of all
        else if (isDeniedMember(member))
        {
            return MemberStatus.DENIED;
        }

        return MemberStatus.GRANTED;
    }

    /**
     * Same query without the ancestor caches.
     */
    public MemberStatus getMemberStatus(IMember member, boolean checkVisibleAncestor) {
        return getMemberStatus(member, checkVisibleAncestor, null, null);
    }

    /**
     * Determines the status of a member in relation to this combination.
     *
     * @param   member                      the member to check.
     * @param   checkVisibleAncestor        whether to check if the member has visible ancestors in the combination.
     * @param   mrcgAncestors               the most recently checked granted ancestors of the parent member, if available.
     * @param   mrcdAncestors               the most recently checked denied ancestors of the parent member, if available.
     *
     * @return  The status of the member.
     */
    public MemberStatus getMemberStatus(IMember member, boolean checkVisibleAncestor,
                                        SecManager.MostRecentlyCheckedAncestors mrcgAncestors,
                                        SecManager.MostRecentlyCheckedAncestors mrcdAncestors)
    {
        // The checks run in order. The all-denied and all-access flags decide first, then padding
        // proxies and null members, then calculated members are mapped to their parent, then
        // denials, then grants.
        if (isAllDenied())
        {
            return MemberStatus.DENIED;
        }
        else if (isAllAccess())
        {
            return MemberStatus.GRANTED;
        }
        else if (member instanceof ROLAPSecurityPaddingMemberProxy)
        {
            // A padding proxy created for another combination is denied here.
            return belongsToThisCombination(member) ?
                    MemberStatus.SECURED_PADDING_MEMBER :
                    MemberStatus.DENIED;
        }
        else if (member instanceof NullMember)
        {
        	return MemberStatus.GRANTED;
        }
        
        // A calculated member takes its parent's status, except that a parent which is only a
        // visible ancestor still yields GRANTED. A calculated member with no parent is always
        // granted.
        boolean isCalculatedMember = false;
        // Security does not apply or impact on calculated members.  That
        // is, if their parent is denied, they should still be granted.
        if (member.getType() == MemberTypeEnum.QUERY_CALCULATION ||
        	member.getType() == MemberTypeEnum.SESSION_CALCULATION)
        {
        	isCalculatedMember = true;
        	IMember parent = member.getParent();
        	if (parent == null)
        		return MemberStatus.GRANTED;
        	member = parent;
        }

        // A denial from any single restriction beats a grant from any other restriction.
        if (hasDeniedMembers)
        {
           for (SecViewHierarchyRestriction restriction : hierarchyRestrictions) {
               if (restriction.isDeniedMember(member, mrcdAncestors)) {
                   return MemberStatus.DENIED;
               }
           }
        }

        // Under EXPR at least one restriction must grant the member. Failing that, it is NONE,
        // which is distinct from DENIED, unless the caller asked about visible ancestors.
        if (grantType == GrantType.EXPR)
        {
            // For each grantset granted if any, than the member is granted.
            for (SecViewHierarchyRestriction restriction : hierarchyRestrictions) {
                if (restriction.isGrantedMember(member, mrcgAncestors)) {
                    return MemberStatus.GRANTED;
                }
            }
            if (checkVisibleAncestor || isCalculatedMember)
            {
            	if (visibleAncestors.contains(member))
            	{
            		if (isCalculatedMember)  //must be a non-summary member.
            		{
            			return MemberStatus.GRANTED;
            		}
            		else return MemberStatus.VISIBLE_ANCESTOR;
            	}
            }
            return MemberStatus.NONE;
        }

        // Grant type ALL or NONE with no denial means granted.
        return MemberStatus.GRANTED;
    }

    /**
     * Follows the same order as member status, but queries the stored restrictions rather than the
     * merged attribute sets. If no attribute is denied and no restriction granted by EXPR, every
     * attribute is granted at once.
     */
    public AttributeStatus getAttributeStatus(IProperty property)
    {
        if(!hasDeniedAttributes && !hadGrantTypeOfExpr)
        {
            return AttributeStatus.GRANTED;
        }

        // A NullMember passed as the property is always granted.
        if (property instanceof NullMember)
            return AttributeStatus.GRANTED;
        
        if (hasDeniedAttributes)
        {
           for (SecViewHierarchyRestriction restriction : hierarchyRestrictions) {
               if (restriction.isDeniedAttribute(property)) {
                   return AttributeStatus.DENIED;
               }
           }
        }

        if (grantType == GrantType.EXPR)
        {
            for (SecViewHierarchyRestriction restriction : hierarchyRestrictions) {
                if (restriction.isGrantedAttribute(property)) {
                    return AttributeStatus.GRANTED;
                }
            }
            return AttributeStatus.NONE;
        }

        return AttributeStatus.GRANTED;
    }

    /**
     * Same rules as the IProperty overload, matched by property name and without the NullMember
     * case.
     */
    public AttributeStatus getAttributeStatus(final String propertyName)
    {
        if(!hasDeniedAttributes && !hadGrantTypeOfExpr)
        {
            return AttributeStatus.GRANTED;
        }

        if (hasDeniedAttributes)
        {
            for (SecViewHierarchyRestriction restriction : hierarchyRestrictions) {
                if (restriction.isDeniedAttribute(propertyName)) {
                    return AttributeStatus.DENIED;
                }
            }
        }

        if (grantType == GrantType.EXPR)
        {
            for (SecViewHierarchyRestriction restriction : hierarchyRestrictions) {
                if (restriction.isGrantedAttribute(propertyName)) {
                    return AttributeStatus.GRANTED;
                }
            }
            return AttributeStatus.NONE;
        }

        return AttributeStatus.GRANTED;
    }
	
	
	/**
	 * Guards the INFO-level summary written by initializeState.
	 */
	private static boolean isLogging()
	{
		return ROLAPLog.isOn("ROLAPCubes.Security",LogLevel.INFO);
	}
	/**
	 * Merged member sets, filled once by initializeState. As the walks in isDeniedMember and
	 * isGrantedMember show, the "Ancestors" sets cover a member and every descendant, while the
	 * "Selves" sets cover only the member itself.
	 */
	private HashSet<IMember> grantedSelves = new HashSet<IMember>();
	private HashSet<IMember> grantedAncestors = new HashSet<IMember>();
	private HashSet<IMember> deniedSelves = new HashSet<IMember>();
	private HashSet<IMember> deniedAncestors = new HashSet<IMember>();
	/**
	 * Members that are shown only because something beneath them is granted. They are derived from
	 * the granted sets by populateVisibleAncestors.
	 */
	private HashSet<IMember> visibleAncestors = new HashSet<IMember>();
	private HashSet<IProperty> deniedAttributes = new HashSet<IProperty>();
    private HashSet<IProperty> grantedAttributes = new HashSet<IProperty>();

	/**
	 * Set only by initializeState. True when isAllAccess is true, or when the roll-up check finds
	 * every root subtree granted.
	 */
	private boolean isAllAccessToNonCalcMembers;
	/**
	 * Unions the sets of each restriction. Grants are taken only when both the combination and the
	 * restriction use EXPR, because under ALL everything not denied is granted anyway. Denials are
	 * always taken.
	 */
	private void collectDeniedAndGrantedMembers()
	{
		for(SecViewHierarchyRestriction hierRestriction : hierarchyRestrictions )
		{
			if(grantType == GrantType.EXPR && hierRestriction.getGrantType() == GrantType.EXPR)
			{					                
				grantedSelves.addAll(hierRestriction.getGrantedSelves());   
				grantedAncestors.addAll(hierRestriction.getGrantedAncestors());
			}
			if(hierRestriction.hasDeniedMembers())
			{									
				deniedSelves.addAll(hierRestriction.getDeniedSelves());
				deniedAncestors.addAll(hierRestriction.getDeniedAncestors());
			}
		}

		// De-dup redundant denied and granted members.
		if (grantType == GrantType.EXPR)
		{
			// A member may be in both denied self and denied ancestors
			// but cannot be in both grant self and grant ancestors.
			// step 0: remove descendants of denied ancestors from granted ancestors
			SecViewHierarchyRestriction.removeDescendants(grantedAncestors, deniedAncestors, true);
			// step 1: remove descendants from grant ancestors
			SecViewHierarchyRestriction.removeDescendants(grantedAncestors, grantedAncestors, false);
			// step 2: remove descendants from granted self
			SecViewHierarchyRestriction.removeDescendants(grantedSelves, deniedAncestors, true); //desc from deniedAncers																					
			SecViewHierarchyRestriction.removeDescendants(grantedSelves, grantedAncestors, true); // desc from grantAncers
			// A member denied directly cannot remain granted directly.
			grantedSelves.removeAll(deniedSelves);

			// Nothing left granted: the whole hierarchy is denied
			if (grantedSelves.size() == 0 && grantedAncestors.size() ==0)
			{
				// Under EXPR an empty grant set means no member can be reached.
				setAllDenied();	
				ROLAPLog.log("ROLAPCubes.Security",
						MARKING_HIERARHY + hierarchy.getUniqueName() + IN_CUBE + UniqueNameGenerator.createUniqueName(rolapCube.getName()) + 
						AS_ALL_DENIED + viewCombinationName + "\" because there are no members granted.");
				
			}				                	
		}			
	}
	
	
	/**
	 * The attribute counterpart of member collection. The merged attribute sets feed
	 * getAuditString, while getAttributeStatus queries the restrictions directly.
	 */
	private void collectDeniedAndGrantedAttributes()
	{
		for (SecViewHierarchyRestriction hierRestriction : hierarchyRestrictions)
		{
			if(grantType == GrantType.EXPR && hierRestriction.getGrantType() == GrantType.EXPR)
			{
			       grantedAttributes.addAll(hierRestriction.getGrantedAttributes());
			}
			if(hierRestriction.hasDeniedAttributes())
			{
				deniedAttributes.addAll(hierRestriction.getDeniedAttributes());
			}
		}
		// For example, granted {a, b} and denied {b} become granted {a} and denied {}.
		if (grantType == GrantType.EXPR)
		{
			// Remove common members from denied attributes and granted attributes
			grantedAttributes.removeAll(deniedAttributes);
            // Only the granted attributes decide access from here on, so the denied set is dropped.
            deniedAttributes.clear();
		}		
	}

	 /*
     * Collect nodes that will need _secured_ padding members in order to form a balanced tree.
     * Invoked only for non-PCH hierarchies.
     */
    private void collectUnbalancedNodes() 
    {
        // Skipped when a flag decides access, since no partial tree is then shown.
        if ( isAllAccess() || isAllDenied() )
        {
            return;
        }
     
        // PCH hierarchies do not require padding members.
        if (hierarchy.isParentChild())
        {
        	return;
        }
        
        Set<IMember> visitedMembers = new HashSet<IMember>();
        
        IMember member;
        
        // The parent of each denied subtree is checked, because denying the children can leave a
        // shown parent with nothing shown under it. For example, granted P has children C1 and C2,
        // both in deniedAncestors, so P gets a padding chain.
        for (IMember deniedMember : deniedAncestors)
        {
            member = deniedMember.getParent();
            
            if (member != null &&
               !visitedMembers.contains(member) && 
               isUnbalancedNode(member))
            {        
                addPaddingMembersUnbalancedNodes(member);
                visitedMembers.add(member);
            }
        }
        
        // Under EXPR, granted non-leaf, non-calculated members whose children are all ungranted
        // also need padding. visitedMembers keeps one node from being padded twice in this pass.
        if (grantType == GrantType.EXPR)
        {        
            for (IMember gmember : grantedSelves)
            {
                if (!visitedMembers.contains(gmember) &&
                   !gmember.getLevel().isLeafLevel() &&
                   !gmember.isCalculatedMember() &&
                   isUnbalancedNode(gmember))
                {
                    addPaddingMembersUnbalancedNodes(gmember);
                    visitedMembers.add(gmember);
                }
            }
     
            for (IMember gmember : grantedAncestors)
            {
                if (!visitedMembers.contains(gmember) &&
                    !gmember.getLevel().isLeafLevel() &&
                    !gmember.isCalculatedMember() &&
                    isUnbalancedNode(gmember))
                {
                    addPaddingMembersUnbalancedNodes(gmember);
                    visitedMembers.add(gmember);
                }
            }
        }
       
        // The padding set is listed only when security logging is on.
        if (paddingMemberSet.size() > 0 && ROLAPLog.isOn("ROLAPCubes.Security"))
        {
            StringBuilder sb = new StringBuilder();
            
            for (IMember paddingMember : paddingMemberSet)
            {
                IMember unbalancedNode = paddingMember.getParent();
                // Padding members whose parent is itself padding are skipped, so only the real
                // unbalanced nodes are named.
                if (!(unbalancedNode instanceof ROLAPSecurityPaddingMemberProxy) ) {                   
                    sb.append(unbalancedNode.getName()).append(",");
                }
            }
            ROLAPLog.log("ROLAPCubes.Security", "Unbalanced nodes for hierarchy "+ hierarchy.getUniqueName() + IN_CUBE + 
            		UniqueNameGenerator.createUniqueName(rolapCube.getName()) + 
                    " with view combination "+viewCombinationName+" : {"+sb.toString()+"}");
        }
    }
    
    /*
     * A node is an unbalanced node if it is granted to the view combination and it has no children that is visible to the combination.
     */
    private boolean isUnbalancedNode(IMember member)
    {
        // A node is unbalanced only if it is shown (granted under EXPR, not denied otherwise) and
        // has no shown child.
        boolean isUnbalancedNode = false;
        
        boolean isMemberGranted = false;
        
        if (grantType == GrantType.EXPR)
        {
            isMemberGranted = isGrantedMember(member);            
        }
        else // grant type ALL 
        {
            isMemberGranted = !isDeniedMember(member);
        }
        
        if (isMemberGranted)
        {
            isUnbalancedNode = !hasVisibleChild(member);
        }
        
        return isUnbalancedNode;
    }

    /**
     * Looks only at children already held in the proxy's children map. A null map counts as having
     * no visible child, and existing padding children are ignored. A member that is not a
     * ROLAPMemberProxy raises an internal error.
     */
    private boolean hasVisibleChild(IMember member)
    {
        if (member instanceof ROLAPMemberProxy)
        {
           IOrderedMap<IMember> children = ((ROLAPMemberProxy)member).getChildrenOrderedMap();
           
           if (children != null)
           {
              for (IMember hiddenMember : children) { 

                  // Skip _secured_ padding members
                  if (hiddenMember instanceof ROLAPSecurityPaddingMemberProxy) {                      
                      continue;
                  }
                  
                  if (grantType == GrantType.EXPR)
                  {
                      if(isGrantedMember(hiddenMember) || visibleAncestors.contains(hiddenMember))
                          return true;
                  }
                  else if(!isDeniedMember(hiddenMember))
                  {
                      return true;
                  }
              }
           }
        }
        else
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,  
                              "Member "+member.getUniqueName()+" is not of type ROLAPMemberProxy.");
        }
        
        return false;
    }
    
    /**
     * Locks the node so that only one chain is built under it at a time. An existing _SECURED_
     * chain under the node is reused; otherwise a new chain is created and its top is attached to
     * the node. Either way the chain joins this combination's set.
     */
    private void addPaddingMembersUnbalancedNodes(IMember member)
    {
        synchronized (member)
        {
            IMember[] paddingMembers;
            paddingMembers = getDescendantPaddingMembers(member);
            if (paddingMembers == null) {
                paddingMembers = createPaddingMembersUnbalancedNodes(member);
                // The array is empty when the node is on the last level, since there is nothing
                // below it to pad.
                if (paddingMembers.length > 0) {
                    ((ROLAPMemberProxy) member).setSecurityPaddingMember((ROLAPSecurityPaddingMemberProxy) paddingMembers[0]);
                }
            }
            paddingMemberSet.addAll(Arrays.asList(paddingMembers));
        }
    }

    /**
     * Builds one padding member for each level below the node, each one the parent of the next.
     * For example, with 4 levels and the node at index 1, the array has 4-1-1=2 slots, holding
     * padding members at levels 2 and 3 in slots 0 and 1. A padding parent is pointed at its
     * padding child.
     */
    private IMember[] createPaddingMembersUnbalancedNodes(IMember member)
    {
        IMember[] paddingMembers = new IMember[member.getHierarchy().getLevelCount()- member.getLevel().getIndex()-1];
        ILevel level = member.getLevel().getNextLevel();
        IMember parent = member;
        while (level != null)
        {
            levelsWithPaddingMembers.add(level);
            // The "_SECURED_" name is also the key that getDescendantPaddingMembers looks up in
            // the children map.
            paddingMembers[level.getIndex() - member.getLevel().getIndex() - 1] = new ROLAPSecurityPaddingMemberProxy(createSecurityPaddingMemberCacheKey(parent), "_SECURED_", level, parent);
            if (parent instanceof ROLAPSecurityPaddingMemberProxy) {
                ((ROLAPMemberProxy) parent).setSecurityPaddingMember((ROLAPSecurityPaddingMemberProxy) paddingMembers[level.getIndex() - member.getLevel().getIndex() - 1]);
            }
            parent = paddingMembers[level.getIndex() - member.getLevel().getIndex() - 1];
            level = level.getNextLevel();
        }
        return paddingMembers;
    }

    /**
     * The key combines the dimension's index in the cube with the dimension's maximum member id.
     */
    private MetadataCacheKey createSecurityPaddingMemberCacheKey(IMember member)
    {
        IROLAPDimension d = ((IROLAPMember)member).getROLAPDimension();

        int maxMemberId = ((Dimension)member.getDimension()).getmaxMemberId();
        return new MetadataCacheKey(rolapCube.getDimensionIndex(d), maxMemberId);
    }

    /**
     * Returns null when the member has no padding chain, or when the chain found is not this
     * combination's own, judged by its first element.
     */
    public IMember[] getSecurityPaddingMembers(IMember member)
    {
        // If the member itself was secured, it must have a _secured_ child member. If we cannot find it, return null.
        // Each restriction may result in a different _secured_ so we need to make sure we find the right one.
        IMember[] paddingMembers = getDescendantPaddingMembers(member);

        if (paddingMembers != null && paddingMemberSet.contains(paddingMembers[0])) {
            return paddingMembers;
        }
        return null;
    }

    /**
     * Follows the "_SECURED_" child repeatedly downward and stores each one at its offset from the
     * member's level, recording each level on the way. The walk ends at the first padding member
     * with no children map or no _SECURED_ child.
     */
    private IMember[] getDescendantPaddingMembers(IMember member)
    {
        IOrderedMap<IMember> childrenList = ((ROLAPMemberProxy) member).getChildrenOrderedMap();
        if (childrenList == null)
        {
            return null;
        }
        IMember paddingMember = childrenList.get("_SECURED_");
        if (paddingMember == null)
            return null;
        IMember[] paddingMembers = new IMember[member.getHierarchy().getLevelCount() - member.getLevel().getIndex() - 1];
        ILevel level = paddingMember.getLevel();
        while (level != null) {
            levelsWithPaddingMembers.add(level);
            paddingMembers[level.getIndex() - member.getLevel().getIndex() - 1] = paddingMember;
            level = null;
            childrenList = ((ROLAPMemberProxy) paddingMember).getChildrenOrderedMap();
            if (childrenList != null) {
                paddingMember = childrenList.get("_SECURED_");
                if (paddingMember != null) {
                    level = paddingMember.getLevel();
                }
            }
        }
        return paddingMembers;
    }

    /**
     * False after setAllDenied, which sets the set to null.
     */
    public boolean hasSecurityPaddingMembers()
    {
        return paddingMemberSet != null && paddingMemberSet.size() > 0;
    }

    // Returns true if the supplied level contains security padding members, false otherwise
    //
   public boolean hasSecurityPaddingMembers(ILevel level)
   {
		return levelsWithPaddingMembers.contains(level);
   }

   /**
    * Per-level count cache stored by callers through the setter. It is null for a level that was
    * never set.
    */
   public Integer getUnSecuredMemberCount(ILevel level)
   {
       return levelUnSecuredMemberCount.get(level);
   }

   public void setUnSecuredMemberCount(ILevel level, Integer unsecMemberCount)
   {
       levelUnSecuredMemberCount.put(level, unsecMemberCount);
   }

    private static final String COMMA = ",";

    private static final String NEWLINE = "\n";

    /**
     * Builds a readable summary for auditing. All access or all denied produce a one-line body. A
     * measures dimension lists its selves and ancestors together, while other dimensions list the
     * four member sets separately. Each name is followed by a comma, including the last.
     */
    public String getAuditString()
    {
        String auditString = "";
        auditString += "Hierarchy: " + hierarchy.getUniqueName() + NEWLINE;
        if (isAllAccess())
        {
            auditString += "isAllAccess : " + isAllAccess() + NEWLINE;
            return auditString;
        }
        else if (isAllDenied())
        {
            auditString += "isAllDenied : " + isAllDenied() + NEWLINE;
            return auditString;
        }

        // For measures, the "self" and "and descendants" sets are merged into one granted list and
        // one denied list.
        if (hierarchy.getDimension().isMeasuresDimension())
        {
            if (!grantedSelves.isEmpty() || !grantedAncestors.isEmpty())
            {
                auditString += "Granted measures: ";             
                for (IMember member : grantedSelves)
                {               
                    auditString += member.getUniqueName();
                    auditString += COMMA;
                }
                for (IMember member : grantedAncestors)
                {               
                    auditString += member.getUniqueName();
                    auditString += COMMA; 
                }
                auditString+= NEWLINE;
            }
            if (!deniedSelves.isEmpty() || !deniedAncestors.isEmpty())
            {               
                auditString +=  "Denied measures: "; 
                for (IMember member : deniedSelves)
                {               
                    auditString += member.getUniqueName();
                    auditString += COMMA;
                }
                for (IMember member : deniedAncestors)
                {               
                    auditString += member.getUniqueName();
                    auditString += COMMA; 
                }
                auditString+= NEWLINE;
            }
        }
        else
        {
            if (!grantedSelves.isEmpty())
            {
                auditString += "Granted members: ";
                for (IMember member : grantedSelves)
                {
                    auditString += member.getUniqueName();
                    auditString += COMMA;
                }
                auditString+= NEWLINE;
            }
            if (!grantedAncestors.isEmpty())
            {
                auditString += "Granted members and descendants: ";
                for (IMember member : grantedAncestors)
                {
                    auditString += member.getUniqueName();
                    auditString += COMMA;
                }
                auditString+= NEWLINE;
            }
            if (!deniedSelves.isEmpty())
            {
                auditString += "Denied members: ";
                for (IMember member : deniedSelves)
                {
                    auditString += member.getUniqueName();
                    auditString += COMMA;
                }
                auditString+= NEWLINE;
            }
            if (!deniedAncestors.isEmpty())
            {
                auditString += "Denied members and descendants: ";
                for (IMember member : deniedAncestors)
                {
                    auditString += member.getUniqueName();
                    auditString += COMMA;
                }
                auditString+= NEWLINE;
            }
        }
        // Granted attribute names are separated by line breaks rather than commas.
        if (!grantedAttributes.isEmpty())
        {
            auditString +=  "Granted attributes: ";
            for (IProperty property : grantedAttributes) 
            {               
                auditString += property.getUniqueName();
                auditString+= NEWLINE;
            }
            auditString+= NEWLINE;
        }
        if (!deniedAttributes.isEmpty())
        {
            auditString +=  "Denied attributes: "; 
            for (IProperty property : deniedAttributes)
            {               
                auditString += property.getUniqueName();
                auditString += COMMA;
            }
            auditString+= NEWLINE;
        }

        return auditString;
    }
    
	/**
	 * Set by initializeState; false before it runs.
	 */
	public boolean isAllAccessToNonCalcMembers()
	{
		return isAllAccessToNonCalcMembers;
	}

	
}
