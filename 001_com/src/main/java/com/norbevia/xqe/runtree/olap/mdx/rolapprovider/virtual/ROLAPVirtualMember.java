/*
 * Represents one member of a virtual cube dimension that stands for matching members from the
 * virtual cube's source cubes, kept in an array indexed by source-cube position. Children are
 * built by merging the children of every source member. Hidden levels and members are dropped,
 * names are mapped through the cube definition's output-name table, and children with the same
 * output name are grouped into one new virtual child whose own source array records which cube
 * each came from. Captions, names, properties and descriptions come from a model definition on the
 * virtual hierarchy where one applies, and otherwise from the source members. Around calls on
 * members of shareable dimensions, the thread-local current cube name in ROLAPContext is switched
 * to the matching source cube and restored afterwards.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPProperty;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheBase;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.SecurityPaddingOrderedMap;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.ImmutableOrderedMap;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Equality holds for this object itself or for any member that is one of its non-null sources. The
 * hash is taken from the unique name and computed once.
 */
public class ROLAPVirtualMember extends Member implements IROLAPVirtualMember {

	/**
	 * The flag passed on the first computation decides how the count is obtained. Later calls
	 * reuse that value whatever flag they pass. A real count of zero is stored as 0 and is not
	 * recomputed.
	 */
	private int unrestrictedChildrenCount = -1; // lazily computed children
												// count, -1 until initialized

	// Cached parent member.
	private IROLAPMember mParent = null;

	/** Whether this is a padding member. */
	private boolean isPaddingMember = false;

	/** Whether this is a security padding member. */
	private boolean isSecPaddingMember = false;

	/**
	 * Slot i lines up with cubeDef.getSourceCubes()[i]. A null slot means the member has no
	 * counterpart in that cube. Padding children get an empty array.
	 */
	private final IMember[] mSourceMembers; // Used for constructing child
											// members in
	// "figure out corresponding members" algorithm.
	private final ICacheKey memberKey;

	/**
	 * The member id is taken from the dimension's getmaxMemberId at construction time. The cache
	 * key is what fetchCachedChildren and createVirtualChildMember use to find this member's
	 * children in the virtual metadata cache.
	 */
	public ROLAPVirtualMember(ICacheKey inMemberKey, IMember[] members,
			String name, ILevel level, String caption) {
		super(name, level);
		// The array is stored as passed, so getOrderedSourceMembers hands back this same array.
		mSourceMembers = members;
		// set memberid
		setMemberId(((Dimension) getDimension()).getmaxMemberId());
		memberKey = inMemberKey;
		setCaption(caption);
	}

	/**
	 * Returns the virtual metadata cache key
	 * 
	 * @return ICacheKey
	 * 
	 */

	public ICacheKey getMemberKey() {
		return memberKey;
	}

	/**
	 * Method getSourceMembers.
	 * 
	 * The returned pair is made up of a corresponding member and an int which
	 * indicates its position in the VC member sources array.
	 * 
	 * @return Pair[]
	 */
	public Pair[] getSourceMembers() {
		// Null slots are skipped, but each pair keeps its original index. For example, sources [A,
		// null, C] give the pairs (A,0) and (C,2), so callers can still reach the right source
		// cube through setThreadLocalCubeName.
		ArrayList<Pair> members = new ArrayList<Pair>();

		for (int index = 0; index < mSourceMembers.length; index++) {
			IMember member = mSourceMembers[index];
			if (member != null) {
				members.add(new Pair(member,
						XQEIntegerPool.getInteger(index)));
			}
		}

		return members.toArray(new Pair[members.size()]);
	}

	/**
	 * Returns the underlying source members ordered by source cube; entries
	 * may be null.
	 */
	public IMember[] getOrderedSourceMembers() {
		// Writes into the returned array change this member's sources.
		return mSourceMembers;
	}

