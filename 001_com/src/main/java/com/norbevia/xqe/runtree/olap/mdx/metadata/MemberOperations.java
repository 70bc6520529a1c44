package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.IROLAPSecurityManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPSecurityPaddingMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPUserSecurityContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecManager;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.util.IntegerSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A class containing the implementations of member related OLAP operations
 */
final public class MemberOperations {

	// StringConstants
	private static final String SAP_BUSINESS_KEY = "SAP_BUSINESS_KEY";
	private static final String ROLLUP_TYPE = "ROLLUP_TYPE";
	public static final String FALSE = "false";
	public static final String LIMITED = "limited";

	// Variables
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	/**
	 * A small helper function that returns the proper security manager or null if there is not one
	 */

	public static SecurityManagerInterface getSecurityManager(InterpreterContext interpreterContext) {

		SecurityManagerInterface sec = null;

		if (interpreterContext != null) {
			ICube c = interpreterContext.getCube();
			if (c != null) {
				Provider provider = interpreterContext.getProvider();
				sec = ((Cube) c).getSecurityManager(provider);
			}
		}

		return sec;

	}

	/**
	 * This is a helper function which applies security restrictions to a list of members passed in.
	 * This function is called in a number of places where a list of children or members of a level is obtained.
	 * the hierarchy objects 'members' reference contains all members (even secured ones)
	 * So if we are going to get members of a level or children or whatever we need to apply security restrictions to filter out the secure members
	 */

	public static ArrayList<IMember> applySecurityToMembers(java.util.List<IMember> members, IHierarchy hier,
			InterpreterContext interpreterContext, ROLAPUserSecurityContext secContext) {

		// Put the members into an array list for the Security manger
		ArrayList<IMember> result = null;
		// An ArrayList argument is used directly, and when no context is given it is returned as
		// is, not copied.
		if (members instanceof ArrayList) {
			result = (ArrayList<IMember>) members;
		} else {
			result = new ArrayList<IMember>(members);
		}

		if (interpreterContext != null) {
			IMember[] memberArray = result.toArray(new IMember[result.size()]);

			memberArray = applySecurityToMembers(memberArray, hier, interpreterContext, secContext);

			result = new ArrayList<IMember>(memberArray.length);
			for (int i = 0; i < memberArray.length; i++) {
				result.add(memberArray[i]);
			}
		}
		return result;
	}

	// Overload the function for use without a user security context
	public static IMember[] applySecurityToMembers(IMember[] members, IHierarchy hier, InterpreterContext interpreterContext) {
		return applySecurityToMembers(members, hier, interpreterContext, null);
	}

	public static IMember[] applySecurityToMembers(IMember[] members, IHierarchy hier, InterpreterContext interpreterContext,
			ROLAPUserSecurityContext secContext) {

		IMember[] result = members;
		if (interpreterContext != null) {
			// A user security context selects SecManager. Without one, the cube's security manager
			// is used. Having neither leaves the members unchanged.
			if (secContext != null) { // If we're using the new security API, we should use the IROLAPSecurityManger instead of
										// the SecurityManagerInterface
				SecManager secManager = (SecManager) secContext.getSecurityManager();
				if (secManager != null)
					result = secManager.applySecurity(secContext, members, hier);
			} else { // Otherwise, use the old security API
				SecurityManagerInterface sec = getSecurityManager(interpreterContext);
				if (sec != null) {
					result = sec.applySecurity(members, hier);
				}
			}
		}
		return result;

	}

	/*
	 * Determines if a member is secured
	 * 
	 * @param member a member
	 * 
	 * @return boolean true if the member is not accessible, false otherwise
	 */
	public static boolean isSecured(IMember member, InterpreterContext interpreterContext) {

		// A member counts as secured only when applying security drops it. With no context it is
		// never secured.
		return applySecurityToMember(member, interpreterContext) == null;
	}

	/**
	 * This function tells us if a member has value security set
	 * 
	 * @param member
	 * @return
	 */

	public static boolean isValueSecured(IMember member, InterpreterContext interpreterContext) {
		boolean secured = false;

		if (interpreterContext != null) {
			SecurityManagerInterface sec = getSecurityManager(interpreterContext);
			if (sec != null) {
				secured = sec.isValueSecured(member);
			}
		}
		return secured;
	}

	public static ISet filterSecureValueMembers(ISet set, InterpreterContext interpreterContext) throws InterpreterException {
		ISet returnSet = set;

		if (interpreterContext != null) {
			SecurityManagerInterface sec = getSecurityManager(interpreterContext);
			if (sec != null) {
				returnSet = sec.filterSecureValueMembers(set);
			}
		}
		return returnSet;
	}

	public static IMember applySecurityToMember(IMember member, InterpreterContext interpreterContext) {
		return applySecurityToMember(member, interpreterContext, null);
	}

	public static IMember applySecurityToMember(IMember member, InterpreterContext interpreterContext, ROLAPUserSecurityContext secContext) {

		// With no context or a null member, the member is returned unchanged.
		if (interpreterContext != null && member != null) {

			IMember result = member;
			if (secContext != null) { // If we have a user security context, call the IROLAPSecurityManager to apply
										// security
				SecManager secManager = (SecManager) secContext.getSecurityManager();
				if (secManager != null) {
					IMember[] arrayInput = { member };
					IMember[] arrayOutput = secManager.applySecurity(secContext, arrayInput, member.getHierarchy());
					// One member goes in, so the output holds at most one. An empty output means
					// the member is secured and Java null is returned.
					if (arrayOutput.length > 0) // Since we passed in one member, we are expecting at most one member in the
												// output array
						result = arrayOutput[0];
					else
						result = null;
				}
			} else { // Otherwise, use the old security API to apply security
				SecurityManagerInterface sec = getSecurityManager(interpreterContext);
				if (sec != null) {
					IMember[] arrayInput = { member };
					IMember[] arrayOutput = sec.applySecurity(arrayInput, member.getHierarchy());
					if (arrayOutput.length > 0) // Since we passed in one member, we are expecting at most one member in the
												// output array
						result = arrayOutput[0];
					else
						result = null;
				}
			}
			return result;
		} else {
			return member;
		}
	}

	/**
	 * 
	 * A function for returning the default member of a dimension taking into account default member restrictions.
	 * 
	 * @param IDimension dim - dimension Object to get the default member
	 * @param InterpreterContext interpreterContext
	 * @return IMember (the default member)
	 * @throws MetadataException
	 */

	
	public static IMember getDefaultMemberOp(IDimension dim, InterpreterContext interpreterContext) throws MetadataException {
		// This function get's the correct default member based on default member restriction and
		// value based security

		IMember result = null;

		// Without a context the default hierarchy's plain default member is used, and no security
		// is applied.
		if (interpreterContext == null) {
			result = dim.getDefaultHierarchy().getDefaultMember();
		} else {
			// Handle default member restriction and security default member

			// If default member restriction is turned on we want to retrive the security default member
			
			
			result = ((Dimension) dim).getDefaultMemberWithSecurity();		
		}
		return result;

	}

	
	public static IMember getDefaultMemberOp(IHierarchy hier, InterpreterContext interpreterContext) throws MetadataException {
		// The context must not be null here, because its cube is read before the overload runs.
		return getDefaultMemberOp(interpreterContext.getCube(), hier, interpreterContext);
	}

	
	public static IMember getDefaultMemberOp(ICube cube, IHierarchy hier, InterpreterContext interpreterContext) throws MetadataException {

		// This function get's the correct default member based on default member restriction and
		// value based security

		IMember result = null;

		if (interpreterContext == null) {
			result = hier.getDefaultMember();
		} else if (cube != null) {
			// Handle default member restriction and security default member

			// If default member restriction is turned on we want to retrive the security default member
			result = ((Hierarchy) hier).getDefaultMemberWithSecurity(cube);
		} else {
			// Handle default member restriction and security default member
			// If default member restriction is turned on we want to retrive the security default member
			result = ((Hierarchy) hier).getDefaultMemberWithSecurity();
		}

		// We can't return null here since the interpreter assumes a null return value
		// represents a secured value, so we return a null member here instead of a null java reference

		if (result == null) {
			// The null member is returned instead of Java null, because the interpreter treats
			// null as a secured value.
			result = NullMember.getNullMember(hier);
		}

		return result;

	}

	/**
	 * A static function implimetation of sibilings operator
	 * 
	 * @param IMember mem
	 * @return an Array of IMembers which are the siblings
	 * @throws MetadataException
	 */
	
	public static IMember[] getSiblingsOp(IMember mem, boolean includeSelf) throws MetadataException {
		return getSiblingsOp(mem, includeSelf, null);
	}

