package com.ibm.cognos.aurora.api.model;

import java.util.Collection;

/**
 * A tree structure representing all the memeber of a hierarchy
 *
 */
public interface IMemberTree
{
	/**
	 * Returns a member in the tree with a given name
	 * @param memberUniqueName member name (null to find the default member's name)
	 * @return the member with the given name (null if member is not found or name is null, and there is no default member)
	 */
	IMember getMember(String memberUniqueName);
	
	/**
	 * Returns all members of the tree. Apply a qualified iteration algorithm because of the possible hierarchy overlapping
	 * @return all members from the tree (null if no member is available)
	 */
	Collection<IMember> getMembers();
	
	/**
	 * Returns all members of a level by depth
	 * @param memberDepth the depth of the level to request its members
	 * @return all members of a level by depth (null if there is no member at the given level)
	 */
	Collection<IMember> getMembers(int memberDepth);
	
	/**
	 * Specifies which member of this hierarchy is the default member
	 * @param hierarchyDefaultMemberUniqueName  unique name of the desired default member
	 *        (null a member adapter will be used for querying the real default member of the hierarchy)
	 */
	public void setDefaultMember(String hierarchyDefaultMemberUniqueName);

	/**
	 * @return root members of the tree (null if no member is available)
	 */
	Collection<IMember> getRootMembers();
	
	/**
	 * @return the default member of the tree (null if there is no default member)
	 */
	IMember getDefaultMember();
}