	/**
	 * Method getProperty.
	 * 
	 * @param propName
	 * 
	 * @return Returns
	 *         - special properties PARENT_UNIQUE_NAME, PARENT_LEVEL,
	 *           PARENT_COUNT, CHILDREN_CARDINALITY, AGGREGATION_FUNCTION_NULL,
	 *           MEMBER_CAPTION
	 *         - otherwise the first non-null property of the source members
	 *           
	 */
	public Object getProperty(String propName) {
		// Names are matched case-insensitively. Both parent properties go through getROLAPParent,
		// which caches the parent after the first successful lookup.
		if ("PARENT_UNIQUE_NAME".equalsIgnoreCase(propName)) {
			IROLAPMember memberParent = getROLAPParent(); // avoid multiple call
			if (memberParent != null) {
				return memberParent.getUniqueName();
			} else {
				return null;
			}
		} else if ("PARENT_LEVEL".equalsIgnoreCase(propName)) {
			IROLAPMember memberParent = getROLAPParent();
			if (memberParent != null) {
				return memberParent.getROLAPLevel().getROLAPLevelNumber();
			} else {
				return null;
			}
		} else if ("PARENT_COUNT".equalsIgnoreCase(propName)) {
			// Always 1 or 0, depending on whether a parent is found.
			return getROLAPParentCount();
		} else if ("CHILDREN_CARDINALITY".equalsIgnoreCase(propName)) {
			// Uses the estimating variant, so when a security manager is present the value is only
			// 0 or 1.
			return getROLAPChildrenCount();
		} else if ("AGGREGATION_FUNCTION_NULL".equalsIgnoreCase(propName)) {
			// check if just one of the source VCM members is
			// AGGREGATION_FUNCTION_NULL then return it
			for (IMember member : mSourceMembers) {
				// TRUE is returned as soon as any source reports TRUE. If every source reports
				// FALSE, or there are no sources, the result is null rather than FALSE.
				if (member != null) {
					Boolean b = (Boolean) member.getProperty(propName);
					if (b != null && b.booleanValue()) {
						return b;
					}
				}
			}
			return null;
		} else if ("MEMBER_CAPTION".equalsIgnoreCase(propName)) {
			// Goes through the overridden getCaption, so model captions and the run locale apply.
			return getCaption();
		} else {
			// get property from the source members
			return getSourceMemberProperty(propName);
		}

	}

