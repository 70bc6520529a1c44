package com.ibm.cubeservices.mdx.security;

import com.norbevia.xqe.metadata.IMember;

import java.util.HashSet;

/**
 * The role hierarchy restriction class which stores 
 * the allowed and denied members for the hierarchy of the specified role. 
 * 
 */
public class SecRoleHierarchyRestriction {

	/** The set of allowed members in the role for the hierarchy. */
	private HashSet<IMember> allowedMembers;
	
	/** The set of denied members in the role for the hierarchy. */
	private HashSet<IMember> deniedMembers;
	
	/** An indicator of whether all members in the role are allowed for the hierarchy. */
	private boolean isAllAllowed;
	
	/** An indicator of whether all members in the role are denied for the hierarchy. */
	private boolean isAllDenied;
	
	/**
	 * The constructor.
	 *
	 * @param pAllowedMembers The set of allowed members in the role for the hierarchy.
	 * @param pDeniedMembers The set of denied members in the role for the hierarchy.
	 * @param pIsAllAllowed An indicator of whether all members in the role are allowed for the hierarchy.
	 * @param pIsAllDenied An indicator of whether all members in the role are denied for the hierarchy.
	 */
	public SecRoleHierarchyRestriction(HashSet<IMember> pAllowedMembers, HashSet<IMember> pDeniedMembers,
			boolean pIsAllAllowed, boolean pIsAllDenied) {
		allowedMembers = pAllowedMembers;
		deniedMembers = pDeniedMembers;
		isAllAllowed = pIsAllAllowed;
		isAllDenied = pIsAllDenied;
	}
	
	/**
	 * Get the set of allowed members for the hierarchy reflected by the role.
	 * @return the set of allowed members for the hierarchy reflected by the role
	 */
	public HashSet<IMember> getAllowedMembers() {
		return allowedMembers;
	}
	
	/**
	 * Get the set of denied members for the hierarchy reflected by the role.
	 * @return the set of denied members for the hierarchy reflected by the role
	 */
	public HashSet<IMember> getDeniedMembers() {
		return deniedMembers;
	}
	
	/**
	 * Is this hierarchy is all allowed? Indicates if the restriction
	 * allows all members within the hierarchy to be accessed by just the role.
	 * @return True if all members in the hierarchy are allowed; false otherwise.
	 */
	public boolean isAllAllowed() {
		return isAllAllowed;
	}
	
	/**
	 * Is this hierarchy is all denied? Indicates if all members of the hierarchy are denied for the role.
	 * @return True (denied) if all members of the hierarchy is denied.
	 */
	public boolean isAllDenied() {
		return isAllDenied;
	}
	
}
