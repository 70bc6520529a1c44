/*
 * Finds the members related to an OLAP member (ancestors, parent, siblings, self, children,
 * descendants or leaves), chosen by bit flags, and gathers global and session-scoped calculated
 * members for members, levels, dimensions and hierarchies. getRelationsOf collects candidates into
 * one insertion-ordered, duplicate-free set. The parent and children helpers step past members the
 * current user may not see, and the whole result then gets one final security pass. The user, the
 * security manager and the session calculated members all come from the thread-local session
 * returned by Common.getLocal, so nothing is kept between calls.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerCalcMember;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.set.ListOrderedSet;

public final class CSMemberOperations
{

	/**
	 * Fills relationList in the order the bit blocks run: ancestors (0x20), parent (4), siblings
	 * (2), self (8), children (1 unless 0x10), then descendants (0x10) or else leaves (0x200). A
	 * treeOp of zero or less adds nothing. Example: treeOp 0x2A on a member whose parent is the
	 * root gives the root, then the member's siblings including itself, and the member appears
	 * only once.
	 */
	public static void getRelationsOf(IMember theMember, int treeOp, boolean includeCalcMembers, ArrayList relationList)
			throws Exception
	{

		// Results of function should be added to relationList.
		// So we clear relationlist here.
		relationList.clear();

		IMember member = null;
		String userIdentifier = null;
		Session csSession = Common.getLocal();
		// With no session or a system session, userIdentifier stays null, which turns off the
		// final security pass and every isRestricted check.
		if (csSession != null && !csSession.isSystem())
		{
			userIdentifier = csSession.getUserName();
		}
		Cube cube = (Cube) theMember.getLevel().getDimension().getCube();
		SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());

		// ListOrderedSet keeps insertion order and ignores duplicates, so a member reached twice
		// stays at its first position.
		@SuppressWarnings("unchecked")
		ListOrderedSet inputList = ListOrderedSet.decorate(new ArrayList());
		@SuppressWarnings("unchecked")
		ListOrderedSet runningList = ListOrderedSet.decorate(new ArrayList());
		// inputList holds only theMember, and every bit block iterates over it.
		inputList.add(theMember);

		if (treeOp > 0)
		{
			// ftSELF_AND_BEFORE
			if ((treeOp & 0x20) == 0x20)
			{
				// Ancestors are collected nearest-first and then added root-first. Example: for C
				// under B under root A, the list is [B, A] and the result is A, B. When bit 4 is
				// also set, the walk starts at the parent, so the list is [A] and the parent is
				// left to the parent block, which can replace it with a visible ancestor.
				for (Iterator it = inputList.iterator(); it.hasNext();)
				{
					member = (IMember) it.next();
					IMember currentMember = member;
					ArrayList ancestorList = new ArrayList();
					if ((treeOp & 4) == 4)
					{
						currentMember = member.getParent();
					}
					// The loop moves up before adding, so the starting member itself is never
					// added.
					while (currentMember != null)
					{
						currentMember = currentMember.getParent();
						if (currentMember != null)
						{
							ancestorList.add(currentMember);
						}
					}
					for (int ancestorIdx = ancestorList.size() - 1; ancestorIdx >= 0; ancestorIdx--)
					{
						runningList.add(ancestorList.get(ancestorIdx));
					}
				}

			}
			// ftPARENT: A parent member.
			if ((treeOp & 4) == 4)
			{
				for (Iterator it = inputList.iterator(); it.hasNext();)
				{
					member = (IMember) it.next();
					// Adds the nearest ancestor the user may see, which is not always the direct
					// parent.
					addParent(member, runningList, userIdentifier, securityManager);
				}
			}
			// ftSIBLINGS, ftSELF, ftSIBL_NOT_SELF
			if ((treeOp & 2) == 2)
			{
				for (Iterator it = inputList.iterator(); it.hasNext();)
				{
					member = (IMember) it.next();
					boolean includeSelf = false;
					// With bit 8, siblings are fetched including self and bit 8 is cleared from
					// treeOp, so the self block below does not run a second time.
					if ((treeOp & 8) == 8)
					{
						treeOp = treeOp ^ 8;
						includeSelf = true;
					}
					// A MetadataException from getSiblings is printed and swallowed, so the
					// calculated siblings below are still added.
					try
					{
						IMember[] siblings = member.getSiblings(includeSelf);
						for (int i = 0; i < siblings.length; i++)
						{
							runningList.add(siblings[i]);
						}
					}
					catch (MetadataException e)
					{
						e.printStackTrace();
					}
					if (includeCalcMembers)
					{
						IMember parentMember = member.getParent();
						// For a top member, calculated siblings come from the level: all of them
						// at level index 0, otherwise only those with no CS parent. Below the top,
						// the parent's calculated children are the siblings.
						if (parentMember == null)
						{
							ILevel level = member.getLevel();
							ArrayList calcMembers = ((IServerLevel) level).getCSCalculatedMembers(true);
							// Remove self when not included.
							if (member.isCalculatedMember() && !includeSelf)
							{
								calcMembers.remove(member);
							}
							// We handle the case where level is root ( index =
							// 0 ).
							if (level.getIndex() == 0)
							{
								runningList.addAll(calcMembers);
							}
							else
							{
								for (Iterator it1 = calcMembers.iterator(); it1.hasNext();)
								{
									IServerCalcMember calcMember = (IServerCalcMember) it1.next();
									if (calcMember.getCSParent() == null)
									{
										runningList.add(calcMember);
									}
								}
							}
						}
						else
						{
							ArrayList calcMembers = ((IServerMember) parentMember).getCSCalculatedMembers(true);
							// Remove self if not included.
							if (member.isCalculatedMember() && !includeSelf)
							{
								calcMembers.remove(member);
							}
							runningList.addAll(calcMembers);
						}
					}
				}
			}
			// ftSELF

			if ((treeOp & 8) == 8)
			{
				for (Iterator it = inputList.iterator(); it.hasNext();)
				{
					member = (IMember) it.next();
					runningList.add(member);
				}
			}
			// ftCHILDREN, ftFIRST_CHILD, ftLAST_CHILD
			if ((treeOp & 1) == 1 && (treeOp & 0x10) != 0x10)
			{
				for (Iterator it = inputList.iterator(); it.hasNext();)
				{
					member = (IMember) it.next();
					addChildren(member, runningList, includeCalcMembers, userIdentifier, securityManager);
				}
			}

			// ftDESCENDANTS_AFTER_SELF_AND_LEAVES
			if ((treeOp & 0x10) == 0x10)
			{
				for (Iterator it = inputList.iterator(); it.hasNext();)
				{
					member = (IMember) it.next();
					ArrayList descendants = new ArrayList();
					// Starting at depth 0 with "AFTER", the start member is not added. Its
					// children run at depth -1, so every non-filler, non-hidden descendant is
					// added, and each member's calculated members follow its children. If the
					// start member is a filler, depth stays 0 for its children, so they are
					// skipped too.
					recursiveAddDescendants((IMemberCubics) member, 0, "AFTER", false, includeCalcMembers, descendants);
					for (int k = 0; k < descendants.size(); k++)
					{
						runningList.add(descendants.get(k));
					}
				}

			}
			// ftDESCENDANTS_LEAVES
			else if ((treeOp & 0x200) == 0x200)
			{
				for (Iterator it = inputList.iterator(); it.hasNext();)
				{
					member = (IMember) it.next();
					ArrayList descendants = new ArrayList();
					// Depth -1 with "LEAVES" collects the members that have no regular children
					// and, when requested, no calculated children.
					recursiveAddDescendants((IMemberCubics) member, -1, "LEAVES", false, includeCalcMembers, descendants);

					// remove yourself if you are a leaf
					descendants.remove(member);

					for (int k = 0; k < descendants.size(); k++)
					{
						runningList.add(descendants.get(k));
					}
				}

			}
		}

		// Security runs once over the whole collected list, dropping the members this user may not
		// see.
		IMember[] cubicsResult = (IMember[]) runningList.toArray(new IMember[0]);
		// Apply security only for non-system users with a security manager.
		if (userIdentifier != null && securityManager != null)
		{
			cubicsResult = securityManager.applySecurity(cubicsResult, userIdentifier);
		}

		for (int j = 0; j < cubicsResult.length; j++)
		{
			relationList.add(cubicsResult[j]);
		}

	}

	/**
	 * Walks upward past restricted ancestors and adds the first one the user may see. Example: for
	 * C under restricted B under A, A is added. Nothing is added at the root or when every
	 * ancestor is restricted.
	 */
	private static void addParent(IMember child, ListOrderedSet runningList, String userIdentifier,
			SecurityManagerInterface securityManager)
	{
		IMember parent = child.getParent();
		if (parent != null)
		{
			if (isRestricted(parent, userIdentifier, securityManager))
			{
				addParent(parent, runningList, userIdentifier, securityManager);
			}
			else
			{
				runningList.add(parent);
			}
		}
	}

	/**
	 * A restricted regular child is replaced by its own children, recursively, so visible
	 * grandchildren take its place. A restricted calculated child is dropped without looking below
	 * it. Calculated children follow all regular ones, and they need parent to be an
	 * IServerMember.
	 */
	private static void addChildren(IMember parent, ListOrderedSet runningList, boolean includeCalculatedMembers,
			String userIdentifier, SecurityManagerInterface securityManager)
	{
		IMember[] children = parent.getChildMembers();
		for (int i = 0; i < children.length; i++)
		{
			IMember child = children[i];
			if (isRestricted(child, userIdentifier, securityManager))
			{
				addChildren(child, runningList, includeCalculatedMembers, userIdentifier, securityManager);
			}
			else
			{
				runningList.add(child);
			}
		}
		if (includeCalculatedMembers)
		{
			List calculatedChildren = ((IServerMember) parent).getCSCalculatedMembers(true);
			for (Iterator it = calculatedChildren.iterator(); it.hasNext();)
			{
				IMember child = (IMember) it.next();
				if (!isRestricted(child, userIdentifier, securityManager))
				{
					runningList.add(child);
				}
			}
		}
	}

	/**
	 * Runs a one-member array through applySecurity; an empty result means the member is hidden.
	 * Without a user or a security manager, nothing is restricted.
	 */
	private static boolean isRestricted(IMember member, String userIdentifier, SecurityManagerInterface securityManager)
	{
		if (userIdentifier != null && securityManager != null)
		{
			IMember[] members = new IMember[] { member };
			members = securityManager.applySecurity(members, userIdentifier);
			return members.length == 0;
		}
		return false;
	}

	/**
	 * depth counts the levels still to descend: 0 is the target level, a negative value is
	 * unbounded, and a positive value means the target is further down. "LEAVES" adds the first
	 * visible member on each path that is at depth 0 or has no children, then stops that path.
	 * "AFTER" adds every non-filler, non-hidden member reached once depth is negative.
	 */
	private static void recursiveAddDescendants(IMemberCubics member, int depth, String flags,
			boolean includeFillerMembers, boolean includeCalcMembers, ArrayList output) throws Exception
	{
		boolean recurse = true;

		if (flags.equalsIgnoreCase("LEAVES"))
		{
			if (depth == 0)
			{
				// we are at max level. Add to set.
				if (!member.isFillerMember() && !member.isHidden())
				{
					output.add(member);
					// dont want to recurse any further.
					recurse = false;
				}
			}
			else if (depth < 0)
			{

				// we are infinity +
				if (!member.hasGotAllChildren())
				{
					// need to force retrieval of all set of children.
					member.getChildMembers();
				}
				// Calculated children are counted, so a member whose only children are calculated
				// is not a leaf; those calculated members are appended by the recursion below.
				IOrderedMap children = member.getChildrenOrderedMap();
				int childrenCount = (children == null) ? 0 : children.size();
				ArrayList calcMembers = null;
				if (includeCalcMembers)
				{
					calcMembers = ((IServerMember) member).getCSCalculatedMembers(true);
					childrenCount += calcMembers.size();
				}

				// A childless filler or hidden member is not added, and recursing under it finds
				// nothing.
				if (childrenCount == 0 && !member.isFillerMember() && !member.isHidden())
				{
					// we are a leaf
					output.add(member);
					// dont recurse any further
					recurse = false;
				}
			}
			else if (depth > 0)
			{
				// we are all-numbers.
				// Add to set if we dont have any children for this depth.

				if (!member.hasGotAllChildren())
				{
					// need to force retrieval of all set of children.
					member.getChildMembers();
				}
				IOrderedMap children = member.getChildrenOrderedMap();
				int childrenCount = (children == null) ? 0 : children.size();
				ArrayList calcMembers = null;
				if (includeCalcMembers)
				{
					calcMembers = ((IServerMember) member).getCSCalculatedMembers(true);
					childrenCount += calcMembers.size();
				}

				if (childrenCount == 0 && !member.isFillerMember() && !member.isHidden())
				{
					// we do not have any children.
					output.add(member);
					recurse = false;
				}

			}
		}
		else if (flags.equalsIgnoreCase("AFTER") && depth < 0)
		{
			// recurse all-numbers
			if (!member.isFillerMember() && !member.isHidden())
			{
				output.add(member);
			}
		}

		if (recurse)
		{
			// Dont deduct depth for filler members.
			if (!member.isFillerMember() || includeFillerMembers)
			{
				depth -= 1;
			}

			// Forcing getChildMembers first makes getChildrenOrderedMap return the full set of
			// children.
			if (!member.hasGotAllChildren())
			{
				// need to force retrieval of all set of children.
				member.getChildMembers();
			}
			IOrderedMap children = member.getChildrenOrderedMap();
			if (children != null)
			{
				for (int i = 0; i < children.size(); i++)
				{
					IMemberCubics child = (IMemberCubics) children.get(i);
					recursiveAddDescendants(child, depth, flags, includeFillerMembers, includeCalcMembers, output);
				}
			}

			// Calculated members are appended after the regular descendants, with no filler,
			// hidden or leaf check.
			if (includeCalcMembers)
			{
				output.addAll(((IServerMember) member).getCSCalculatedMembers(true));
			}
		}
	}

	// This api will return the Global/Session scoped Calculated members
	// associated with a member.
	public static ArrayList getCSCalculatedMembers(IMember member, boolean includeSessionScoped)
	{
		// Global calculated members are always fetched. Session ones are fetched only when
		// requested and when the thread's session has a connection with a cubics session. Without
		// a session list the global list is returned as it is; otherwise both lists go to
		// CSBaseCube.resolveCSCalculatedMembers, session list first.
		ArrayList globalCalcMembers = null;
		ArrayList sessionCalcMembers = null;

		// The cast requires the member's cube to be a CSCube.
		globalCalcMembers = ((CSCube) member.getLevel().getDimension().getCube()).getCalculations(member);
		if (includeSessionScoped)
		{
			Session csSession = Common.getLocal();
			com.norbevia.xqe.runtree.olap.mdx.interpreter.Session cubicsSession = null;

			if (csSession != null && csSession.getConnection() != null)
			{
				cubicsSession = ((CSConnection) csSession.getConnection()).getCubicsSess();
				if (cubicsSession != null)
					sessionCalcMembers = cubicsSession.getCalculatedMembers(member);
			}
		}
		// No calcmembers defined in the session.
		if (sessionCalcMembers == null)
			return globalCalcMembers;

		return CSBaseCube.resolveCSCalculatedMembers(sessionCalcMembers, globalCalcMembers);
	}

	/**
	 * Same lookup as the member version, keyed by level.
	 */
	public static ArrayList getCSCalculatedMembers(ILevel level, boolean includeSessionScoped)
	{
		ArrayList globalCalcMembers = null;
		ArrayList sessionCalcMembers = null;

		globalCalcMembers = ((CSCube) level.getDimension().getCube()).getCalculations(level);
		if (includeSessionScoped)
		{
			Session csSession = Common.getLocal();
			com.norbevia.xqe.runtree.olap.mdx.interpreter.Session cubicsSession = null;

			if (csSession != null && csSession.getConnection() != null)
			{
				cubicsSession = ((CSConnection) csSession.getConnection()).getCubicsSess();
				if (cubicsSession != null)
					sessionCalcMembers = cubicsSession.getCalculatedMembers(level);
			}
		}
		// No calcmembers defined in the session.
		if (sessionCalcMembers == null)
			return globalCalcMembers;

		return CSBaseCube.resolveCSCalculatedMembers(sessionCalcMembers, globalCalcMembers);

	}

	/**
	 * Same lookup as the member version, keyed by dimension.
	 */
	public static ArrayList getCSCalculatedMembers(IDimension dimension, boolean includeSessionScoped)
	{
		ArrayList globalCalcMembers = null;
		ArrayList sessionCalcMembers = null;

		globalCalcMembers = ((CSCube) dimension.getCube()).getCalculations(dimension);
		if (includeSessionScoped)
		{
			Session csSession = Common.getLocal();
			com.norbevia.xqe.runtree.olap.mdx.interpreter.Session cubicsSession = null;

			if (csSession != null && csSession.getConnection() != null)
			{
				cubicsSession = ((CSConnection) csSession.getConnection()).getCubicsSess();
				if (cubicsSession != null)
					sessionCalcMembers = cubicsSession.getCalculatedMembers(dimension);
			}
		}
		// No calcmembers defined in the session.
		if (sessionCalcMembers == null)
			return globalCalcMembers;

		return CSBaseCube.resolveCSCalculatedMembers(sessionCalcMembers, globalCalcMembers);

	}

	/**
	 * Takes the dimension's calculated members, keeps those belonging to this hierarchy, then
	 * drops any the current non-system user may not see. With no security, the filtered list
	 * itself is returned.
	 */
	public static ArrayList getCSCalculatedMembers(IServerHierarchy hierarchy, boolean includeSessionScoped)
			throws Exception
	{
		ArrayList calcMembers = new ArrayList();

		// Similar to level here we get all the dim calcs
		ArrayList dimCalcMembers = hierarchy.getCSDimension().getCSCalculatedMembers(includeSessionScoped);

		ArrayList calcArray = new ArrayList();
		IServerCalcMember member;
		for (Iterator it = dimCalcMembers.iterator(); it.hasNext();)
		{
			member = (IServerCalcMember) it.next();
			// Hierarchies are compared by identity, not by equals.
			if (member.getCSHierarchy() == hierarchy)
				calcArray.add(member);
		}
		// Security only applies on the return values.
		Session csSession = Common.getLocal();
		String userIdentifier = null;
		if (csSession != null && !csSession.isSystem())
		{
			userIdentifier = csSession.getUserName();
		}
		SecurityManagerInterface securityManager = ((Cube) hierarchy.getCSDimension().getCSCube())
				.getSecurityManager(Common.getCubics());

		if (userIdentifier != null && securityManager != null)
		{
			IMember[] members = (IMember[]) calcArray.toArray(new IMember[calcArray.size()]);
			members = securityManager.applySecurity(members, userIdentifier);
			for (int i = 0; i < members.length; i++)
			{
				calcMembers.add(members[i]);
			}
		}
		else
		{
			calcMembers = calcArray;
		}
		return calcMembers;
	}

	// This method returns the first parent in the CS data model.
	public static IServerMember getCSParent(IMember member)
	{
		// Asks getRelationsOf for the parent only (treeOp 4), so the result is the nearest
		// ancestor that passes security. Any exception, or no such ancestor, gives null.
		ArrayList relationList = new ArrayList();
		try
		{
			getRelationsOf(member, 4, true, relationList);
		}
		catch (Exception ex)
		{
			relationList.clear();
		}

		if (relationList.isEmpty())
		{
			return null;
		}
		else
		{
			// Bit 4 adds at most one member, so the first entry is the whole answer.
			return (IServerMember) relationList.get(0);
		}
	}

	/**
	 * The five names are matched ignoring case; getCSSpecificProperty computes the same set.
	 */
	public static boolean isCSSpecificProperty(String propertyName)
	{
		if ("PARENT_UNIQUE_NAME".equalsIgnoreCase(propertyName))
		{
			return true;
		}
		if ("PARENT_LEVEL".equalsIgnoreCase(propertyName))
		{
			return true;
		}
		if ("PARENT_COUNT".equalsIgnoreCase(propertyName))
		{
			return true;
		}
		if ("CHILDREN_CARDINALITY".equalsIgnoreCase(propertyName))
		{
			return true;
		}
		if ("AGGREGATION_FUNCTION_NULL".equalsIgnoreCase(propertyName))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a null member or an unknown name. Both parent properties return null when
	 * there is no CS parent, and AGGREGATION_FUNCTION_NULL is false for any member that is not a
	 * CSMeasure.
	 */
	public static Object getCSSpecificProperty(IServerMember member, String propertyName)
	{
		if (member == null)
			return null;

		if ("PARENT_UNIQUE_NAME".equalsIgnoreCase(propertyName))
		{
			IServerMember parent = member.getCSParent();
			if (parent != null)
				return parent.getUniqueName();
			else
				return null;
		}
		if ("PARENT_LEVEL".equalsIgnoreCase(propertyName))
		{
			IServerMember parent = member.getCSParent();
			if (parent != null)
				return Integer.valueOf(parent.getCSLevel().getCSLevelNumber());
			else
				return null;
		}
		if ("PARENT_COUNT".equalsIgnoreCase(propertyName))
		{
			return Integer.valueOf(member.getCSParentCount());
		}
		if ("CHILDREN_CARDINALITY".equalsIgnoreCase(propertyName))
		{
			return Integer.valueOf(member.getCSChildrenCount());
		}
		if ("AGGREGATION_FUNCTION_NULL".equalsIgnoreCase(propertyName))
		{
			if (member instanceof CSMeasure)
				return Boolean.valueOf(((CSMeasure) member).hasNullAggregation());
			else
				return Boolean.valueOf(false);
		}
		return null;
	}
}
