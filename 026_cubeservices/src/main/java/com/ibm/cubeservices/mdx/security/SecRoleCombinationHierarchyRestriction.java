package com.ibm.cubeservices.mdx.security;

import com.norbevia.cubics.providers.cubingservices.CSMemberOperations;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The role combination hierarchy restriction class which stores 
 * the allowed and denied members for the hierarchy of the specified role combination. 
 * 
 */
public class SecRoleCombinationHierarchyRestriction {

	/** The role combination restriction containing this role combination restriction. */
	private SecRoleCombinationRestriction roleCombinationRestriction;
	
	/** The hierarchy. */
	private IHierarchy hierarchy;
	
	/** The set of allowed members in the role combination for the hierarchy. */
	private HashSet<IMember> allowedMembers;
	
	/** The set of denied members in the role combination for the hierarchy. */
	private HashSet<IMember> deniedMembers;
	
	/** An indicator of whether all members in the role combination are allowed for the hierarchy. */
	private boolean isAllAllowed;
	
	/** An indicator of whether all members in the role combination are denied for the hierarchy. */
	private boolean isAllDenied;
	
	/** The default member in the role combination for the hierarchy. */
	private IMember defaultMember;
	
	/**
	 * The constructor.
	 *
	 * @param pRoleCombinationRestriction The role combination restriction containing this role combination restriction.
	 * @param pHierarchy The hierarchy.
	 * @param pAllowedMembers The set of allowed members in the role combination for the hierarchy.
	 * @param pDeniedMembers The set of denied members in the role combination for the hierarchy.
	 * @param pIsAllAllowed An indicator of whether all members in the role combination are allowed for the hierarchy.
	 * @param pIsAllDenied An indicator of whether all members in the role combination are denied for the hierarchy.
	 */
	public SecRoleCombinationHierarchyRestriction(SecRoleCombinationRestriction pRoleCombinationRestriction,
			IHierarchy pHierarchy, HashSet<IMember> pAllowedMembers, HashSet<IMember> pDeniedMembers, 
			boolean pIsAllAllowed, boolean pIsAllDenied) {
		roleCombinationRestriction = pRoleCombinationRestriction;
		hierarchy = pHierarchy;
		allowedMembers = pAllowedMembers;
		deniedMembers = pDeniedMembers;
		isAllAllowed = pIsAllAllowed;
		isAllDenied = pIsAllDenied;
		initializeState();
	}

	/**
	 * Initializes the state. 
	 * This routine encapsulates logic that is needed to analyse the
	 * members in the role combination for the hierarchy, to update the
	 * restriction information for the hierarchy, and to determine the
	 * default member for the hierarchy.
	 */
	private void initializeState() {
		Common.getInstance();
		Session session = Common.getLocal();
		// The caller's loading-security flag is saved and put back at the end, so nested calls
		// keep the outer state.
		boolean isLoadingSecurity = session.isLoadingSecurity();
		session.setLoadingSecurity(true);
		
		// See if all the root members are denied for the hierarchy.
		// If all root members are denied then the hierarchy is denied. 
		denyHierarchyIfAllRootMembersDenied();
		
		// Deny the non-root members which have root ancestors denied for the hierarchy.
		denyMembersIfRootAncestorDenied();
		
		// Initialize the default member.
		initializeDefaultMember();
		
		// If the hierarchy is all allowed or all denied then remove members from the allowed and denied sets.
		if( isAllAllowed || isAllDenied ) {
			allowedMembers.clear();
			deniedMembers.clear();
		}
		
		session.setLoadingSecurity(isLoadingSecurity);
	}
	
	/**
	 * Denies the hierarchy if all the root members are denied for the hierarchy.
	 */
	private void denyHierarchyIfAllRootMembersDenied() {
		// Get and check the root members of the hierarchy for denial.
		if( isAllDenied ) {
			return; // already denied hierarchy
		}
		// Level 0 holds the root members, including calculated ones.
		ILevel level = hierarchy.getLevel(0);
		List<IMember> members = getAllMembers(level);
		for( IMember member : members ) {
			if( ! isRestricted(member) ) {
				// The first allowed member found indicates that the hierarchy is allowed.
				return;
			}
		}
		// We didn't find an allowed member.  All are denied.
		Common.getSec();
		SecCommon.getLog();
		LogCommon.print(1121, 
				hierarchy.getName(), hierarchy.getDimension().getName(), hierarchy.getDimension().getCube().getName(), roleCombinationRestriction.getRoleCombination());
		isAllDenied = true;
		isAllAllowed = false;
	}
	