	/**
	 * A static function implimetation of sibilings operator
	 * 
	 * @param IMember mem
	 * @param interpretercontext
	 *            contains security information to be applied to siblings (if null, no security will be applied)
	 * @return an Array of IMembers which are the siblings
	 * @throws MetadataException
	 */

	
	public static IMember[] getSiblingsOp(IMember mem, boolean includeSelf, InterpreterContext interpreterContext)
			throws MetadataException {
		// This function get's all secured siblings of a member, taking into account both the
		// accesability of the member with 'applySecurityToMember' as well as all of the accesability
		// of all the siblings of the member

		if (!(mem instanceof NullMember)) { // If this is not a null member
			// Siblings are computed only for a member the caller may see. A secured or null member
			// gets an empty array.
			if (applySecurityToMember(mem, interpreterContext) != null) { // See if we can access the memeber
				if (isRegularCalculatedMember(mem) || isExtendedCalculatedMemberTypeParent(mem)) {
					return new IMember[0];
				}

				java.util.ArrayList<IMember> siblings = new ArrayList<IMember>();
				// If we can access it get all the siblings and apply security to the siblings

				try {

					// The parent is the nearest visible, non-filler, accessible ancestor, so
					// siblings can span the children of hidden or filler parents.
					IMember parent = getParentOp(mem.getParent(), false, interpreterContext);

					// With no visible parent the member counts as top level. Its siblings are then
					// every top-level member, or for extended calculated members the other
					// extended calculated members on the same level.
					if (parent == null) {
						List<IMember> topMembers = null;
						if (!mem.isExtendedCalculatedMember()) {
							topMembers = ((Level) mem.getLevel()).getMembers(true, false);
						} else { // for extended calc members now siblings are other members that are extended calc members
							topMembers = new ArrayList<IMember>();
							ICalculationEngine calcEngine = interpreterContext.getCalculationEngine();
							ArrayList<IMember> calcMembers = calcEngine.getCalculatedMembers(mem.getLevel());
							for (IMember calcMember : calcMembers) {
								if (calcMember.isExtendedCalculatedMember()) {
									topMembers.add(calcMember);
								}
							}
						}

						for (int i = 0; i < topMembers.size(); i++) {
							IMemberCubics m = (IMemberCubics) topMembers.get(i);
							if (isRegularCalculatedMember(m) || isExtendedCalculatedMemberTypeParent(m)) {
								// If the member is a regular calculated member or a parent of an
								// extended calculated member then we do not allow it to be in the
								// result set
								continue;
							}
							// A secured top-level member is replaced by its accessible children,
							// and a filler by its non-filler children. This keeps the sibling list
							// free of members the user cannot see.
							if (isSecured(m, interpreterContext)) {
								// we need to adopt the children so that secure parents are hidden
								// i.e we want to move children up and include them in the siblings set
								// so the siblings set does not include the secure parent but includes
								// the childrent that were once children of that parent

								List<IMember> nonSecuredChildren = getChildrenOp(m, false, interpreterContext);
								siblings.addAll(nonSecuredChildren);
							} else {
								// if m is not secure and
								// if m is a filler member we want to move the children back up
								// and all them to be siblings instead of the parent
								if (m.isFillerMember()) {
									List<IMember> nonFillerChildren = m.getChildren(false);
									siblings.addAll(nonFillerChildren);
								} else {
									siblings.add(m);
								}
							}
						}
					} else {
						// Children must be fetched before getChildrenOp reads the ordered map.
						if (!((IMemberCubics) parent).hasGotAllChildren()) {
							((IMemberCubics) parent).populateChildren();
						}
						List<IMember> children = getChildrenOp((IMemberCubics) parent, false, interpreterContext);
						siblings.addAll(children);
					}

				} catch (MetadataException e) {
					throw new MetadataException("X01510", new String[] { mem.getName() }, e);
				}

				// Self is excluded by reference identity, not equals.
				if (!includeSelf) {
					ArrayList<IMember> v = new ArrayList<IMember>();
					for (int i = 0; i < siblings.size(); i++) {
						if (siblings.get(i) != mem) {
							v.add(siblings.get(i));
						}
					}
					IMember[] result = v.toArray(new IMember[v.size()]);
					if (interpreterContext != null) {
						// Security is applied once more to the final list, which is needed for the
						// filler children added above without a check.
						result = applySecurityToMembers(result, mem.getHierarchy(), interpreterContext);

					}
					return result;
				}

				IMember[] result = siblings.toArray(new IMember[siblings.size()]);
				if (interpreterContext != null) {
					result = applySecurityToMembers(result, mem.getHierarchy(), interpreterContext);

				}
				return result;
			}
		}
		return new IMember[0]; // The member was secured or null
	}

	
	public static IMember getPreviousMemberOp(IMember mem, boolean includeFillerMembers) throws MetadataException {
		return getPreviousMemberOp(mem, includeFillerMembers, true, null);
	}

	
	public static IMember getPreviousMemberOp(IMember mem, boolean includeFillerMembers, InterpreterContext interpreterContext)
			throws MetadataException {
		return getPreviousMemberOp(mem, includeFillerMembers, true, interpreterContext);
	}

	// this function should always return a null member when you get to the end
	// or beginning of a level, and when you get to a null parent.

	private static IMember getPreviousMemberOp(IMember mem, boolean includeFillerMembers, boolean applySec,
			InterpreterContext interpreterContext) throws MetadataException {

		IMember prevMember = null;

		// If mem is a Null member we have no accessible previous siblings
		if (mem instanceof NullMember)
			return mem;

		if (applySec && applySecurityToMember(mem, interpreterContext) == null)
			return NullMember.getNullMember(mem);

		if (isRegularCalculatedMember(mem) || isExtendedCalculatedMemberTypeParent(mem))
			return NullMember.getNullMember(mem);

		IMember currentParent = null;

		// Extended calculated members fetch their parent with fillers included when fillers are
		// wanted. All other members use their plain parent.
		if (includeFillerMembers && mem.isExtendedCalculatedMember()) {
			currentParent = ((Member) mem).getParent(includeFillerMembers);
		} else {
			currentParent = mem.getParent();
		}

		IMember nullMember = NullMember.getNullMember(mem.getHierarchy());

		// The following logic relies on the fact that if the parent.size is > 0
		// then it is a normal member of a regular hierarchy.

		// First pathalogical case
		// if the parent is null because there are no more parents then
		// we are iterating through the root members of the hierarchy
		// finishing up here, typically this would be an All.member

		// Second pathalogical case :
		// if we have not found any previous element in the current level
		// and we have a parent - but the parent of this member is not in order..
		// specifically, the index of the parents level is not one less than ours
		// then if we operate on the parent to iterate the 'levels above' the
		// code work flow will be incorrect, because we are at the end of all the
		// members at this level the correct behaviour is to return the nullmember

		// the simplest implimentation is to find the siblings of the mem
		// and return the one right before this. however, this scales badly as we have
		// to instantiate all the members at a specific level and if that is a
		// large fact table and we only want one of its members we will instatiate
		// the whole lot just to access one element

		// some special considerations are made for calc members
		// if they have a parent but the level index of the parent is
		// not the expected index
		// this is an unbalanced case.
		// because we don't have children maps for these members, we
		// have to treat them as if they are root members...

		int memberLevelIdx = mem.getLevel().getIndex();
		// The parent level index defaults to one above the member. A missing parent therefore
		// never counts as a level gap on its own.
		int parentLevelIdx = memberLevelIdx - 1;

		if (currentParent != null && currentParent != nullMember) {
			parentLevelIdx = currentParent.getLevel().getIndex();
		}

		// With no parent, or a parent more than one level up (ragged or unbalanced trees, or
		// calculated members), the previous member is searched for in the flat level list instead
		// of the parent's children.
		if (currentParent == null || currentParent == nullMember || parentLevelIdx != (memberLevelIdx - 1)) {
			// these cases have a known size of children

			// we have no parent - i.e we are at the root level.
			// or the parent of this member is above this level.
			// if this is the case then we need add the all members
			// in this level to the 'levelMemberCollection'

			List<IMember> tempLevelMemberList = null;

			if (!mem.isExtendedCalculatedMember()) {
				tempLevelMemberList = mem.getLevel().getMembers();
			} else { // for extended calc members now siblings are other members that are extended calc members
				tempLevelMemberList = new ArrayList<IMember>();
				ICalculationEngine calcEngine = interpreterContext.getCalculationEngine();
				ArrayList<IMember> calcMembers = calcEngine.getCalculatedMembers(mem.getLevel());
				for (IMember calcMember : calcMembers) {
					if (calcMember.isExtendedCalculatedMember()) {
						tempLevelMemberList.add(calcMember);
					}
				}
			}

			IMember[] levelMembers = tempLevelMemberList.toArray(new IMember[0]);

			// Get the index of the current mem
			int memberIndex = -1;

			// If mem is not found in the level list, the index stays -1, the loop below does not
			// run, and the result is the null member.
			for (int i = 0; memberIndex == -1 && i < levelMembers.length; i++) {
				if (levelMembers[i].equals(mem)) {
					memberIndex = i;
				}
			}

			// now index through the levelMemCollection finding the first member
			// which is not hidden or filler
			while (memberIndex >= 0 && prevMember == null) {
				// Hidden members, regular calculated members, parents of extended calculated
				// members and, unless requested, fillers are skipped. A secured candidate becomes
				// null, so the search continues past it.
				memberIndex--;

				// find the next visable accessible element walking backwards
				while (memberIndex >= 0 && (((IMemberCubics) levelMembers[memberIndex]).isHidden()
						|| isRegularCalculatedMember(levelMembers[memberIndex])
						|| isExtendedCalculatedMemberTypeParent(levelMembers[memberIndex]) || (!includeFillerMembers
						&& ((IMemberCubics) levelMembers[memberIndex]).isFillerMember()))) {
					memberIndex--;
				}

				if (memberIndex >= 0) {
					prevMember = levelMembers[memberIndex];
					if (applySec)
						prevMember = applySecurityToMember(prevMember, interpreterContext);
				}

			}

		} else {
			// in this case we want to see what the prev item is
			// of the parent because our previous is '(parent.next)-1'

			// loop up the parents and work backwards
			// until we found one with a next sibling or the members
			// tree is broken ie the parent we next reference does not
			// have a next element

			// for any parent in the chain we query the next sibling.
			boolean currentParentIsMemberParent = true;

			while (currentParent != null && currentParent != nullMember && prevMember == null) {
				IMemberCubics parent = (IMemberCubics) currentParent;

				if (parent.isPopulateChildrenRequired())
					parent.populateChildren();

				IMember[] children = (IMember[]) parent.getChildrenOrderedMap().toArray(new IMember[0]);

				// Parents above the immediate one are scanned from their last child, because the
				// previous member is the last visible child of the previous parent.
				int memberIndex = children.length - 1; // start the walking from the end

				if (currentParentIsMemberParent) { // Detect when we're again on the immediate parent of the
													// member parameter
					currentParentIsMemberParent = false;
					// if we are on mems parent then we only want to allow
					// children before mem.

					memberIndex = -1;

					// If mem is missing from its parent's children, the index goes from -1 down to
					// -2 and this parent contributes nothing.
					for (int i = 0; memberIndex == -1 && i < children.length; i++) {
						if (children[i].equals(mem)) {
							memberIndex = i;
						}
					}

					// we want to get the previous member
					memberIndex--;

				}

				while (prevMember == null && memberIndex >= 0) {

					// we are walking up a chain of parents
					// the first parent is the members 'immediate' parent.
					// retrieve the members previous sibling.
					// if this sibling is not accessible, loop until we find
					// another accessible

					while (memberIndex >= 0 && (((IMemberCubics) children[memberIndex]).isHidden()
							|| isRegularCalculatedMember(children[memberIndex])
							|| isExtendedCalculatedMemberTypeParent(children[memberIndex]) || (!includeFillerMembers
							&& ((IMemberCubics) children[memberIndex]).isFillerMember()))) {
						memberIndex--;
					}

					// we are either pointing to the previous sibling
					// or passed the start of the sibling list.
					if (memberIndex >= 0) {
						prevMember = children[memberIndex];
						if (applySec)
							prevMember = applySecurityToMember(prevMember, interpreterContext);
						memberIndex--;
					}

				}

				// if no previous sibling or sibling is hidden
				// we go up to the parent 'one level up' and repeat the process
				// for this one siblings.
				if (prevMember == null) {
					// Moving to the previous parent includes fillers and skips security. Fillers
					// and secured parents must still be stepped through to reach their visible
					// children.
					currentParent = getPreviousMemberOp(currentParent, true, false, interpreterContext);
				}
			}
		}

		// The null member is returned instead of Java null, because the interpreter reads null as
		// a secured member.
		if (prevMember == null) {
			prevMember = NullMember.getNullMember(mem.getHierarchy());

			// we can't return null here, because the interpreter will intepret
			// a null result as a secure member! It's ok to return NullMember
			// because the ref op will return NullMember anyway.
		}
		return prevMember;

	}