	/**
	 * 
	 * @return a map of all the children of this member
	 * 
	 */
	public IOrderedMap<IMember> fetchChildMembers() throws MetadataException, ProviderException {
		
		// if it's the deepest level, no children
		boolean bFoundChild = false;
		// A missing next level means this member is at the deepest level. The shared immutable
		// empty map is returned, so callers must not add to it.
		ILevel nextLevel = getLevel().getNextLevel();
		IOrderedMap<IMember> result = null;
		if (nextLevel == null) {
			result = (IOrderedMap<IMember>) ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
			return result;
		}

		// A SecurityPaddingOrderedMap is used so that a security padding member can be attached to
		// the result.
		result = createOrderedMap();
		// The cache is only consulted once the base class marks all children as fetched. Only a
		// non-empty cached result skips the merge below.
		if (hasGotAllChildren()) {
			bFoundChild = fetchCachedChildren(result);
			if (bFoundChild) {
				return result;
			}
		}
		
		// Merge the children of the source members, skipping hidden levels
		// and hidden members, and group them by output name


		IROLAPVirtualCubeDef cubeDef = ((ROLAPVirtualDimension) getDimension())
				.getROLAPVirtualCubeDef();

		// Hidden members and the output-name map are both keyed by the cube-qualified unique name
		// built by getFullyQualifiedUniqueName.
		HashSet<String> hiddenMembers = cubeDef.getHiddenMembers();
		HashMap<String, String> fnNameToOutputName = cubeDef
				.getFqMemberNameToOutputName();

		HashMap<String, ROLAPVirtualMemberModelRef> membersDef = cubeDef
				.getVirtualMemberModel();

		ROLAPVirtualMemberModelRef memberDef = null;

		// memberMap maps each output name to an array parallel to the source cubes.
		// orderedNameList keeps first-seen order, so children come out by source cube order and
		// then by each source's child order.
		HashMap<String, IMember[]> memberMap = new HashMap<String, IMember[]>();
		ArrayList<String> orderedNameList = new ArrayList<String>();
		HashMap<String, String> captions = new HashMap<String, String>();
		HashMap<String, StringBuilder> identifiers = new HashMap<String, StringBuilder>();

		// In compatible mode, differing source names are not joined and model definitions are not
		// registered, so the output name alone names the child.
		boolean isCubingServicesCompatible = cubeDef
				.isCubingServicesCompatible();
		for (int i = 0; i < mSourceMembers.length; i++) {
			IMember member = mSourceMembers[i];

			if (member != null) {
				IMember[] children = member.getChildMembers();

				ICube sourceCube = (ICube) cubeDef.getSourceCubes()[i];
				String currentThreadLocalCubeName = null;
				// For shareable dimensions, the thread-local cube name is switched to source cube
				// i before its children are read. The finally block restores the saved name,
				// including when continue leaves the try.
				if (member.getDimension().isShareable()) {
					currentThreadLocalCubeName = setThreadLocalCubeName(i);
				}
				try {

					// Only the first child's level is checked. If that level is hidden, every
					// child of this source member is skipped.
					if (children.length > 0) {
						ILevel level = children[0].getLevel();
						if (cubeDef.isSourceLevelHidden(
								level.getDimension().getCube(), level)) {
							continue;
						}
					}
					for (IMember child : children) {
						
						String fqName = ROLAPVirtualCube
								.getFullyQualifiedUniqueName(sourceCube, child);
						if (hiddenMembers.contains(fqName)) {
							continue;
						}

						// A mapped output name also becomes the caption. An unmapped child keeps
						// its own name and caption.
						String outputName = fnNameToOutputName.get(fqName);
						String caption = outputName;
						if (outputName == null) {
							outputName = child.getName();
							caption = child.getCaption();
						} else if (!isCubingServicesCompatible) {
							// Different source names mapped to one output name are joined with "?"
							// in the order they are met. For example, "East" from cube 0 and
							// "EAST" from cube 1, both mapped to "Eastern", give the identifier
							// "East?EAST". A name equal to the whole identifier so far is not
							// appended again.
							String childIdentifier = child.getName();

							StringBuilder identifier = identifiers
									.get(outputName);
							if (identifier == null) {
								identifier = new StringBuilder(childIdentifier);
							} else {
								if (!identifier.toString().equals(
										childIdentifier)) {
									identifier.append("?").append(
											childIdentifier);
								}
							}
							identifiers.put(outputName, identifier);
							// The definition is registered under the identifier as it stands at
							// this point. As more cubes contribute, it may be registered again
							// under a longer identifier.
							memberDef = membersDef.get(fqName);
							if (memberDef != null) {
								((ROLAPVirtualHierarchy) getHierarchy())
										.addMemberDef(identifier.toString(),
												memberDef);
							}
						}

						// Each source overwrites the caption, so the last contributing cube's
						// caption is kept.
						captions.put(outputName, caption);

						IMember[] childSourceMembers = memberMap
								.get(outputName);
						if (childSourceMembers == null) {
							childSourceMembers = new IMember[cubeDef
									.getSourceCubes().length];
							memberMap.put(outputName, childSourceMembers);
							orderedNameList.add(outputName);
						}
						// If two children of the same source member share an output name, the
						// later one replaces the earlier one in slot i.
						childSourceMembers[i] = child;
					}
				} finally {
					if (currentThreadLocalCubeName != null) {
						ROLAPContext.removeCurrentCubeName(true);
						ROLAPContext
								.setCurrentCubeName(currentThreadLocalCubeName);
					}
				}
			}
		}
		ArrayList<IMember> members = new ArrayList<IMember>();
		// When no child survives and the hierarchy is not parent-child, a single padding child
		// with no source members and an empty name is created on the next level.
		if (orderedNameList.isEmpty() && !getHierarchy().isParentChild()) {
			
			String caption;
			// A BLANK_CAPTION filler type gives the caption " ". Otherwise this member's caption
			// is used, falling back to its name when the caption is null.
			if (((IROLAPHierarchy) this.getHierarchy())
					.getFillerCaptionType() == IROLAPHierarchy.FillerCaptionType.BLANK_CAPTION) {
				caption = " ";
			} else {
				caption = this.getCaption();
				if (caption == null) {
					caption = this.getName();
				}
			}
			ROLAPVirtualMember cm = createVirtualChildMember(nextLevel,
					new IMember[0], caption, "");
			cm.setPaddingMember(true);
			members.add(cm);
		} else {
			
			for (String outputName : orderedNameList) {
				IMember[] childSourceMembers = memberMap.get(outputName);
				
				String caption = captions.get(outputName);
				// Unmapped children, and all children in compatible mode, use the output name
				// itself as the member name.
				String identifier = outputName;

				if (!isCubingServicesCompatible) {
					StringBuilder sbIdentifier = identifiers.get(outputName);

					if (sbIdentifier != null) {
						identifier = sbIdentifier.toString();
					}
				}
				ROLAPVirtualMember cm = createVirtualChildMember(nextLevel,
						childSourceMembers, caption, identifier);

				members.add(cm);
			}
		}
		result.retainAll(members);

		return result;
	}

	public ROLAPVirtualMember createVirtualChildMember(ILevel nextLevel,
			IMember[] sourceMembers, String caption, String identifier) {
		IROLAPVirtualCube cube = (IROLAPVirtualCube) getDimension().getCube();

		
		// The child's data is cached under this member's key, and the key returned by the cube
		// becomes the child's own key. The parent link is set after construction so that the
		// child's parent level number follows this member's level.
		MetadataCacheKey cacheKey = cube
				.cacheVirtualMemberData(sourceMembers, identifier, nextLevel,
						getMemberKey(), null);
		
		
		ROLAPVirtualMember cm = new ROLAPVirtualMember(cacheKey, sourceMembers,
				identifier, nextLevel, caption);
		cm.setParentMember(this);
		return cm;
	}

