package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.CompositionBuilder;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;

import java.util.List;

/**
 * Security rules the ROLAP provider applies to hierarchies, members and measures for one user.
 */
public interface IROLAPSecurityManager extends SecurityManagerInterface {
	boolean hasRestrictions(IHierarchy ihx);
	
	/**
	 * Status of a member under security; VISIBLE_ANCESTOR and SECURED_PADDING_MEMBER sit between
	 * plain grant and deny.
	 */
	enum MemberStatus {DENIED, GRANTED, VISIBLE_ANCESTOR, SECURED_PADDING_MEMBER, NONE};
	enum AttributeStatus { DENIED, GRANTED, NONE };

	/**
	 * Determines for a measure hierarchy whether we need to get sums for granted
	 * leaf nodes and subtract out totals of denied leave nodes or whether we need
	 * to sum the roll up at the level where we detect the first secured member
	 * @param ihx
	 */
	boolean getMembersRollup(IHierarchy ihx);

	/**
	 * Fills compositions from the leaf members of the given members; the array is supplied by the
	 * caller.
	 */
	void getLeafMemberCompositions(List<IMember> members, CompositionBuilder compositions[]);

	/**
	 * Returns true if no access is saved off and no measure is denied (the reverse of
	 * security being used at all).
	 */
	boolean hasNoRestrictions();

	boolean hasTupleSecurity();

	boolean isUserSysAdmin();

	boolean hasSecurityPaddingMembers(ILevel level);
	
	/**
	 * Determines whether the members of this dimension are in a parent child hierarchy and
	 * are not allowed to be rolled up.
	 * @param ihx
	 */
	boolean hasSecurityPaddingMembers(IHierarchy ihx);

	/**
	 * Returns the security status of the given member.
	 */
	MemberStatus getMemberStatus(IMember memIhx);
	
	boolean isAllDenied();

	public boolean isAllAccess();
	
};