	public static IMember[] getMembers(Level level, InterpreterContext ic) {
		// Everything here requires a context whose cube is a Cube. A null ic fails at this line.
		SecurityManagerInterface sec = ((Cube) ic.getCube()).getSecurityManager();
		List<IMember> secMembers = null;

		if (sec != null) {
			ROLAPUserSecurityContext secContext = null;
			if (sec instanceof SecManager) {
				secContext = ((SecManager) sec).getUserSecurityContext();
			}
			// Levels with security padding members need the context-aware lookup, so that padding
			// can stand in for secured members.
			if (sec instanceof IROLAPSecurityManager && ((IROLAPSecurityManager) sec).hasSecurityPaddingMembers(level)) {
				secMembers = level.getMembersWithSecurity(ic, (IROLAPSecurityManager) sec, secContext, level);
			} else {
				if (sec instanceof SecManager) {
					return ((SecManager) sec).applySecurity(secContext, level);
				} else {
					List<IMember> levelMembers = level.getMembers();
					secMembers = (List<IMember>) applySecurityToMembers(levelMembers, level.getHierarchy(), ic, secContext);
				}
			}
			return secMembers.toArray(new IMember[secMembers.size()]);
		}

		// Otherwise, no security
		List<IMember> levelMembers = level.getMembersWithContext(ic);
		return levelMembers.toArray(new IMember[levelMembers.size()]);
	}

	public static IMember[] getMembers(IHierarchy hierarchy, InterpreterContext interpreterContext) {
		Hierarchy hier = (Hierarchy) hierarchy;

		SecurityManagerInterface sec = ((Cube) interpreterContext.getCube()).getSecurityManager();
		// Hierarchies with padding members use the context-aware member list. All others use the
		// plain list.
		if (sec instanceof IROLAPSecurityManager && ((IROLAPSecurityManager) sec).hasSecurityPaddingMembers(hierarchy)) {
			return hier.getMembers(interpreterContext);
		}

		return hier.getMembers();
	}

	/**
	 * The Operator implimetation for nextmember function
	 * 
	 * 
	 */

	
	public static IMember getNextMemberOp(IMember mem, boolean includeFillerMembers) throws MetadataException {
		return getNextMemberOp(mem, includeFillerMembers, true, null);
	}
	
	public static IMember getNextMemberOp(IMember mem, boolean includeFillerMembers, InterpreterContext interpreterContext)
			throws MetadataException {
		return getNextMemberOp(mem, includeFillerMembers, true, interpreterContext);
	}

	// this function should always return a null member when you get to the end
	// or beginning of a level, and when you get to a null level..

	private static IMember getNextMemberOp(IMember mem, boolean includeFillerMembers, boolean applySec,
			InterpreterContext interpreterContext) throws MetadataException {

		IMember nextMember = null;

		// If mem is a Null member we have no accessible next siblings
		if (mem instanceof NullMember)
			return mem;

		if (applySec && applySecurityToMember(mem, interpreterContext) == null)
			return NullMember.getNullMember(mem);

		if (isRegularCalculatedMember(mem) || isExtendedCalculatedMemberTypeParent(mem))
			return NullMember.getNullMember(mem);

		IMember currentParent = null;

		if (includeFillerMembers && mem.isExtendedCalculatedMember()) {
			currentParent = ((Member) mem).getParent(includeFillerMembers);
		} else {
			currentParent = mem.getParent();
		}

		IMember nullMember = NullMember.getNullMember(mem.getHierarchy());

		// The following logic relies on the fact that if the parent.size is > 0
		// then it is a normal member of a regular hierarchy.

		// First pathalogical case
		// if the parent is null because there are no more parents then
		// we are iterating through the root members of the hierarchy
		// finishing up here, typically this would be an All.member

		// Second pathalogical case :
		// if we have not found any next element in the current level
		// and we have a parent - but the parent of this member is not in order..
		// specifically, the index of the parents level is not one less than ours
		// then if we operate on the parent to iterate the 'levels above' the
		// code work flow will be incorrect, because we are at the end of all the
		// members at this level the correct behaviour is to return the nullmember

		// the simplest implimentation is to find the siblings of the mem
		// and return the one right after this. however, this scales badly as we have
		// to instantiate all the members at a specific level and if that is a
		// large fact table and we msy only want one of its members we will instatiate
		// the whole lot just to access one element

		// some special considerations are made for calc members
		// if they have a parent but the level index of the parent is
		// not the expected index
		// this is an unbalanced case.
		// because we don't have children maps for these members, we
		// have to treat them as if they are root members...

		int memberLevelIdx = mem.getLevel().getIndex();
		int parentLevelIdx = memberLevelIdx - 1;

		if (currentParent != null && currentParent != nullMember) {
			parentLevelIdx = currentParent.getLevel().getIndex();
		}

		// The same rules apply as in getPreviousMemberOp, mirrored forward.
		if (currentParent == null || currentParent == nullMember || parentLevelIdx != (memberLevelIdx - 1)) {
			// these cases have a known size of children

			// we have no parent - i.e we are at the root level.
			// or the parent of this member is above this level.
			// if this is the case then we need add the all members
			// in this level to the 'levelMemberCollection'

			List<IMember> tempLevelMemberList = null;

			if (!mem.isExtendedCalculatedMember()) {
				tempLevelMemberList = mem.getLevel().getMembers();
			} else { // for extended calc members now siblings are other members that are extended calc members
				tempLevelMemberList = new ArrayList<IMember>();
				ICalculationEngine calcEngine = interpreterContext.getCalculationEngine();
				ArrayList<IMember> calcMembers = calcEngine.getCalculatedMembers(mem.getLevel());
				for (IMember calcMember : calcMembers) {
					if (calcMember.isExtendedCalculatedMember()) {
						tempLevelMemberList.add(calcMember);
					}
				}
			}

			IMember[] levelMembers = tempLevelMemberList.toArray(new IMember[0]);

			// Get the index of the current mem
			int memberIndex = -1;

			for (int i = 0; memberIndex == -1 && i < levelMembers.length; i++) {
				if (levelMembers[i].equals(mem)) {
					memberIndex = i;
				}
			}

			// now index through the levelMemCollection finding the first member
			// which is not hidden or filler
			while (memberIndex < levelMembers.length && nextMember == null) {
				// A mem missing from the level list starts from -1, so the scan begins at index 0
				// and returns the first visible member of the level.
				memberIndex++;

				// find the next visable accessible element walking forwards
				while (memberIndex < levelMembers.length
						&& (((IMemberCubics) levelMembers[memberIndex]).isHidden()
								|| isRegularCalculatedMember(levelMembers[memberIndex])
								|| isExtendedCalculatedMemberTypeParent(levelMembers[memberIndex]) || (!includeFillerMembers && ((IMemberCubics) levelMembers[memberIndex])
							.isFillerMember()))) {
					memberIndex++;
				}

				if (memberIndex < levelMembers.length) {
					nextMember = levelMembers[memberIndex];
					if (applySec)
						nextMember = applySecurityToMember(nextMember, interpreterContext);
				}

			}

		} else {
			// in this case we want to see what the next item is
			// of the parent because our next is '(parent.next)+1'

			// loop up the parents
			// until we found one with a next sibling or the members
			// tree is broken ie the parent we next reference does not
			// have a next element

			// for any parent in the chain we query the next sibling.
			boolean currentParentIsMemberParent = true;

			while (currentParent != null && currentParent != nullMember && nextMember == null) {
				IMemberCubics parent = (IMemberCubics) currentParent;

				if (parent.isPopulateChildrenRequired())
					parent.populateChildren();

				IMember[] children = (IMember[]) parent.getChildrenOrderedMap().toArray(new IMember[0]);

				// Parents above the immediate one are scanned from their first child, because the
				// next member is the first visible child of the next parent.
				int memberIndex = 0; // start the walking from the beginning

				if (currentParentIsMemberParent) { // Detect when we're again on the immediate parent of the
													// member parameter
					currentParentIsMemberParent = false;
					// if we are on mems parent then we only want to allow
					// next member children after mem.

					memberIndex = -1;

					for (int i = 0; memberIndex == -1 && i < children.length; i++) {
						if (children[i].equals(mem)) {
							memberIndex = i;
						}
					}

					// we want to get the next member
					memberIndex++;

				}

				while (nextMember == null && memberIndex < children.length) {

					// we are walking up a chain of parents
					// the first parent is the members 'immediate' parent.
					// retrieve the members next sibling.
					// if this sibling is not accessible, loop until we find
					// another accessible

					while (memberIndex < children.length
							&& (((IMemberCubics) children[memberIndex]).isHidden()
									|| isRegularCalculatedMember(children[memberIndex])
									|| isExtendedCalculatedMemberTypeParent(children[memberIndex]) || (!includeFillerMembers && ((IMemberCubics) children[memberIndex])
								.isFillerMember()))) {
						memberIndex++;
					}

					// we are either pointing to the next sibling
					// or passed the end of the sibling list.
					if (memberIndex < children.length) {
						nextMember = children[memberIndex];
						if (applySec)
							nextMember = applySecurityToMember(nextMember, interpreterContext);
						memberIndex++;
					}

				}

				// if no next sibling or sibling is hidden
				// we go up to the parent 'one level up' and repeat the process
				// for this one siblings.
				if (nextMember == null) {
					// Fillers are included and security is skipped when stepping to the next
					// parent, for the same reason as in getPreviousMemberOp.
					currentParent = getNextMemberOp(currentParent, true, false, interpreterContext);
				}
			}

		}

		if (nextMember == null) {
			nextMember = NullMember.getNullMember(mem.getHierarchy());

			// we can't return null here, because the interpreter will intepret
			// a null result as a secure member! It's ok to return NullMember
			// because the ref op will return NullMember anyway.
		}

		return nextMember;

	}

	
	