	/**
	 * Reads the child keys stored under this member's key and resolves each one by cached name and
	 * metadata child id. This only happens when the next level has loaded all its members;
	 * otherwise nothing is added and false comes back, so the caller merges instead. A key whose
	 * member is missing from a fully loaded level becomes a MetadataException with code la1003.
	 * Cache read failures are reported through ROLAPCacheBase.throwCacheGetException.
	 */
	boolean fetchCachedChildren(IOrderedMap<IMember> childMembers) {
		boolean bFound = false;

		try {

			ROLAPCacheEngine storage = getROLAPDimension()
					.getMetadataStorage();

			List<ICacheKey> childKeys = storage
					.getMemberChildrenFromCache(getMemberKey());

			if (childKeys != null) {

				for (ICacheKey childKey : childKeys) {
					IMember member = null;

					// Get the child name
					String childName = storage.getMemberNameFromCache(childKey);
					Level childLevel = (Level) getLevel().getNextLevel();

					// Check to see if we have all the children
					if (childLevel.hasGotAllMembers()) {

						// Attempt to get the member object from the level
						member = childLevel.getMember(childName,
								((MetadataCacheKey) childKey)
										.getMetadataChildId());

						// The member should already exist in the level.
						if ((member == null)) {
							throw new ProviderException(
									"ROLAPVirtualMember object " + childName
											+ " expected to be present, but not found within level members list.");
						}
						childMembers.put(member);
					}
				}
			}

		} catch (ProviderException e) {
			throw new MetadataException("la1003", e);
		} catch (CacheException e) {
			// Issue an error on a get cache failure
			ROLAPCacheBase.throwCacheGetException(e,
					this.getDimension().getCube().getName(), this
							.getDimension().getName());
		}

		// True only when at least one child was put into the caller's map.
		if (childMembers.size() == 0) {
			childMembers = (IOrderedMap<IMember>) ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
		} else {
			bFound = true;
		}

		return bFound;
	}

	/**
	 * Method getROLAPChildrenCount.
	 * 
	 * @return int
	 */
	public int getROLAPChildrenCount() {
		// Defaults to estimating, which is cheaper when security is on.
		return getROLAPChildrenCount(true);
	}

	/**
	 * A null manager means security is off, and counting takes the unrestricted path.
	 */
	private SecurityManagerInterface getSecurityManager() {
		IROLAPVirtualCube cube = (IROLAPVirtualCube) getDimension().getCube();

		SecurityManagerInterface securityManager = cube
				.getSecurityManager(cube.getProvider());
		return securityManager;
	}

	/**
	 * Method getROLAPChildrenCount.
	 * 
	 * @param boolean onlyEstimateCountWhenSecurityIsEnabled
	 * 
	 * @return int
	 */
	public int getROLAPChildrenCount(
			boolean onlyEstimateCountWhenSecurityIsEnabled) {
		// With security on and estimating, the result only says whether any child exists; for
		// example, 5 unrestricted children plus 0 calculated ones gives 1. Exact mode lists
		// visible children, including calculated members, through getRelationsOf, and any
		// exception counts as 0. Without security the result is a sum; for example, 3 unrestricted
		// plus 2 calculated gives 5.
		int childrenCount = 0;
		SecurityManagerInterface securityManager = getSecurityManager();
		if (securityManager != null) {
			if (onlyEstimateCountWhenSecurityIsEnabled) {
				if (getUnrestrictedChildrenCount(true)
						+ getROLAPCalculatedMembers(true).size() == 0) {
					childrenCount = 0;
				} else {
					childrenCount = 1;
				}
			} else {
				ArrayList<IMember> relationList = new ArrayList<IMember>();
				try {
					// 1: children
					getRelationsOf(1, true, relationList);
				} catch (Exception ex) {
					relationList.clear();
				}

				childrenCount = relationList.size();

			}
		} else {
			childrenCount = getUnrestrictedChildrenCount(false)
					+ getROLAPCalculatedMembers(true).size();
		}

		return childrenCount;
	}