	/**
	 * Deny the non-root members which have root ancestors denied for the hierarchy.
	 */
	private void denyMembersIfRootAncestorDenied() {
		// If the hierarchy is all denied, then all the hierarchy's members are denied.
		if( isRestricted(hierarchy) ) {
			return;
		}
		// Get and check the root members of the hierarchy for denial.
		ILevel level = hierarchy.getLevel(0);
		List<IMember> members = getAllMembers(level);
		for( IMember member : members ) {
			if( isRestricted(member) ) {
				// Root member is denied.  Add its children to the denied members.
				denyDescendants(member);
			}
		}
	}
	
	/**
	 * Deny recursively all descendants of the member.
	 *
	 * @param member the member
	 */
	private void denyDescendants(IMember member) {
		// Recurses once per tree level, so the depth follows the hierarchy's depth.
		List<IMember> children = member.getChildren();
		deniedMembers.addAll(children);
		for( IMember child : children ) {
			// Denied descendants of this child.
			denyDescendants(child);
		}
	}
	
	/**
	 * Initialize the default member for the hierarchy.
	 */
	private void initializeDefaultMember() {
		defaultMember = hierarchy.getDefaultMember();
		// If the default member is allowed, then do nothing.
		if( isRestricted(hierarchy) || !isRestricted(defaultMember) ) {
			return;
		}
		// The default member is denied.  Find the first allowed member according to the ordered member hierarchy index.
		boolean found = false;
		// Levels are searched top down and members in level order, so the first allowed member at
		// the shallowest level wins; if none is found the denied default stays.
		List<ILevel> levels = hierarchy.getLevels();
		for( ILevel level : levels ) {
			List<IMember> members = getAllMembers(level);
			for( IMember member : members ) {
				if( ! isRestricted(member) ) {
					// The first allowed member found is our new default member for the hierarchy.
					defaultMember = member;
					found = true;
					break;
				}
			}
			if( found ) {
				break;
			}
		}
	}
	
	/**
	 * Get the default member for the hierarchy.
	 *
	 * @return the default member
	 */
	public IMember getDefaultMember() {
		return defaultMember;
	}
	
	/**
	 * Is this role hierarchy is all allowed? Indicates if the restriction
	 * allows all members within the hierarchy to be accessed by the 
	 * authenticated person.
	 * 
	 * @return True if all members in the hierarchy are allowed.
	 */
	public boolean isAllAllowed() {
		return isAllAllowed;
	}
	
	/**
	 * Is this role hierarchy is all denied?
	 *
	 * @param pHierarchy The hierarchy for which to check for denial
	 * @return True (denied) if all members for the hierarchy are denied; false (allowed) otherwise.
	 */
	public boolean isRestricted(IHierarchy pHierarchy) {

		// The argument is not used; the answer holds for this restriction's own hierarchy only.
		return isAllDenied;
	}
	
	/**
	 * Is this level denied?
	 * 
	 * @param level the level for which to check for denial
	 * @return True is all members in the level are denied; false otherwise.
	 */
	public boolean isRestricted(ILevel level) {
		IHierarchy h = level.getHierarchy();
		return isRestricted(h);
	}
	
	/**
	 * Is this member denied?
	 * 
	 * @param member the member for which to check for denial
	 * @return True if the member is denied; false otherwise.
	 */
	public boolean isRestricted(IMember member) {
		// NULL member
		if( member instanceof NullMember ) {
			return false;
		}
		// All denied.
		if( isAllDenied ) {
			return true;
		}
		// All allowed.
		if( isAllAllowed ) {
			return false;
		}
		// Get original calculated member if applicable.
		while( member.getType() == MemberTypeEnum.QUERY_CALCULATION ||
				member.getType() == MemberTypeEnum.SESSION_CALCULATION ) {
			IMember parent = member.getParent();
			if( parent == null ) {
				return false;
			}
			member = parent;
		}
		// The member is denied.
		if( deniedMembers.contains(member) ) {
			return true;
		}
		// The member is allowed.
		if( allowedMembers.contains(member) ) {
			return false;
		}
		// If there are no allowed members, then the member is allowed by default.
		if( allowedMembers.size() == 0 ) {
			return false;
		}
		// The member is not allowed, return true.
		return true;
	}
	
	/**
	 * Get all of the members for the level.
	 * @param level the level from whose members are retrieved
	 * @return  all of the members for the level.
	 */
	private List<IMember> getAllMembers(ILevel level) {
		List<IMember> allMembers = new ArrayList<IMember>();
		
		// Get non-calculated members.
		List<IMember> nonCalculatedMembers = level.getMembers();
		allMembers.addAll(nonCalculatedMembers);
		
		// Get calculated members (cubing services).
		ArrayList calculatedMembers = CSMemberOperations.getCSCalculatedMembers(level, false);
		allMembers.addAll(calculatedMembers);
		
		return allMembers;
	}
	
}