	public static IMember getParentOp(IMember immediateParentMember, boolean includeFillerMembers) {
		return getParentOp(immediateParentMember, includeFillerMembers, null);
	}
	
	
	public static IMember getParentOp(IMember immediateParentMember, boolean includeFillerMembers,
			InterpreterContext interpreterContext) {

		if (immediateParentMember instanceof NullMember) {
			return immediateParentMember;
		}
		IMemberCubics result = (IMemberCubics) immediateParentMember;
		// The loop climbs until it reaches an ancestor that is accessible, not hidden and, unless
		// fillers are allowed, not a filler. If none is found, the result is null.
		boolean resultSecured = (applySecurityToMember(result, interpreterContext) == null);

		while (result != null) {
			// if the result is null then the immediate parent was null

			// we need to find the first parent which we can see
			// this parent may not be the immediate one because
			// the immediate may be secured, hidden or a filler...
			// in which case we don't actually want to return the immediate
			// but the next visible one above that.

			if (!resultSecured && !result.isHidden()
					&& (includeFillerMembers || (!includeFillerMembers && !result.isFillerMember()))) {
				// we are done - result is our first visable strict ancestor.
				break;
			}

			result = (IMemberCubics) result.getParent(includeFillerMembers);
			resultSecured = (applySecurityToMember(result, interpreterContext) == null);
		}

		return result;

	}
	
	

	
	public static List<IMember> getChildrenOp(IMemberCubics mem, boolean includeFillerMembers) {
		return getChildrenOp(mem, includeFillerMembers, null);
	}
	
	
	public static List<IMember> getChildrenOp(IMemberCubics mem, boolean includeFillerMembers,
			InterpreterContext interpreterContext) {
		return getChildrenOp(mem, includeFillerMembers, false, interpreterContext, false, null, null);
	}
	
	public static List<IMember> getChildrenOp(IMemberCubics mem, boolean includeFillerMembers, boolean includePaddingMembers, 
			InterpreterContext interpreterContext, boolean forceOpOnSecuredMember, 
			ROLAPUserSecurityContext secContext, List<IMember> resultList) {
		// If we are not force performing operation on a secured member, we should do a SecurityOp for access to the mem
		if (!forceOpOnSecuredMember && (mem instanceof NullMember || applySecurityToMember(mem, interpreterContext, secContext) == null)) {
			return new ArrayList<IMember>();
		}

		if (isRegularCalculatedMember(mem)) {
			// Extended calc members could still have children
			// and we would like to return the same children as the child refs
			// have, which is from getChildrenOrderedMap
			return new ArrayList<IMember>();
		}
		
		IOrderedMap<IMember> children = mem.getChildrenOrderedMap();

		// A null children map means no children are known, and the empty list is returned before
		// any population is attempted.
		if (children == null) {
			return new ArrayList<IMember>();
		}
		if (mem.isPopulateChildrenRequired()) {
			mem.populateChildren();
			// The map is read again after population so that the newly filled children are seen.
			children = mem.getChildrenOrderedMap();
		}
		boolean isCustomRollingTotalMember = false;
		// Check if the custom rolling total filler members need to be handled
		if (mem instanceof ROLAPRelativeTimeMember) {
			isCustomRollingTotalMember = ((ROLAPRelativeTimeMember) mem).isCustomRollingTotalMember();
			if (!isCustomRollingTotalMember && (mem.getParent() instanceof ROLAPRelativeTimeMember)) {
				isCustomRollingTotalMember = ((ROLAPRelativeTimeMember) mem.getParent()).isCustomRollingTotalMember();
			}
		}

		ILevel level = mem.getLevel();

		// if the hierarchy is neither ragged nor unbalanced there cannot
		// possibly be any filler members, so we don't need to check for them.

		boolean mayContainFillers = level.getHierarchy().isRagged() || level.getHierarchy().isUnbalanced()
				|| isCustomRollingTotalMember;

		List<IMember> filteredMembers = null; 
		
		// Check if the resultList that has been passed in is null
		if (resultList != null)
			filteredMembers = resultList;
		else	
			filteredMembers = new ArrayList<IMember>();	


		// The children map is locked while it is iterated and always unlocked in finally, even if
		// a child throws.
		children.lock();
		try {
			for (Iterator<IMember> it = children.iterator(); it.hasNext();) {
				IMemberCubics m = (IMemberCubics) it.next();

				// If we're not doing security
				// and we don't want padding members
				// and the member is a security padding member, continue
				if (!includePaddingMembers && interpreterContext == null && (m instanceof ROLAPSecurityPaddingMemberProxy)) {
					continue;
				}

				if (mayContainFillers && !includeFillerMembers && m.isFillerMember()) {
					// A secured filler member does not contribute its children
					if (!isSecured(m, interpreterContext)) {
						List<IMember> nonFillerChildren = m.getChildren(false);
						filteredMembers.addAll(nonFillerChildren);
					}
				} else {
					if (m.isHidden() || isRegularCalculatedMember(m) || isExtendedCalculatedMemberTypeParent(m))
						continue;
					filteredMembers.add(m);
				}
			}
		}finally {
			children.unlock();
		}
		// When resultList is an ArrayList, the caller's own list object may be returned. Otherwise
		// the result is a new list.
		filteredMembers = applySecurityToMembers(filteredMembers, mem.getHierarchy(), interpreterContext,
				secContext);

		return filteredMembers;
	}

	
	

	/**
	 * 
	 * A function to getChildMember of IMemberCubics
	 * 
	 * @param IMember parentMem - parent member to access children of
	 * @param String childMemberName - name of child member to look for
	 * @return IMember if found, null otherwise
	 * @throws MetadataException
	 */

	
	
	public static IMember getChildMemberOp(IMemberCubics parentMem, String childMemberName) throws MetadataException {
		return getChildMemberOp(parentMem, childMemberName, null);
	}
	

	
	
	public static IMember getChildMemberOp(IMemberCubics parentMem, String childMemberName, InterpreterContext interpreterContext)
			throws MetadataException {
		if (parentMem instanceof NullMember) {
			return parentMem;
		}
		if (applySecurityToMember(parentMem, interpreterContext) == null) {
			return NullMember.getNullMember(parentMem);
		}

		parentMem.getLevel();

		// ask the parent though, incase it did not query the populator
		// and instead we had child members we had 'created' ourself
		// and added onto (most likly 'adopted') it.

		IMember result = parentMem.searchChildrenOrderedMap(childMemberName);

		// if we know the result, we don't have to do anything.
		// if we know there are no results, we don't have to do anything.

		if (result == null && !parentMem.hasGotAllChildren()) {
			parentMem.populateChildren();
			result = parentMem.searchChildrenOrderedMap(childMemberName);
		}

		// A child that is not found directly is looked for under filler children, because a filler
		// sits between the parent and the real children.
		if (result == null) {
			java.util.ArrayList<IMember> fillerMembers = parentMem.getChildFillerMembers();
			if (fillerMembers != null) {
				int fillerMemIdx = 0;
				while (result == null && fillerMemIdx < fillerMembers.size()) {
					IMemberCubics m = (IMemberCubics) fillerMembers.get(fillerMemIdx);
					result = getChildMemberOp(m, childMemberName, interpreterContext);
					fillerMemIdx++;
				}
			}
		}

		// If child member doesn't exist, is hidden or is secured return null
		if (result == null || ((IMemberCubics) result).isHidden() || applySecurityToMember(result, interpreterContext) == null) {
			result = null;
		}

		return result;
	}
	

	/**
	 * An implimentation of the descendants functions (without range flags) this does not take into account security anything
	 * like that
	 * 
	 * It simply returns a int[] of descendants ids.
	 * 
	 * @param IMember mem
	 * @param ILevel l
	 * @return an array of ints.
	 * @throws MetadataException
	 */