	/**
	 * Synchronized, and the -1 check is repeated inside, so callers racing past the unsynchronized
	 * check in getUnrestrictedChildrenCount compute the value once. With security on, the count is
	 * the first non-null source member's own children count, not the merged count. Otherwise the
	 * count is taken from a child listing without calculated members, and any exception counts as
	 * 0.
	 */
	private synchronized void initUnrestrictedChildrenCount(
			boolean securityEnabled) {
		if (unrestrictedChildrenCount == -1) {
			IMember firstSourceMember = getSourceMember();
			if (securityEnabled && firstSourceMember != null) {
				// With security enabled, the count comes from the first non-null source member only.
				unrestrictedChildrenCount = ((IROLAPMember) firstSourceMember)
						.getROLAPChildrenCount();
			} else {
				ArrayList<IMember> relationList = new ArrayList<IMember>();
				try {
					// 1: children
					getRelationsOf(1, false, relationList);
				} catch (Exception ex) {
					relationList.clear();
				}

				unrestrictedChildrenCount = relationList.size();

			}
		}

	}

	private int getUnrestrictedChildrenCount(boolean securityEnabled) {
		if (unrestrictedChildrenCount == -1) {
			initUnrestrictedChildrenCount(securityEnabled);
		}

		return unrestrictedChildrenCount;
	}

	/**
	 * Method getROLAPCube.
	 * 
	 * @return IROLAPCube
	 */
	public IROLAPCube getROLAPCube() {
		return ((IROLAPCube) getLevel().getDimension().getCube());
	}

	/**
	 * Method getROLAPDimension.
	 * 
	 * @return IROLAPDimension
	 */
	public IROLAPDimension getROLAPDimension() {
		return ((IROLAPDimension) getLevel().getDimension());
	}

	/**
	 * Method getROLAPHierarchy.
	 * 
	 * @return IROLAPHierarchy
	 */
	public IROLAPHierarchy getROLAPHierarchy() {
		return ((IROLAPHierarchy) getHierarchy());
	}

	/**
	 * Method getROLAPLevel.
	 * 
	 * @return IROLAPLevel
	 */
	public IROLAPLevel getROLAPLevel() {
		return ((IROLAPLevel) getLevel());
	}

	/**
	 * Method getROLAPOrdinal.
	 * 
	 * @return int
	 */
	public int getROLAPOrdinal() {
		return getIndex();
	}

	/**
	 * @return the parent member.
	 */
	public IROLAPMember getROLAPParent() {

		// Only a found parent is cached. A member without a parent repeats the lookup on every
		// call, and an exception during the lookup yields null.
		if (mParent != null) {
			return mParent;
		}

		ArrayList<IMember> relationList = new ArrayList<IMember>();
		try {
			// 4: parent
			getRelationsOf(4, true, relationList);
		} catch (Exception ex) {
			relationList.clear();
		}

		if (relationList.isEmpty()) {
			return null;
		} else {
			// The first entry of the parent listing is taken.
			mParent = (IROLAPMember) relationList.get(0);
		}
		return mParent;
	}

	/**
	 * Method getROLAPParentCount.
	 * 
	 * @return int
	 */
	public int getROLAPParentCount() {
		if (getROLAPParent() != null) {
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * Method getROLAPType.
	 * 
	 * @return int
	 */
	public int getROLAPType() {
		// 1 is used when the source members do not agree on a type
		int result = 1;
		boolean initialized = false;
		// Only sources implementing IROLAPMember are compared. For example, types 3 and 3 give 3,
		// types 3 and 5 give 1, and no such source gives 1.
		for (IMember member : mSourceMembers) {
			if (member != null && member instanceof IROLAPMember) {
				if (!initialized) {
					initialized = true;
					result = ((IROLAPMember) member).getROLAPType();
				} else if (result != ((IROLAPMember) member).getROLAPType()) {
					return 1;
				}
			}
		}

		return result;
	}

	/**
	 * Property names are gathered across all source levels in first-seen order, without
	 * duplicates, and each value is resolved through getProperty. The returned values line up with
	 * that name order, and special names such as MEMBER_CAPTION are resolved the special way.
	 */
	public Object[] getProperties() {
		ArrayList<String> names = new ArrayList<String>();

		for (IMember member : mSourceMembers) {
			fetchMemberPropertyNames(names, member);
		}

		Object[] props = new Object[names.size()];
		for (int index = 0; index < names.size(); index++) {
			props[index] = getProperty(names.get(index));
		}
		return props;
	}

	/**
	 * Helper method to find the distinct property names associated with the
	 * given member.
	 * 
	 * @param names
	 *            The array list of names that will be modified
	 * @param member
	 *            the member that's property names will be examined
	 */
	private void fetchMemberPropertyNames(ArrayList<String> names,
			IMember member) {
		// ROLAP members contribute their level's property definitions. Other members contribute
		// their level's available property names. Null sources add nothing.
		if (member != null) {
			if (member instanceof IROLAPMember) {
				IROLAPProperty[] properties = ((IROLAPMember) member)
						.getROLAPLevel().getProperties();

				for (int index = 0; index < properties.length; index++) {
					String propName = properties[index].getName();
					if (!names.contains(propName)) {
						names.add(propName);
					}
				}
			} else {
				Set<String> propertiesNames = member.getLevel()
						.getAvailableProperties();
				Iterator<String> itr = propertiesNames.iterator();
				while (itr.hasNext()) {
					String propName = itr.next();
					if (!names.contains(propName)) {
						names.add(propName);
					}
				}
			}

		}
	}

	/**
	 * @param treeOp
	 * @param includeCalcMembers
	 * @param relationList
	 * @throws Exception
	 */
	public void getRelationsOf(int treeOp, boolean includeCalcMembers,
			ArrayList<IMember> relationList) throws Exception {

		// In this class, operation code 1 lists children and code 4 lists the parent. The boolean
		// asks for calculated members to be included.
		ROLAPMemberOperations.getRelationsOf(this, treeOp, includeCalcMembers,
				relationList);
	}

	/**
	 * Method getROLAPCalculatedMembers.
	 * 
	 * @param includeSessionScoped
	 * 
	 * @return List
	 */
	public List<ROLAPCalculatedMember> getROLAPCalculatedMembers(
			boolean includeSessionScoped) {
		// Calculations are requested from the virtual cube for this member.
		return CollectionCast.uncheckedCast(((IROLAPVirtualCube) getLevel()
				.getDimension().getCube()).getCalculations(this));

	}

	public void flushChildren() {
		// After this call, hasGotAllChildren is false, so the next fetchChildMembers skips the
		// cache and merges the sources again.
		gotAllChildren = false; // force the children to be regenerated next
		// time around
		children.clear(); // clear caches
	}

	public boolean isPaddingMember() {
		return isPaddingMember;
	}

	public void setPaddingMember(boolean paddingMember) {
		this.isPaddingMember = paddingMember;
	}

	public boolean isSecurityPaddingMember() {
		return this.isSecPaddingMember;
	}

	public void setSecurityPaddingMember(boolean paddingMember) {
		this.isSecPaddingMember = paddingMember;
	}

	public String getV5UniqueName() {
		// No cube name is passed to the generator.
		return getV5UniqueName(null);
	}

	public String getV5UniqueName(String cubeName) {
		String uniqueName = getUniqueName();
		return UniqueNameGenerator.createMemberV5UniqueName(cubeName, getLevel(), uniqueName);
	}

	
    public ILocalizedString getLocalizedCaption() {
        return getLocalizedName();
    }
	
	/**
     * @return Returns the caption of virtual member. If there is a known caption, returns
     * it, otherwise generate a default one
     */
	public String getCaption() {
		// Measures keep the base caption. Other members try a model definition whose source
		// references match this member's sources exactly, then the merged source captions, then
		// the base caption. Each localized value is read in the run locale reduced to a supported
		// one, with a default-locale fallback.
		if (isMeasure()) {
			return super.getCaption();
		}
        Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment()
             .getRequestEnvironment()
             .getRunLocale();
        String locale = LocaleConverter.localeToStr(runLocale);
		ILocalizedString lcCaption = null;
		String caption = null;

		ROLAPVirtualMemberModelRef memberModelRef = ((ROLAPVirtualHierarchy) getHierarchy())
				.getMemberDefinition(getName());

		// The definition is looked up by this member's name. matchSourceMembers keeps a definition
		// that was registered for a different set of sources from supplying the caption.
		if (memberModelRef != null && matchSourceMembers(memberModelRef)) {
			lcCaption = memberModelRef.getCaption();
			if (lcCaption != null) {
				locale = LocaleUtility.getSupportedLocale(locale, lcCaption, getDefaultLocale());
				caption = lcCaption.toString(locale);
				// Falls back to the localized caption's own default locale.
				if (caption == null) {
					caption = lcCaption.toString(lcCaption.getDefaultLocale());
				}
				return caption;
			}
		}

		lcCaption = getSourceLocalizedCaption();
		if (lcCaption != null) {
			locale = LocaleUtility.getSupportedLocale(locale, lcCaption, getDefaultLocale());
			caption = lcCaption.toString(locale);
			if (caption == null) {
				// A failure while reading the cube's default locale is reported as a
				// ProviderException naming the member.
				try {
				    caption = lcCaption
				            .toString(getROLAPCube().getDefaultLocale());
				} catch (Exception e) {
				    throw new ProviderException("Internal error - Invalid cube for member:" + getName());
				}
			}
		}
		if (caption == null) {
			caption = super.getCaption();
		}
		return caption;
	}

	private boolean matchSourceMembers(
			ROLAPVirtualMemberModelRef memberModelRef) {
		String[] modelSourceMemberRefs = memberModelRef.getSourceMemberRefs();
		
		Pair[] sourceMembers = getSourceMembers();
		int matchCount = 0;
		// Each source's cube-qualified unique name is compared with every model reference, and
		// every hit is counted. For example, two sources that each appear once among two
		// references give 2 == 2, which is a match. Differing lengths never match.
		if (sourceMembers.length == modelSourceMemberRefs.length) {
			for (Pair srcMemberPair : sourceMembers) {

				IMember srcMember = (IMember) srcMemberPair.getFirst();
				if (srcMember != null) {
					String uniqueName = UniqueNameGenerator.join(
							UniqueNameGenerator.createUniqueName(srcMember
									.getHierarchy().getDimension().getCube()
									.getName()), srcMember.getUniqueName());

					for (String memberSourceMemberRef : modelSourceMemberRefs) {

						if (uniqueName.equals(memberSourceMemberRef)) {
							matchCount++;
						}
					}
				}
			}
			return matchCount == sourceMembers.length;
		}
		return false;
	}

	/**
	 * Method getLocalizedName.
	 * 
	 * @return ILocalizedString
	 */
	public ILocalizedString getLocalizedName() {
		// Unlike getCaption, the model caption is used here without checking the source members.
		// The fallback is a single-locale string from the base caption.
		ILocalizedString lcName = null;
		ROLAPVirtualMemberModelRef memberModelRef = ((ROLAPVirtualHierarchy) getHierarchy())
				.getMemberDefinition(getName());

		if (memberModelRef != null) {
			lcName = memberModelRef.getCaption();
			if (lcName != null)
				return lcName;
		}

		lcName = getSourceLocalizedCaption();
		if (lcName == null){
		        lcName = AbstractSingleLocaleString.getSingleLocaleString(this.getDefaultLocale(), super.getCaption());
		}
		return lcName;
	}

	/**
	 * Method getLocalizedDescription.
	 * 
	 * @return ILocalizedString
	 */
	public ILocalizedString getLocalizedDescription() {
		// Always empty for virtual members.
		return LocalizedString.emptyString();
	}

	@Override
	public void setParentMember(IMember parent) {
		// Set the parent and level number. The level number typically will be
		// zero, which is
		// not what we want. So, we need to be sure to set it to that of our
		// parent.
		super.setParentMember(parent);
		if (parent != null) {
			super.setParentLevelNumber(parent.getLevel().getIndex());
		}
	}

	@Override
	public int getParentLevelNumber() {
		ILevel level = getLevel();
		
		// A member on the top level reports -1 whatever parent level number was stored.
		if (level.getIndex() == 0) {
			return -1;
		}

		return super.getParentLevelNumber();
	}
    
	private ILocalizedString getSourceLocalizedCaption() {
		ILocalizedString lcName = null;
		Pair[] sourceMembers = getSourceMembers();
		// The first source's localized caption is copied. Later sources only add locales not yet
		// present, so for each locale the earliest source cube wins. Each source is read with the
		// thread-local cube name switched to its cube.
		for (Pair memberPair : sourceMembers) {
			IMember member = (IMember) memberPair.getFirst();
			String currentThreadLocalCubeName = null;
			if (member.getDimension().isShareable()) {
				currentThreadLocalCubeName = setThreadLocalCubeName(((Integer) memberPair
						.getSecond()).intValue());
			}
			try {

				ILocalizedString sourceCaption = ((IROLAPMember) member)
						.getLocalizedCaption();
				if (lcName == null) {
					lcName = new LocalizedString(sourceCaption);
				} else {
					if (sourceCaption.getDefaultLocale() != null
							&& !lcName.isLocaleExist(sourceCaption
									.getDefaultLocale())) {
						lcName.put(sourceCaption.getDefaultLocale(),
								sourceCaption.toString());
					}

					for (String sourceLocale : sourceCaption
							.getSupportedLocales()) {
						if (!lcName.isLocaleExist(sourceLocale)) {
							lcName.put(sourceLocale, sourceCaption
									.toString(sourceLocale));
						}
					}
				}
			} finally {
				if (member.getDimension().isShareable()) {
					ROLAPContext.removeCurrentCubeName(true);
					if (currentThreadLocalCubeName != null) {
						ROLAPContext.removeCurrentCubeName(true);
						ROLAPContext
								.setCurrentCubeName(currentThreadLocalCubeName);
					}
				}
			}
		}
		return lcName;
	}

	private Object getSourceMemberProperty(String propName) {
		Object result = null;
		Pair[] sourceMembers = getSourceMembers();
		// Sources are tried in cube order, and the first non-null value is returned. The break
		// runs after the cube name has been restored.
		for (Pair memberPair : sourceMembers) {
			IMember member = (IMember) memberPair.getFirst();
			String currentThreadLocalCubeName = null;
			if (member.getDimension().isShareable()) {
				currentThreadLocalCubeName = setThreadLocalCubeName(((Integer) memberPair
						.getSecond()).intValue());
			}
			try {
				result = ((IROLAPMember) member).getProperty(propName);
			} finally {
				if (member.getDimension().isShareable()) {
					ROLAPContext.removeCurrentCubeName(true);
					if (currentThreadLocalCubeName != null) {
						ROLAPContext.removeCurrentCubeName(true);
						ROLAPContext
								.setCurrentCubeName(currentThreadLocalCubeName);
					}
				}
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Saves the current thread-local cube name and removes it, passing whether one was set. It
	 * then installs source cube i's name. The saved name is returned so the caller can restore it,
	 * and null means there was nothing to restore.
	 */
	private String setThreadLocalCubeName(int sourceCubeIndex) {
		String currentThreadLocalCubeName = ROLAPContext.getCurrentCubeName();
		ROLAPContext
				.removeCurrentCubeName(currentThreadLocalCubeName != null);
		IROLAPVirtualCubeDef cubeDef = ((ROLAPVirtualDimension) getDimension())
				.getROLAPVirtualCubeDef();
		ICube sourceCube = (ICube) cubeDef.getSourceCubes()[sourceCubeIndex];
		ROLAPContext.setCurrentCubeName(sourceCube.getName());
		return currentThreadLocalCubeName;
	}

	/**
	 * Not supported for virtual members.
	 * 
	 * @throws UnsupportedOperationException
	 *             always
	 */
	public List<IMember> getAllChildren(String cubeName) throws MetadataException, ProviderException {
		throw new UnsupportedOperationException(
				"ROLAPmember.getAllChildren not supported");
	}

	public String getDescription() {
		// The first non-null description among the sources wins; otherwise the base description is
		// used.
		Pair[] sourceMembers = getSourceMembers();
		for (Pair memberPair : sourceMembers) {
			IMember member = (IMember) memberPair.getFirst();
			String description = member.getDescription();
			if (description != null) {
				return description;
			}
		}
		return super.getDescription();
	}

	/**
	 * @return the first non-null source member.
	 */
	public IMember getSourceMember() {
		// Because getSourceMembers already skips nulls, this is the first pair's member, or null
		// when the member has no sources, as with padding members.
		Pair[] sourceMembers = getSourceMembers();
		for (Pair memberPair : sourceMembers) {
			IMember member = (IMember) memberPair.getFirst();
			if (member != null) {
				return member;
			}
		}
		return null;
	}

	public IMember getSourceMember(ICube sourceCube) {
		// Matches by equality of the member's dimension's cube with the given cube.
		Pair[] sourceMembers = getSourceMembers();
		for (Pair memberPair : sourceMembers) {
			IMember member = (IMember) memberPair.getFirst();
			if (member.getDimension().getCube().equals(sourceCube)) {
				return member;
			}
		}
		return null;
	}

	/**
	 * equals relies on this, so a virtual member compares equal to each of its own source members.
	 */
	public boolean findSourceMember(IMember otherMember) {
		Pair[] sourceMembers = getSourceMembers();
		for (Pair memberPair : sourceMembers) {
			IMember member = (IMember) memberPair.getFirst();
			if (member != null && member.equals(otherMember)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDefaultLocale() {
		// Locales always come from the virtual cube, not from the source cubes.
		return getROLAPCube().getDefaultLocale();
	}

	/**
	 * returns a map of members that can hold a security padding member
	 * 
	 * @return IOrderedMap
	 */
	@SuppressWarnings("unchecked")
	protected IOrderedMap<IMember> createOrderedMap() {
		return new SecurityPaddingOrderedMap<IMember>();

	}

	/**
	 * Sets security padding member
	 * 
	 * @param securityPaddingMember
	 */
	public void setSecurityPaddingMember(IMember securityPaddingMember) {
		// The children map is created here if absent, so a padding member can be attached before
		// any fetch.
		if (children == null) {
			children = createOrderedMap();
		}
		((SecurityPaddingOrderedMap) children)
				.setSecurityPaddingMember(securityPaddingMember);
	}
	
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
          return true;
        }
        if (!(other instanceof IMember))
        {
          return false;
        }
        return findSourceMember((IMember)other);
    }
    
    @Override
    public int hashCode() {
        // -1 marks the inherited field as not yet computed. Once set, it keeps the hash of the
        // unique name at that time.
        if (hashCode == -1)
        {
            hashCode = this.getUniqueName().hashCode();
          }
          return hashCode;
    }
}