	public static int[] getDescendantsIdsOp(IMemberCubics mem, ILevel l) throws MetadataException {

		java.util.ArrayList<int[]> descendants = new java.util.ArrayList<int[]>();
		java.util.ArrayList<Object> recurse = new java.util.ArrayList<Object>();

		int[] result;
		// When the level is the member's own level, the result is the member's own id alone.
		if (l == mem.getLevel()) {
			result = new int[1];
			result[0] = (int) mem.getMemberId();
		} else {

			List<IMember> chs = new ArrayList<IMember>();
			chs.add(mem);

			// The walk is breadth first: each batch of children is queued in recurse and processed
			// in turn. The loop ends when no member in the current batch has a children list.
			while (chs != null) {
				// for each member in chs, we add their children to
				// the recursion collection for further processing
				// (a breadth first walk).
				for (int i = 0; i < chs.size(); i++) {
					IMember m = chs.get(i);
					if (m.getLevel() == l) {
						descendants.add(new int[] { (int) ((IMemberCubics) m).getMemberId() });
						continue;
					}
					List<IMember> childMems = m.getChildren();
					if (childMems != null) {
						recurse.add(childMems);
					}
				}

				// if we there was no children of those members we just added
				// we need to exit now.
				if (recurse.size() == 0) {
					chs = null;
				} else {
					chs = (List<IMember>) recurse.get(0);
					recurse.remove(0);
				}
			}

			int[][] unionInput = new int[descendants.size()][];

			for (int i = 0; i < descendants.size(); i++) {
				int[] memIds = descendants.get(i);
				unionInput[i] = memIds;
			}

			result = IntegerSet.fromArrays(unionInput, false).getData();
		}

		return result;
	}

	
	
	
	public static ArrayList<IMember> getDescendantsOp(IMemberCubics mem, ILevel l, boolean includeFillerMembers)
			throws MetadataException {
		return getDescendantsOp(mem, l, includeFillerMembers, null);
	}
	
	
	public static ArrayList<IMember> getDescendantsOp(IMemberCubics mem, ILevel l, boolean includeFillerMembers,
			InterpreterContext interpreterContext) throws MetadataException {

		ArrayList<IMember> result = new ArrayList<IMember>();
		// see also getDescendantsIdsOp

		// if we are secured then
		// we certainly have no descendants

		if (!(mem instanceof NullMember)) {
			if (applySecurityToMember(mem, interpreterContext) != null) {

				// A regular calculated member contributes only itself, and only when the requested
				// level is its own level.
				if (isRegularCalculatedMember(mem) && (l != mem.getLevel())) { // Calculated members don't have children, so
																				// get no descendants
					return new ArrayList<IMember>();
				}

				if (l == mem.getLevel()) {
					result.add(mem);
				} else if (l == mem.getLevel().getNextLevel()) { // The descendant was one level down, just call getChildren to get
																	// them
					result = (ArrayList<IMember>) mem.getChildren(includeFillerMembers, l.getIndex());
				} else {
					// otherwize, we need to walk the tree...

					if (mem.isPopulateChildrenRequired())
						mem.populateChildren();

					// The walk steps down through children bounded by the target level index, and
					// each child is recursed into until a child on that level adds itself.
					IOrderedMap<IMember> children = mem.getChildrenOrderedMap(l.getIndex());

					if (children != null) {
						for (int i = 0; i < children.size(); i++) {
							IMemberCubics m = (IMemberCubics) children.get(i);
							result.addAll(getDescendantsOp(m, l, includeFillerMembers, interpreterContext));
						}
					}
				}
				// Security is applied again at every recursion level. Inner results are therefore
				// already filtered, and this pass repeats the check on the whole list.
				if (interpreterContext != null)
					result = applySecurityToMembers(result, mem.getHierarchy(), interpreterContext, null);
			}
		}
		return result;
	}

	
	/**
	 * The descendents operator (with range flags)
	 */
	
	public static ArrayList<IMember> getDescendantsOp(IMemberCubics mem, ILevel l, int descRangeflagEnum,
			boolean includeFillerMembers) throws MetadataException {
		return getDescendantsOp(mem, l, descRangeflagEnum, includeFillerMembers, null);
	}
	
	
	public static ArrayList<IMember> getDescendantsOp(
			IMemberCubics mem, ILevel l, int descRangeflagEnum, boolean includeFillerMembers, InterpreterContext interpreterContext)
			throws MetadataException{

		// Secured and Null members cannot have descendants, so get no descendants
		if (mem instanceof NullMember || applySecurityToMember(mem, interpreterContext) == null) {
			return new ArrayList<IMember>();
		}

		// this finds the number of steps between the mem member
		// and the level. So if mem is a member and the level is
		// 3 levels below this member the value is +3

		int distanceCounter = 0;

		ILevel currentLevel = mem.getLevel();

		// walk forwards from current level to see if were can hit our needed level
		// if we can we give a positive distance

		while (currentLevel != null && l != currentLevel) {
			distanceCounter++;
			currentLevel = currentLevel.getNextLevel();

		}

		// If current level is null here, we've run out of levels, so the requested
		// level is above the member's level
		if (currentLevel == null) { 
			// walk backwards from current level up to the chosen level and we will get a NEGATIVE distance
			currentLevel = mem.getLevel();
			int counter = 0;
			while (currentLevel != null && l != currentLevel) {
				currentLevel = currentLevel.getPreviousLevel();
				counter--;
			}
			if (currentLevel != null) {
				distanceCounter = counter;
			}
		}
		ArrayList<IMember> results = new ArrayList<IMember>();
		// -1 means no range flag was given
		if (descRangeflagEnum == DescendantsRangeFlagEnum.UNKNOW) {
			descRangeflagEnum = DescendantsRangeFlagEnum.SELF;
		}

		getDescendantsOp(mem, distanceCounter, descRangeflagEnum, includeFillerMembers, results, interpreterContext);
		return results;
	}

	public static void getDescendantsOp(IMemberCubics member, int depth, int descRangeflagEnum, boolean includeFillerMembers,
			java.util.ArrayList<IMember> output, InterpreterContext interpreterContext) throws MetadataException {
		/*
		 * Depending on the OptimizeDescendantsFunctionInSAL capability of the data source, the descendants are
		 * either collected by recursively walking the member tree, or read in one go from the member's
		 * descendants map.
		 */

		String optimizeDescendantsFunctionInSAL = FALSE;
		IDataSource dataSource = null;

		if (interpreterContext != null) {
			dataSource = interpreterContext.getXDataContext().getEnvironment().getDataSource();
		} else {
			// If the interpreter context is null, we still want to decide
			// whether to use the descendants map, so take the data source
			// from the current execution environment
			ExecutionEnvironment execEnv = (ExecutionEnvironment) (ExecutionEnvironmentContext.getExecutionEnvironment());
			if (execEnv != null)
				dataSource = execEnv.getDataSource();
		}

		// Measures never consult the capability, so they always take the recursive path.
		if (dataSource != null && !member.isMeasure()) {

			// Read the OptimizeDescendantsFunctionInSAL capability
			optimizeDescendantsFunctionInSAL = dataSource.getCapabilities().getStringValue(
					"OptimizeDescendantsFunctionInSAL", optimizeDescendantsFunctionInSAL);

		}

		// Default behaviour: walk the member tree recursively
		if (optimizeDescendantsFunctionInSAL.equals(FALSE)) {

			recursiveAddDescendants(member, depth, descRangeflagEnum, includeFillerMembers, output, interpreterContext);
			return;
		}

		// In 'limited' mode, fall back to the recursive walk unless the requested
		// level reaches the bottom of the hierarchy
		if (optimizeDescendantsFunctionInSAL.equals(LIMITED)) {
			// In limited mode the descendants map is used only when the target level reaches the
			// bottom of the hierarchy. For flag 1 this means level index plus depth equals the
			// level count. For flags 0 and 5 it means the last level, index plus depth equals
			// level count minus 1. For example, with 4 levels, a member on level 1 and depth 2,
			// flag 0 uses the map (1+2 = 3) but flag 1 recurses (3 < 4). All other flags always
			// use the map here.
			if ((descRangeflagEnum == DescendantsRangeFlagEnum.BEFORE
					&& member.getLevel().getIndex() + depth < member.getHierarchy().getLevelCount())
					|| ((descRangeflagEnum == DescendantsRangeFlagEnum.SELF || descRangeflagEnum == DescendantsRangeFlagEnum.SELF_AND_BEFORE) && member
							.getLevel().getIndex() + depth < member.getHierarchy().getLevelCount() - 1)) {
				recursiveAddDescendants(member, depth, descRangeflagEnum, includeFillerMembers, output, interpreterContext);
				return;
			}
		}
		// The requested level is the member's own level
		if (depth == 0) {
			// At depth 0, flags 7, 0 and 5 return just the member itself when it is visible and
			// accessible. Flag 1 ("above") at depth 0 has nothing to return. For flag 7 with
			// fillers included, a filler or hidden member here also yields nothing.
			if ((descRangeflagEnum == DescendantsRangeFlagEnum.LEAVES || descRangeflagEnum == DescendantsRangeFlagEnum.SELF || descRangeflagEnum == DescendantsRangeFlagEnum.SELF_AND_BEFORE)
					&& !member.isFillerMember() && !member.isHidden() && !isSecured(member, interpreterContext)) {
				output.add(member);
				return;
			} else if ((includeFillerMembers && descRangeflagEnum == DescendantsRangeFlagEnum.LEAVES ||

			descRangeflagEnum == DescendantsRangeFlagEnum.BEFORE)) {
				// Nothing
				return;
			}

		}

		// Special case for leaf members and depth >= 0
		if (depth >= 0 && descRangeflagEnum == DescendantsRangeFlagEnum.LEAVES_ONLY && isLeaf(member, interpreterContext)) {
			if (!member.isFillerMember() && !member.isHidden() && !isSecured(member, interpreterContext)) {
				output.add(member);
				return;
			}
		}

		IOrderedMap<IMember> descendants;
		descendants = member.getDescendantsOrderedMap(depth, descRangeflagEnum);

		// If descendants is null, then there are no members at the specific level
		if (descendants == null || descendants.size() == 0) {
			return;
		}

		// leafLevelIndex is the absolute index of the target level. For example, a member on level
		// 1 with depth 2 gives 3. The switch below filters map entries against it: 1 keeps < 3, 2
		// keeps > 3, 3 keeps != 3, 4 keeps >= 3, 5 keeps <= 3, 6 keeps all, and the default keeps
		// == 3.
		int leafLevelIndex = member.getLevel().getIndex() + depth; // depth is relative to member's level, so leaf
																	// level is just the sum

		Iterator<IMember> it = descendants.iterator();
		switch (descRangeflagEnum) {
			case DescendantsRangeFlagEnum.BEFORE:
				while (it.hasNext()) {
					IMember currentMember = it.next();
					// Map entries are cast to LOLAPMemberProxy, so getDescendantsOrderedMap must
					// return only that type.
					if (((LOLAPMemberProxy) currentMember).isFillerMember()
							|| currentMember.getLevel().getIndex() >= leafLevelIndex
							|| ((LOLAPMemberProxy) currentMember).isHidden()
							|| isSecured(((LOLAPMemberProxy) currentMember), interpreterContext)
							)
						continue;
					output.add(currentMember);
				}

				break;

			case DescendantsRangeFlagEnum.AFTER:
				while (it.hasNext()) {
					IMember currentMember = it.next();
					if (((LOLAPMemberProxy) currentMember).isFillerMember()
							|| currentMember.getLevel().getIndex() <= leafLevelIndex
							|| ((LOLAPMemberProxy) currentMember).isHidden()
							|| isSecured(((LOLAPMemberProxy) currentMember), interpreterContext)
							)
						continue;
					output.add(currentMember);
				}

				break;

			case DescendantsRangeFlagEnum.BEFORE_AND_AFTER:
				while (it.hasNext()) {
					IMember currentMember = it.next();
					if (((LOLAPMemberProxy) currentMember).isFillerMember()
							|| currentMember.getLevel().getIndex() == leafLevelIndex
							|| ((LOLAPMemberProxy) currentMember).isHidden()
							|| isSecured(((LOLAPMemberProxy) currentMember), interpreterContext)
							)
						continue;
					output.add(currentMember);
				}

				break;

			case DescendantsRangeFlagEnum.SELF_AND_AFTER:
				while (it.hasNext()) {
					IMember currentMember = it.next();
					if (((LOLAPMemberProxy) currentMember).isFillerMember()
							|| currentMember.getLevel().getIndex() < leafLevelIndex
							|| ((LOLAPMemberProxy) currentMember).isHidden()
							|| isSecured(((LOLAPMemberProxy) currentMember), interpreterContext)
							)
						continue;
					output.add(currentMember);
				}

				break;

			case DescendantsRangeFlagEnum.SELF_AND_BEFORE:
				while (it.hasNext()) {
					IMember currentMember = it.next();
					if (((LOLAPMemberProxy) currentMember).isFillerMember()
							|| currentMember.getLevel().getIndex() > leafLevelIndex
							|| ((LOLAPMemberProxy) currentMember).isHidden()
							|| isSecured(((LOLAPMemberProxy) currentMember), interpreterContext)
							)
						continue;
					output.add(currentMember);
				}

				break;

			case DescendantsRangeFlagEnum.SELF_BEFORE_AFTER:
				while (it.hasNext()) {
					IMember currentMember = it.next();
					if (((LOLAPMemberProxy) currentMember).isFillerMember()
							|| ((LOLAPMemberProxy) currentMember).isHidden()
							|| isSecured(((LOLAPMemberProxy) currentMember), interpreterContext)
							)
						continue;
					output.add(currentMember);
				}

				break;

			// Flags 0, 7 and 8, and any other value that reaches here, keep only members on the
			// target level itself.
			default:
				while (it.hasNext()) {
					IMember currentMember = it.next();
					if (((LOLAPMemberProxy) currentMember).isFillerMember()
							|| currentMember.getLevel().getIndex() != leafLevelIndex
							|| ((LOLAPMemberProxy) currentMember).isHidden()
							|| isSecured(((LOLAPMemberProxy) currentMember), interpreterContext)
							)
						continue;
					output.add(currentMember);
				}

				break;
		}
	}

	/**
	 * This is the (slow) implementation of recursively executing the decendants() operation
	 */
	// just calls recursive add decendants with includeFillerMembers = false
	
	public static void recursiveAddDescendants(IMember mem, int depth, int descRangeflagEnum,
			java.util.ArrayList<IMember> output) throws MetadataException {

		recursiveAddDescendants((IMemberCubics) mem, depth, descRangeflagEnum, false, output, null);

	}

	// the descendants collection is constructed recursively
	
	public static void recursiveAddDescendants(IMemberCubics member, int depth, int descRangeflagEnum,
			boolean includeFillerMembers, java.util.ArrayList<IMember> output, InterpreterContext interpreterContext)
			throws MetadataException {
		// recurse says whether this member's subtree can still contribute to the output. Each flag
		// branch below turns it off once deeper levels cannot add anything.
		boolean recurse = true; // If the subtree of this member may affect the result set

		if (descRangeflagEnum == DescendantsRangeFlagEnum.LEAVES) {
			if (depth == 0) {
				if (!member.isFillerMember() && !member.isHidden() && !isSecured(member, interpreterContext)) {
					output.add(member);
					// Flag 7 at depth 0 stops descending once the member is added. A filler or
					// hidden member at depth 0 only stops descending when fillers are included.
					// Otherwise the walk continues so that its children can stand in for it.
					recurse = false; // No children to descend into
				} else if (includeFillerMembers) {
					recurse = false;
				}
			} else {
				// Check if member is leaf AND check if member is regular member
				if (isLeaf(member, interpreterContext) && !member.isFillerMember() && !member.isHidden()
						&& !isSecured(member, interpreterContext)) {
					output.add(member);
					recurse = false; // This is a leaf, so no children to decend into
				}
			}
		} else if (descRangeflagEnum == DescendantsRangeFlagEnum.LEAVES_ONLY) {
			if ((depth >= 0) && isLeaf(member, interpreterContext) && !member.isFillerMember() && !member.isHidden()
					&& !isSecured(member, interpreterContext)) {
				output.add(member);
				recurse = false; // This is a leaf, so no children to decend into
			}
		} else if (descRangeflagEnum == DescendantsRangeFlagEnum.SELF) {
			// Only members on the requested level are added
			if ((depth == 0) && !member.isFillerMember() && !member.isHidden() && !isSecured(member, interpreterContext)) {
				output.add(member);
				recurse = false;
			}
		} else if (descRangeflagEnum == DescendantsRangeFlagEnum.BEFORE) {
			// members above the requested level are added
			if ((depth > 0)) {
				if (!member.isFillerMember() && !member.isHidden() && !isSecured(member, interpreterContext)) {
					output.add(member);
				}
			} else if (depth < 0) { // past the requested level, so dont decend into more children
				recurse = false;
			}
		} else if (descRangeflagEnum == DescendantsRangeFlagEnum.AFTER) {
			if (depth < 0) {
				if (!member.isFillerMember() && !member.isHidden() && !isSecured(member, interpreterContext)) {
					output.add(member);
				}
			}
		} else if (descRangeflagEnum == DescendantsRangeFlagEnum.SELF_BEFORE_AFTER) {
			if (!member.isFillerMember() && !member.isHidden() && !isSecured(member, interpreterContext)) {
				// only add if not secure.
				output.add(member);
			}
		} else if (descRangeflagEnum == DescendantsRangeFlagEnum.SELF_AND_AFTER) {
			if (depth <= 0) {
				if (!member.isFillerMember() && !member.isHidden() && !isSecured(member, interpreterContext)) {
					output.add(member);
				}
			}
		} else if (descRangeflagEnum == DescendantsRangeFlagEnum.SELF_AND_BEFORE) {
			if (depth >= 0) {
				if (!member.isFillerMember() && !member.isHidden() && !isSecured(member, interpreterContext)) {
					output.add(member);
				}
			} else {
				recurse = false; // If our depth is < 0, we reached the deepest level so we dont need to decend any further
			}
		} else if (descRangeflagEnum == DescendantsRangeFlagEnum.BEFORE_AND_AFTER) {
			// every member except those on the requested level
			if (depth != 0 && !member.isFillerMember() && !member.isHidden() && !isSecured(member, interpreterContext)) {
				output.add(member);
			}
		} else {
			// Only the flag values handled above are accepted. Anything else, including the -1
			// that the public overload maps to 0, throws here.
			throw new MetadataException("X01490", new String[] {
					DescendantsRangeFlagEnum.getStringFlag(descRangeflagEnum), "recursiveAddDescendants",
					"SELF, BEFORE, AFTER, SELF_AND_BEFORE, SELF_AND_AFTER, ..." });
		}

		if (recurse) { // If we should decend any further

			// A value of -1 means no cut-off. Otherwise, children are fetched only down to this
			// absolute level index, so the populator is not asked for levels that cannot appear in
			// the result.
			int lowestLevelNeededIndex = -1; // When this is set to a non -1 value, it tells us that we should stop fetching
												// children of this members, because we won't add any members of that level or
												// below to the resulting set

			if (depth >= 0) {
				// For flags 0 and 5 the deepest useful level is the target level itself. For flag
				// 1 it is the level just above the target. Flag 1 at depth 0 leaves -1, but that
				// case has already stopped recursion above.
				if ((descRangeflagEnum == DescendantsRangeFlagEnum.SELF) || (descRangeflagEnum == DescendantsRangeFlagEnum.SELF_AND_BEFORE)) {
					// lowest needed is the current level plus the depth required
					lowestLevelNeededIndex = member.getLevel().getIndex() + depth;

				} else if (descRangeflagEnum == DescendantsRangeFlagEnum.BEFORE) {
					if (depth > 0) {
						// only the levels above the requested one are needed
						lowestLevelNeededIndex = member.getLevel().getIndex() + depth - 1;
					}
				}
			}

			// Filler and secured members don't count as a level of depth
			// unless filler members are included
			if ((!member.isFillerMember() && !isSecured(member, interpreterContext)) || includeFillerMembers) {
				depth--;
			}

			IOrderedMap<IMember> children;

			// When the member is already at or below the cut-off level, its children are not
			// fetched.
			if (lowestLevelNeededIndex != -1 && member.getLevel().getIndex() >= lowestLevelNeededIndex) {
				// In this case, we want to stop gettings children of this member, because this member's level is
				// the same or below the lowest level the relative structure needs to descend into
				children = null;
			} else { // Otherwise, get the children as normal
				if (member.isPopulateChildrenRequired())
					member.populateChildren();
				children = member.getChildrenOrderedMap(lowestLevelNeededIndex);
			}
			if (children != null) {

				for (int i = 0; i < children.size(); i++) {
					IMemberCubics currentMem = (IMemberCubics) children.get(i);
					recursiveAddDescendants(currentMem, depth, descRangeflagEnum, includeFillerMembers, output,
							interpreterContext);
				}
			}

		}

	}

	/**
	 * A function to test if a memeber is a leaf member..
	 * 
	 * @param mem
	 * @return boolean isLeaf?
	 */
	public static boolean isLeaf(IMember mem, InterpreterContext interpreterContext) {
		boolean result = false;

		IMemberCubics member = (IMemberCubics) mem;
		if (member.isPopulateChildrenRequired())
		member.populateChildren();

		// A cardinality of zero is a leaf straight away. Otherwise the member is also a leaf when
		// all its children are hidden, secured or calculated.
		if (member.getChildrenCardinality() == 0) {
			result = true;
		} else {
			List<IMember> children = getChildrenOp(member, false, interpreterContext);
			result = (children.size() == 0);

		}

		return result;

	}

	

	
	public static IMember cousin(IMember mem, IMember ancestor) {
		return cousin(mem, ancestor, null);
	}
	

	
	public static IMember cousin(IMember mem, IMember ancestor, InterpreterContext interpreterContext) {

		IMember result = null;

		IMember cousin = mem;
		IMember current = cousin;


		// no cousin for null member, regardless of the other member
		if (ancestor instanceof NullMember)
			return NullMember.getNullMember(mem);

		// Calculated members have no children or cousins
		if (isRegularCalculatedMember(mem) || isExtendedCalculatedMemberTypeParent(mem))
			return NullMember.getNullMember(mem);

		if (ancestor.getHierarchy() != mem.getHierarchy()) {
			return NullMember.getNullMember(mem);
		}

		// Nothing is done about hidden or filler members on the path. The cousin is the member
		// reached by following the same child positions under ancestor as mem has under its own
		// ancestor on that level.
		int ancestorLevelNumber = ((Level) ancestor.getLevel()).getIndex(); // Level of ancestor member

		// If the member is above the ancestor's level there is no cousin
		if ( ((Level) current.getLevel()).getIndex() < ancestorLevelNumber) return NullMember.getNullMember(mem);

		// Walk the member up until we get to the same level as the ancestor member,
		// recording the index of each member in its parent's children
		java.util.ArrayList<Integer> parentIndexes = new java.util.ArrayList<Integer>();
		while (current != null && ((Level) current.getLevel()).getIndex() > ancestorLevelNumber) {
			IMember parent = current.getParent();
			// getIndexInParentsChildren returns -1 when the member is not found among its parent's
			// children, and then no cousin can be built.
			int idx = ((IMemberCubics) current).getIndexInParentsChildren();
			if (idx == -1) {
				return NullMember.getNullMember(mem);
			} // The children relationship is messed up....
			// Indexes are recorded from mem upward, so the downward walk below reads them in
			// reverse.
			parentIndexes.add(new Integer(idx));
			current = parent;
		}

		if (null == current)
			return NullMember.getNullMember(mem);

		current = ancestor;

		// We have a path of indexes from the parentIndexes array representing the path from mem to Ancestor
		// Walk back down the tree matching the index path to get cousin
		boolean cousinExists = true;
		for (int j = parentIndexes.size() - 1; j >= 0 && cousinExists; j--) {
			List<IMember> ch = null;
			int idx = parentIndexes.get(j).intValue(); // - Walk back down following this path
			try {
				ch = getChildrenOp((IMemberCubics) current, false, interpreterContext);

				// If a position is missing under the new ancestor, for example index 3 when only 2
				// visible children exist, there is no cousin. The children are the filtered
				// visible ones, so positions count only visible members.
				if (ch != null && idx < ch.size()) {
					current = ch.get(idx);
				} else {
					cousinExists = false;
					// it is not a true cousin since the cousin does not exist
				}
			} catch (MetadataException e) {
				// A metadata failure is only logged. current stays where it was, and the walk goes
				// on with the next index.
				mErrorLogger.log(e);
			}
		}
		if (cousinExists) {
			result = current;
		} else { // 'cousin does not exist' case. We need to return a null member, not a null reference
			result = NullMember.getNullMember(mem);
		}
		return result;
	}

	/**
	 * hierarchy compare m
	 * 
	 * 
	 * note: you could just cast into IMemberCubics objects and call getIndexInParentsChildren();
	 * 
	 * However, we may not have the same children map present on all the members we were working with..
	 * 
	 */
	
	public static int hierarchyCompare(IMember a, 
			IMember b, boolean postOrder) throws MetadataException {
		IMember ac = a;
		IMember bc = b;
		IMember ap = a;
		IMember bp = b;
		// Equals and object equals are the same
		// for Member class objects
		if (a == b)
			return 0;

		if (a instanceof NullMember)
			return -1;
		if (b instanceof NullMember)
			return +1;
		// First walk one member up the hierarchy until that member is at the same level as the other member
		int levelA = ((Level) ac.getLevel()).getIndex();
		int levelB = ((Level) bc.getLevel()).getIndex();
		// Keep walking up until we are at the same level as the other member, or until we reach the root
		while (levelA > levelB && ((IMemberCubics) ac).getParent(true) != null) {
			ap = ac;
			ac = ((IMemberCubics) ac).getParent(true);
			levelA = ((Level) ac.getLevel()).getIndex();
		}
		while (levelB > levelA && ((IMemberCubics) bc).getParent(true) != null) {
			bp = bc;
			bc = ((IMemberCubics) bc).getParent(true);
			levelB = ((Level) bc.getLevel()).getIndex();
		}

		// We have walked up the hierarchies so we are on the members that are at the same depth
		if ((ac == bc)) {
			if (ac == b) {
				if (postOrder) {
					return 1;
				} else {
					return -1;
				}
			} else if (bc == a) {
				if (postOrder) {
					return -1;
				} else {
					return 1;
				}
			}
		}

		// Keep walking up both members until we find the highest of both members that has a common parent
		while ((ac != null || bc != null) && (ac != bc)) {
			if (bc != null) {
				bp = bc;
				bc = ((IMemberCubics) bc).getParent(true);
			}
			if (ac != null) {
				ap = ac;
				ac = ((IMemberCubics) ac).getParent(true);
			}
		}

		// Now ap and bp are the highest members of the hierarchy in the path to a and b respectively
		if (ap != null && bp != null) {

			int apIndex, bpIndex;

			// Calculated members are ordered after the real tree by member id. Any regular member
			// sorts before a calculated one, and two calculated ones compare by id.
			if (ap instanceof CalculatedMember) {
				// Calculate Members exist as a set of top level members for our purposes,
				// and are ordered by their member ids.
				if (bp instanceof CalculatedMember) {
					if (((IMemberCubics) ap).getMemberId() < ((IMemberCubics) bp).getMemberId())
						return -1;
					return 1;
				}
				// ap < bp since we do not know that a is in the calc members tree
				return -1;
			} else if (bp instanceof CalculatedMember) {
				// bp < ap since we do not know that b is in the calc members tree
				return 1;
			} else if (((IMemberCubics) ap).isFillerMember() && ((IMemberCubics) bp).isFillerMember()) {
				// When both branch points are fillers, the index of a and b within their own
				// parents decides the order instead.
				if (((IMemberCubics) a).getIndexInParentsChildren() < ((IMemberCubics) b).getIndexInParentsChildren()) {
					return 1; // If they are filler members, compare the indexes of the members themselves
				} else {
					return -1;
				}
			}

			apIndex = ((IMemberCubics) ap).getIndexInParentsChildren();
			bpIndex = ((IMemberCubics) bp).getIndexInParentsChildren();
			// The return values are 1 when a's branch has the lower index and -1 otherwise. The
			// sign convention is the reverse of the ancestor cases above, and any caller relying
			// on the order must keep both.
			if (apIndex < bpIndex)
				return 1;
			return -1;
		}
		// If ap or bp are null, the members were not of the same dimension
		String msg = "Could not work out which member was higher in hierarchyCompare function. "
				+ "Members may not be in the same dimension";
		XQEDebugLog.out.println(msg);
		throw new MetadataException(msg);
	}

	/**
	 * Helper function to get property implemeters without the Member. syntax (just propName) see getPropertyOp below for the main
	 * property implementation.
	 * 
	 * @param item
	 *            just needs to be a IMetadata object
	 * @param propName
	 *            the property to acquire
	 * @return the property as object
	 */
	
	public static Object getPropertyOp(IMetadata item, String propName) {

		Object result;

		// First try to get the property like normal
		result = item.getProperty(propName);

		// If we don't have a value, we need to attempt to normalize the property name
		if (result == null) {
			String normProperty = normalizePropertyName(propName);
			// Now handle properties implemented by the IMetadata interface
			if (normProperty == "NAME") {
				result = item.getName();
			} else if (normProperty == "CAPTION" || normProperty == "DESCRIPTION") {
				result = item.getCaption();
			}
		}

		return result;
	}

	/**
	 * The implementation of the get Property operator in member(get prop) form
	 * 
	 * @param mem
	 * @param propName
	 * @return the property
	 */
	 
	public static Object getPropertyOp(IMember mem, String propName) {

		Object result = null;

		if (mem instanceof NullMember) {
			// Null members return null
			return null;
		}

		// Every branch below compares with ==. This works only because normalizePropertyName hands
		// back the interned literal for known names, in any letter case. For example,
		// "member_name" becomes the constant "MEMBER_NAME". Any other name reaches the final else
		// and is looked up as metadata.
		String normProperty = normalizePropertyName(propName);
		// The "_rollupType" check is made against the raw name, not the normalized one, and it
		// replaces the result with the ROLLUP_TYPE constant. That constant then falls through to
		// the metadata lookup in the final else.
		if (propName.equals("_rollupType")) {
			normProperty = ROLLUP_TYPE;
		}

		if (normProperty == "MEMBER_TYPE") {
			result = ((IMemberCubics) mem).getMetadataProperty(normProperty);
			if (result == null) {
				if (mem.isCalculatedMember())
					result = MemberTypeEnum.CALCULATED;
				else
					result = MemberTypeEnum.REGULAR;
			}
		} else if (normProperty == "MEMBER_GUID") {
			result = NullObject.instance();
		} else if (normProperty == "MEMBER_ORDINAL") {
			// Can use getIndex in dealing with the mem is IMemberCubics, but we can't get a index for calculated members
			if (mem instanceof IMemberCubics)
				result =XQEIntegerPool.getInteger(((IMemberCubics) mem).getIndex());
			else
				result = XQEIntegerPool.getInteger(0);
		} else if (normProperty == "PARENT_UNIQUE_NAME") {
			IMember parent = mem.getParent();
			if (parent != null)
				result = parent.getUniqueName();
		} else if (normProperty == "CUBE_NAME") {
			result = ((Cube) mem.getDimension().getCube()).getName();
		} else if (normProperty == "DIMENSION_UNIQUE_NAME") {
			result = mem.getDimension().getUniqueName();
		} else if (normProperty == "HIERARCHY_UNIQUE_NAME") {
			result = mem.getHierarchy().getUniqueName();
		} else if (normProperty == "LEVEL_UNIQUE_NAME") {
			result = mem.getLevel().getUniqueName();
		} else if (normProperty == "LEVEL_NUMBER") {
			result = XQEIntegerPool.getInteger(mem.getLevel().getIndex());
		} else if (normProperty == "MEMBER_UNIQUE_NAME" || normProperty == SAP_BUSINESS_KEY) {
			CalculatedMember originalCalculatedMember = null;

			// For a calculated member that has an original calculated member, the unique name is
			// taken from the original, so copies report the original's name.
			if (mem instanceof CalculatedMember) {
				originalCalculatedMember = (CalculatedMember) ((CalculatedMember) mem).getOriginalCalculatedMember();
			}

			if (originalCalculatedMember != null) {
				result = originalCalculatedMember.getMUNPropValue();
			} else {
				result = ((IMemberCubics) mem).getMUNPropValue();
			}
		} else if (normProperty == "MEMBER_NAME") {
			result = mem.getName();
		} else if (normProperty == "NAME") {
			// NAME is trimmed, while MEMBER_NAME returns the raw name. Code that switches between
			// the two will see the difference in surrounding whitespace.
			result = mem.getName().trim();
		} else if (normProperty == "MEMBER_CAPTION" || normProperty == "CAPTION") {
			result = mem.getCaptionValue();
		} else if (normProperty == "DESCRIPTION") {
			result = ((IMemberCubics) mem).getDescriptionValue();
		} else if (normProperty == "CHILDREN_CARDINALITY") {
			try {
				// Any failure while counting children is logged and reported as 0 rather than
				// propagated.
				result = XQEIntegerPool.getInteger(mem.getChildMembers().length);
			} catch (Exception e) {
				mErrorLogger.log(e);
				result = XQEIntegerPool.getInteger(0);
			}
		} else if (normProperty == "PARENT_COUNT") {
			int pCount = mem.getNumberOfParents();
			result = XQEIntegerPool.getInteger(pCount);
		} else if (normProperty == "PARENT_LEVEL") {
			IMember parent = mem.getParent();
			if (parent != null) {
				// A root member has no parent level, so the interpreter's NullObject is returned
				// instead of a Java null.
				result = XQEIntegerPool.getInteger(parent.getLevel().getIndex());
			} else {
				result = com.norbevia.xqe.runtree.olap.mdx.interpreter.NullObject.instance();
			}
		}

		// For 'KEY', use the key property if there is one, otherwise the business key,
		// otherwise the member name
		else if (normProperty == "KEY" || normProperty == "MEMBER_KEY") {
			// The lookup order is: an explicit KEY or MEMBER_KEY property, then the business key,
			// then the member name. Calculated members never fall back to the name, so they can
			// yield null.
			Object key = ((IMemberCubics) mem).getMetadataProperty(normProperty);
			if (key != null) {
				result = key;
			} else {
				key = mem.getBusinessKey();
				if (key != null) {
					result = key;
				} else if (!(mem instanceof CalculatedMember)) {
					result = mem.getName();
				}
			}
		} else {
			ICube cube = mem.getDimension().getCube();
			// Attribute names are rewritten to their unique name for this member's level before
			// the lookup. Other names are looked up unchanged.
			if (((Cube) cube).isMemberAnAttribute(normProperty, mem.getLevel())) {
				normProperty = ((LOLAPCube) cube).getAttributeUniqueName(normProperty, mem.getLevel());
			}

			result = ((IMemberCubics) mem).getMetadataProperty(normProperty);
		}

		return result;
	}

	// List of properties for which to create alternative property names, or to normalize properties
	private static final String[] KNOWN_MEMBER_PROPERTIES = { "MEMBER_TYPE", "MEMBER_GUID", "MEMBER_ORDINAL", "PARENT_COUNT",
			"PARENT_UNIQUE_NAME", "CUBE_NAME", "DIMENSION_UNIQUE_NAME", "HIERARCHY_UNIQUE_NAME", "LEVEL_UNIQUE_NAME",
			"LEVEL_NUMBER", "MEMBER_UNIQUE_NAME", "MEMBER_NAME", "NAME", "MEMBER_CAPTION", "DESCRIPTION", "CAPTION",
			"CHILDREN_CARDINALITY", "PARENT_LEVEL", "KEY", "MEMBER_KEY" };

	// Maps upper case property names to the canonical property names
	private static java.util.HashMap<String, String> mPropertyMap = new java.util.HashMap<String, String>();

	// static block to initialize the property map
	static {
		// The map is filled once, at class load. KNOWN_MEMBER_PROPERTIES is declared above this
		// block, so it is already initialized when the loop runs.
		for (int iInitEntry = 0; iInitEntry < KNOWN_MEMBER_PROPERTIES.length; iInitEntry++) {
			mPropertyMap.put(KNOWN_MEMBER_PROPERTIES[iInitEntry], KNOWN_MEMBER_PROPERTIES[iInitEntry]);
		}
	}

	// Function to normalize the property name, returns a null value if the 'name' parameter was null
	private static String normalizePropertyName(String name) {
		// Null check
		if (name == null) {
			return name;
		}

		// Check for an exact match
		for (int iIndex = 0; iIndex < KNOWN_MEMBER_PROPERTIES.length; iIndex++) {
			// A reference check comes first. A caller passing one of the constants themselves
			// skips the upper-casing and map lookup.
			if (KNOWN_MEMBER_PROPERTIES[iIndex] == name) {
				return name;
			}
		}

		String foundName;

		// Return the canonical property name if it exists
		if ((foundName = mPropertyMap.get(name.toUpperCase())) != null) {
			return foundName;
		}

		// Return the name passed in
		return name;
	}

	/**
	 * A function that returns true if m1 is an ancestor of m2 and false otherwise. We return false if m1 == m2 as well
	 * 
	 */

	public static boolean isAncestorOf(IMember m1, IMember m2) {
		if (m1.getHierarchy() != m2.getHierarchy()) {
			return false;
		}

		// A member on the same level or above m2 cannot be its ancestor. This also makes a member
		// not its own ancestor.
		if (m2.getLevel().getIndex() <= m1.getLevel().getIndex()) {
			return false;
		}

		IMember candidateAncestor = m2.getParent();

		while (candidateAncestor != null) {
			if (candidateAncestor == m1) {
				return true;
			}
			candidateAncestor = candidateAncestor.getParent();
		}
		return false;
	}

	/**
	 * 
	 * An extended calculated member also reports itself as a calculated member, so extended
	 * calculated members have to be excluded when checking for regular calculated members.
	 */

	public static boolean isRegularCalculatedMember(IMember member) {
		// Extended calculated members also report isCalculatedMember, so they have to be excluded
		// here.
		return member.isCalculatedMember() && !member.isExtendedCalculatedMember();
	}

	public static boolean isExtendedCalculatedMemberTypeParent(IMember member) {
		// Extended calculated members that are not child references act as parents. The navigation
		// operations above hide these, just like regular calculated members.
		return member.isExtendedCalculatedMember() && !member.isExtendedCalculatedMemberTypeChildRef();
	}

	public static Object getOriginalCalculatedMember(Object obj) {
		if(!(obj instanceof CalculatedMember)){
			return obj;
		}
		IMember originalCalcParentMember = ((CalculatedMember)obj).getOriginalCalculatedMember();
		// An extended original is returned only when there is one. Otherwise the object itself is
		// returned, including non-members.
		if(originalCalcParentMember != null && originalCalcParentMember.isExtendedCalculatedMember()){
			return originalCalcParentMember;
		}else{
			return obj;
		}
	}
}
