package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.ExactMatchValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.provider.Metadata;
import com.norbevia.xqe.resultsets.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.data.IXmlSerializable;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.map.LRUMap;

/**
 * Base for dimension and cube tree members. Children are fetched lazily, and the unique name, hash
 * code and index in the parent are cached once worked out. Fields change without a common lock, so
 * only the children map and the gotAllChildren flag are guarded, by synchronizing on this.
 */
public abstract class Member extends Metadata implements IMemberCubics,
		IXmlSerializable {

	private static final int MAGIC_PRIME_1031 = 1031;

	private static final int NUMBER_17 = 17;

	private static final int NUMBER_61 = 61;

	/**
	 * Negative ids are reserved sentinels. Calculated members start at -1000, and -999 to -997
	 * mark the null, provider default and virtual members. getMemberId and setMemberId treat any
	 * negative id as special.
	 */
	public static final int FIRST_CALCULATED_MEMBER_ID = -1000;

	public static final int NULL_MEMBER_ID = -999;

	public static final int PROVIDER_DEFAULT_MEMBER_ID = -998;

	public static final int VIRTUAL_MEMBER_ID = -997;

	public static final String CLOSE_BRACKET = "]";

	public static final String AT_MEMBER = "@MEMBER";

	public static final String DOT_OPEN_BRACKET = ".[";

	public static final String OPEN_BRACKET = "[";

	public static final String DOT_AT_MEMBER_PART = ".[@MEMBER]";

	public static final String DOT_AT_MEMBER_PART_REG_EXPR = "\\.\\[@MEMBER\\]";

	private final static BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(
			Member.class
			);

	/**
	 * A direct reference to the associated dimension object.
	 */
	private final Dimension dimension;

	/**
	 * A direct reference to the associated hierarchy object.
	 */
	private final Hierarchy hierarchy;

	/**
	 * A direct reference to the associated level object.
	 */
	final private Level level;

	/**
	 * If memberId != -1 then this is the id of this member. If it's -1 we
	 * ignore this member id.
	 */
	private long memberId = 0;

	/**
	 * Member's parent (Could be either a dimension tree member or a cube tree
	 * member).
	 */
	private IMember parentMember;

	/**
	 * An indexed sparse structure of the children that are already fetched.
	 */
	protected IOrderedMap<IMember> children;

	/**
	 * <code>true</code> if the we got all the children of this member.
	 */
	protected boolean gotAllChildren;

	/**
	 * A value of -1 means the hash is not yet computed. It is volatile so the double-checked read
	 * in hashCode sees the value set by calcHashCode. A real hash that happens to equal -1 is
	 * recomputed on every call.
	 */
	protected volatile int hashCode = -1;

	/**
	 * <code>true</code> if this member is based on a filler member object.
	 */
	private boolean isFillerMember = false;

	protected boolean isProviderDefaultMember = false;

	// indicates if the member is hidden
	private boolean isHidden = false;

	protected int numberOfParents = 0;

	protected MemberTypeEnum type = MemberTypeEnum.UNKNOWN;

	protected RollupTypeEnum rollupType = RollupTypeEnum.ROLLUP;

	protected int parentLevelNumber = -1;

	protected int indexInParentsChildrenList = -1;

	protected boolean suppressed = false;

	private static XQELogger mErrorLogger = XQELog.getLogger(
			ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR
			);

	/**
	 * The level must already be tied to a Level, a Dimension and a Hierarchy, because all three
	 * are cast without a check. The dimension's connection is copied in at construction.
	 */
	public Member(String memberName, ILevel iLevel) {
		super(memberName);

		level = (Level) iLevel;

		dimension = (Dimension) iLevel.getDimension();
		hierarchy = (Hierarchy) iLevel.getHierarchy();

		setConnection(dimension.getConnection());
	}

	public boolean isMeasure() {
		return false;
	}

	public boolean isCalculatedMember() {
		return false;
	}

	public boolean isExtendedCalculatedMember() {
		return false;
	}

	public boolean isExtendedCalculatedMemberTypeChildRef() {
		return false;
	}

	public boolean isExtendedCalculatedMemberWithFormula() {
		return false;
	}

	public boolean isDataBaseCalculation() {
		return false;
	}

	public boolean isProviderDefaultMember() {
		return false;
	}

	/**
	 * <code>getMemberId</code>
	 * 
	 * @return a <code>long</code>
	 */
	public long getMemberId() {
		// A negative id on a non-calculated member is replaced by the dimension's maximum member
		// id on first read, and that value then sticks.
		if (memberId < 0 && !isCalculatedMember()) {
			memberId = dimension.getmaxMemberId();
		}
		return memberId;
	}

	/**
	 * <code>setMemberId</code>
	 * 
	 * @param id
	 *            a <code>long</code>
	 */
	public void setMemberId(long id) {
		// Negative ids are kept as given. Any id of zero or more is ignored and replaced by the
		// dimension's maximum member id, so callers cannot pick a positive id.
		if (id < 0) {
			memberId = id;
		} else {
			memberId = dimension.getmaxMemberId();
		}
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean hidden) {
		isHidden = hidden;
	}

	public ArrayList<IMember> getChildFillerMembers() {
		return null;
	}

	public boolean isFillerMember() {
		return isFillerMember;
	}

	public void setFillerMember(boolean isFillerMem) {
		isFillerMember = isFillerMem;
	}

	/**
	 * Returns this Member's parent.
	 * 
	 * @return The parent member
	 */
	public IMember getParent() {
		return MemberOperations.getParentOp(parentMember, false);
	}

	public IMember getParent(boolean includeFillerMembers) {
		return MemberOperations.getParentOp(parentMember, includeFillerMembers);
	}

	/**
	 * <code>getParentUniqueName</code>
	 * 
	 * @return a <code>String</code>
	 */
	public String getParentUniqueName() {
		if (parentMember != null) {
			return parentMember.getUniqueName();
		}
		return null;
	}

	/**
	 * <code>setParentMember</code>
	 * 
	 * @param parent
	 *            a <code>IMember</code>
	 */
	public void setParentMember(IMember parent) {
		this.parentMember = parent;
	}

	public String getCaption() {
		if (caption != null) {
			return caption;
		}

		return getName();
	}

	public IMember getDataMember() {
		return this;
	}

	/**
	 * Returns a list with all this Member's children.
	 * 
	 * @return a list of children
	 */
	public List<IMember> getChildren() {
		return getChildren(false);
	}

	/**
	 * Returns a list with all this Member's children.
	 * 
	 * @param includeFillerMembers
	 *            boolean that says if filler members are included in children
	 *            list
	 * 
	 * @return a list of children
	 */
	public List<IMember> getChildren(boolean includeFillerMembers) {
		if (isPopulateChildrenRequired()) {
			populateChildren();
		}

		return MemberOperations.getChildrenOp(this, includeFillerMembers);
	}

	public List<IMember> getChildren(boolean includeFillerMembers, int maxLevelIndex) {
		return getChildren(includeFillerMembers);
	}

	/**
	 * With no children map yet this reports 1, not 0, so an unfetched member still reads as having
	 * children.
	 */
	public int getChildrenCardinality() {
		if (children == null) {
			return 1;
		} else {
			return children.size();
		}
	}

	protected IOrderedMap<IMember> createOrderedMap() {
		return new OrderedMap<IMember>();
	}

	public synchronized void setGotAllChildren() {
		gotAllChildren = true;
	}

	public void fixChildren() {
		setGotAllChildren();
		if (children!=null)
			children.fixate();
	}

	public boolean hasGotAllChildren() {
		return gotAllChildren;
	}

	public IMember[] getChildMembers() throws MetadataException {
		return getChildMembers(false);
	}

	public IMember[] getChildMembers(boolean includeFillerMembers)
			throws MetadataException {
		IMember[] result = null;
		if (isPopulateChildrenRequired()) {
			populateChildren();
		}

		// The whole map, filler members included, is copied only when fillers are asked for.
		// Otherwise the list is filtered through MemberOperations. An empty or missing map gives
		// an empty array, never null.
		if (getChildrenOrderedMapSize() > 0) {
			if (includeFillerMembers) {
				result = (IMember[]) children.toArray(new IMember[children.size()]);
			} else {
				List<IMember> childs = MemberOperations.getChildrenOp(this,
						false
						);
				result = childs.toArray(new IMember[childs.size()]);
			}
		} else {
			result = new IMember[0];
		}
		return result;
	}

	/**
	 * 
	 * Used to populate the children members if required.(Where children of this
	 * member at the adjacent level have been already fetched.
	 */
	public void populateChildren() {
		if (!gotAllChildren) {
			ILevel childLevel = getLevel().getNextLevel();
			if (childLevel == null) {
				setGotAllChildren();
			} else {
				try {
					// When the child level already holds all its members, the children are picked
					// from that list by parent identity (==) instead of querying the provider
					// again.
					if (((Level) childLevel).hasGotAllMembers()) {
						// possible more optimization if we store the children
						// members at the level when retrieved from provider
						// execute (
						// if that is the only query tree then there no need to
						// re-fetch, in short when is all the members at that
						// level are retrieved )
						List<IMember> mems = childLevel.getMembers();
						synchronized (this) {
							if (gotAllChildren == false) {
								children = createOrderedMap();
								ArrayList<IMember> filteredChildList = new ArrayList<IMember>();
								for (IMember mem : mems) {
									if (mem.getParent() == this) {
										filteredChildList.add(mem);
									}
								}
								// An empty filter result still leaves an empty map in place, so
								// later lookups do not take the null-map paths.
								if (filteredChildList.size() != 0) {
									children.putAll(filteredChildList);
								}
								gotAllChildren = true;
							}
						}
					} else {
						// The fetch runs before the lock is taken, so two threads may both fetch.
						// The second result is dropped.
						IOrderedMap<IMember> childMembers = fetchChildMembers();
						synchronized (this) {
							if (gotAllChildren == false) {
								children = childMembers;
								gotAllChildren = true;
							}
						}
					}
				} catch (ProviderException e) {
					throw new MetadataException(
							"X01493",
							new String[] {
									getName(), e.toString()
							},
							e
							);
				}
			}
		}
	}

	/**
	 * Double-checked creation of the map. The fast path reads children without the lock.
	 */
	protected void initChildrenOrderedMap() {
		if (children != null) {
			return;
		}
		synchronized (this) {
			if (children == null) {
				children = createOrderedMap();
			}
		}
	}

	/**
	 * <code>isPopulateChildrenRequired</code>
	 */
	public boolean isPopulateChildrenRequired() {
		return !hasGotAllChildren();
	}

	/**
	 * <code>searchChildrenOrderedMap</code>
	 * 
	 * @param memberKey
	 *            a <code>String</code>
	 * @return a <code>IMember</code>
	 */
	public IMember searchChildrenOrderedMap(String memberKey) {
		if (children == null) {
			return null;
		}
		return children.get(memberKey);
	}

	/**
	 * <code>getChildrenOrderedMapSize</code>
	 * 
	 * @return an <code>int</code>
	 */
	public int getChildrenOrderedMapSize() {
		if (children == null) {
			return 0;
		}
		return children.size();
	}

	/**
	 * <code>addMemberToChildrenOrderedMap</code>
	 * 
	 * @param childMember
	 *            a <code>IMember</code>
	 */
	public void addMemberToChildrenOrderedMap(IMember childMember) {
		initChildrenOrderedMap();
		children.put(childMember);
	}

	/**
	 * <code>removeMember</code>
	 * 
	 * @param childMember
	 *            a <code>IMember</code>
	 */
	public void removeMember(IMember childMember) {
		initChildrenOrderedMap();
		children.remove(childMember);
	}

	public IMember getChildMember(String memberName) throws MetadataException {
		return MemberOperations.getChildMemberOp(this, memberName);
	}

	public int estimateChildCount() {
		// Until the children are fetched this only guesses: 0 on the bottom level, otherwise 1. It
		// never triggers a fetch.
		if (!gotAllChildren) {
			// if this is a bottom level, then it has no children
			if (((Level) getLevel()).isBottomLevel()) {
				return 0;
			} else {
				return 1;
			}
		} else {
			if (children == null) {
				return 0;
			}

			return children.size();
		}
	}

	/**
	 * Used to retrieve all children of this member.
	 * 
	 * @return an ordered map of all this member's children.
	 * 
	 * @throws MetadataException
	 */
	abstract public IOrderedMap<IMember> fetchChildMembers()
			throws MetadataException, ProviderException;

	/**
	 * Set the children.
	 * 
	 * @param aChildren
	 *            an ordered map of children
	 */
	public synchronized void setChildren(OrderedMap<IMember> aChildren) {
		children = aChildren;
	}

	/**
	 * Returns the cached index of this member in its parent's children,
	 * computing it on first use.
	 * 
	 * @return Index in parent's children.
	 */
	public int getIndexInParentsChildren() {
		// -1 means not yet known. If the lookup throws, the error is logged and -1 is returned, so
		// the next call tries again.
		if (indexInParentsChildrenList == -1) {
			IMember parent;
			try {
				parent = getParent();
				if (parent == null) {
					// A root member has no parent list, so its level index (or member id) is used
					// instead.
					indexInParentsChildrenList = getIndex();
				} else {
					indexInParentsChildrenList = parent.getChildIndex(this);
				}
			} catch (MetadataException e) {
				mErrorLogger.log(e);
			}

		}
		return indexInParentsChildrenList;
	}

	/**
	 * Reset the cached index in parent's children.
	 */
	public synchronized void resetIndexInParentsChildren() {
		indexInParentsChildrenList = -1;
	}

	/**
	 * Sets the index in parent's children array.
	 */
	public void setIndexInParentsChildren(int index) {
		indexInParentsChildrenList = index;
	}

	/**
	 * Retrieves the given child's index in this Member's children, or returns
	 * -1 if the child is not found.
	 * 
	 * @param child
	 *            the child to be matched.
	 * @return the index in this Member's children pointing to the child,
	 *         or -1 if the child is not found.
	 * @throws MetadataException
	 */
	public int getChildIndex(IMember child) throws MetadataException {
		// The child is assumed to be a Member. Its cached index is used first, and on a miss it is
		// computed and written into the child, which may trigger a fetch of all children. It stays
		// -1 when the map is null or the child is absent.
		int result = ((Member) child).indexInParentsChildrenList;
		if (result == -1) {
			if (gotAllChildren == false) {
				getChildMembers();
			}
			if (children != null) {
				result = children.indexOf(child);
				((Member) child).indexInParentsChildrenList = result;
			}
		}

		return result;
	}

	/**
	 * Returns a list of all members occurring in levels that are below this
	 * Member in the tree, including filler members.
	 * 
	 * @return a list of descendant members.
	 * @throws MetadataException
	 */
	public ArrayList<IMember> getDescendants() throws MetadataException {
		return getDescendants(true);
	}

	/**
	 * Returns a list of all members occurring in levels that are below this
	 * Member in the tree.
	 * 
	 * @param includeFillerMembers -
	 *            boolean that allows us to include the filler members
	 * @return a list of descendant members.
	 * @throws MetadataException
	 */
	public ArrayList<IMember> getDescendants(boolean includeFillerMembers)
			throws MetadataException {
		ArrayList<IMember> result = new ArrayList<IMember>();
		// The arguments are distance 0 and range flag 4, filled into result.
		MemberOperations.getDescendantsOp(
				this,
				0,
				4,
				includeFillerMembers,
				result,
				null
				);
		return result;
	}

	/**
	 * Returns the ids of this member's descendants at the given level.
	 * 
	 * @return int[]
	 */
	public int[] getDescendantsIds(ILevel l) throws MetadataException {
		return MemberOperations.getDescendantsIdsOp(this, l);
	}
	
	
	public IOrderedMap<IMember> getDescendantsOrderedMap(int depth, int descRangeFlag)
	{
		return null;
	}
	
	
	/**
	 * Obtains the previous member in the list of Member's siblings.
	 * 
	 * @return the previous sibling of this member.
	 * @throws MetadataException
	 */
	public IMember getPreviousMember() throws MetadataException {
		return MemberOperations.getPreviousMemberOp(this, false);
	}

	public IMember getPreviousMember(boolean includeFillerMembers)
			throws MetadataException {
		return MemberOperations
				.getPreviousMemberOp(this, includeFillerMembers);
	}

	/**
	 * Obtains the next member in the list of Member's siblings.
	 * 
	 * @return the next sibling of this member.
	 * @throws MetadataException
	 */
	public IMember getNextMember() throws MetadataException {
		return MemberOperations.getNextMemberOp(this, false);
	}

	public IMember getNextMember(boolean includeFillerMembers)
			throws MetadataException {
		return MemberOperations.getNextMemberOp(this, includeFillerMembers);
	}

	/**
	 * Returns a list of members occurring in levels that are below this Member
	 * in the tree.
	 * 
	 * @param distance
	 *            the descendant distance to the level.
	 * @param descRangeflagEnum
	 *            - flag to indicate if it's supposed to fetch children for the
	 *            last prop of desc set or not based on hier/level
	 * @return a list of descendant members.
	 * @throws MetadataException
	 * 
	 */
	public ArrayList<IMember> getDescendants(int distance, int descRangeflagEnum)
			throws MetadataException {
		return getDescendants(distance, descRangeflagEnum, false);
	}

	public ArrayList<IMember> getDescendants(int distance,
			int descRangeflagEnum, boolean includeFillerMembers)
			throws MetadataException {

		ArrayList<IMember> results = new ArrayList<IMember>();

		// an unset flag (-1) falls back to flag 0
		if (descRangeflagEnum == DescendantsRangeFlagEnum.UNKNOW) {
			descRangeflagEnum = DescendantsRangeFlagEnum.SELF;
		}
		MemberOperations
				.getDescendantsOp(
						this,
						distance,
						descRangeflagEnum,
						includeFillerMembers,
						results,
						null
						);
		return results;
	}

	/**
	 * Returns a list of members occurring in a specified level that are below
	 * this Member in the tree.
	 * 
	 * @param l
	 *            the <CODE>ILevel</CODE> lookup level.
	 * @param descRangeflagEnum
	 *            - flag to indicate if it's supposed to fetch children for the
	 *            last prop of desc set or not based on hier/level
	 * @return a list of descendant members.
	 * @throws MetadataException
	 * 
	 */
	public ArrayList<IMember> getDescendants(ILevel l, int descRangeflagEnum)
			throws MetadataException {
		return MemberOperations.getDescendantsOp(this, l, descRangeflagEnum,
				true
				);
	}

	public ArrayList<IMember> getDescendants(ILevel l, int descRangeflagEnum,
			boolean includeFillerMembers) throws MetadataException {
		return MemberOperations.getDescendantsOp(this, l, descRangeflagEnum,
				includeFillerMembers
				);
	}

	public ArrayList<IMember> getDescendants(ILevel l)
			throws MetadataException {
		return MemberOperations.getDescendantsOp(this, l, false);
	}

	public ArrayList<IMember> getDescendants(ILevel l,
			boolean includeFillerMembers) throws MetadataException {
		return MemberOperations.getDescendantsOp(this, l, includeFillerMembers);
	}

	/**
	 * Returns an array that contains the siblings of this member.
	 * 
	 * @param includeSelf
	 *            whether this member itself is included.
	 * @return Returns the siblings of this member.
	 * @throws MetadataException
	 */
	public IMember[] getSiblings(boolean includeSelf)
			throws MetadataException {
		return MemberOperations.getSiblingsOp(this, includeSelf);
	}

	/**
	 * {@link #level}.
	 * 
	 * @return The level object.
	 */
	public ILevel getLevel() {
		return level;
	}

	/**
	 * Retrieves this member's index in the level it belongs to.
	 * 
	 * @return member's index in the level it belongs to.
	 * @throws MetadataException
	 * 
	 */
	public int getIndex() throws MetadataException {
		// Any id other than -1, negative sentinels included, is returned as the index, narrowed to
		// int.
		if (memberId != -1) {
			return (int) memberId;
		}

		return level.getMemberIndex(this);
	}

	/**
	 * Returns the Unique name of this member. If the unique names for the
	 * members had already been calculated, <code>uniqueName</code> of this
	 * object would have been intialised. The values stored in
	 * <code>uniqueName</code> are returned. If not it finds the parent of this
	 * member and gets its uniquename and appends this name to that. If the
	 * member does not have a parent, then this name is appended to the
	 * hierarchy unique name.
	 * 
	 * @return String object containing the Unique name
	 * 
	 */
	public String getUniqueName() {
		// Built from the parent's unique name, or the hierarchy's for a root, and cached on first
		// use. Example: parent [Geo].[Europe] and name France give [Geo].[Europe].[France]. Filler
		// members add no segment, so they share their parent's name. The cache is not cleared when
		// the parent changes.
		String result = uniqueName;

		if (result == null) {
			result = "";

			IMember parent = getParent();

			if (parent == null) {
				/* first member of the hierarchy */
				result = hierarchy.getUniqueName();
			} else {
				result = parent.getUniqueName();
			}

			if (!isFillerMember()) {
				/*
				 * prevent filler members from entering their name to the unique
				 * name
				 */
				result = result + DOT_OPEN_BRACKET + getName() + CLOSE_BRACKET;
			}

			/* intialise the uniqueName of this member */
			uniqueName = result;

		}

		return (result);
	}

	public void setUniqueName(String s) {
		uniqueName = s;
	}

	public String getMUNPropValue() {
		return getUniqueName();
	}

	/**
	 * Returns the associated dimension object.
	 * 
	 * @return The dimension object.
	 */
	public IDimension getDimension() {
		return dimension;
	}

	/**
	 * Returns the associated hierarchy object.
	 * 
	 * @return The hierarchy object.
	 */
	public IHierarchy getHierarchy() {
		return hierarchy;
	}

	/**
	 * <code>createNotSpecifiedChild</code>.
	 * 
	 * @return a <code>IMember</code> value
	 */
	public IMember createNotSpecifiedChild() throws MetadataException {
		return createChild("(Not Specified)");
	}

	/**
	 * <code>getChildrenOrderedMap</code>.
	 * 
	 * @return a <code>IOrderedMap</code> value
	 */
	public IOrderedMap<IMember> getChildrenOrderedMap() {
		if (isPopulateChildrenRequired()) {
			populateChildren();
		}
		return children;
	}

	/**
	 * <code>getChildrenOrderedMap</code>.
	 * 
	 * @param maxLevelIndex
	 *            ignored
	 * @return a <code>IOrderedMap</code> value
	 */
	public IOrderedMap<IMember> getChildrenOrderedMap(int maxLevelIndex) {
		return getChildrenOrderedMap();
	}

	public MetadataType getObjectType() {
		return MetadataType.MEMBER;
	}

	/**
	 * Adds a child member. If the member had already fetched its children,
	 * adding a child means that: We have to add this new child to the children
	 * container and to the level cache to ensure that future level results will
	 * retrieve this member too.
	 * 
	 * @param child
	 *            a new member to add.
	 */
	public void addChildMember(IMember child) {
		// A child added before the children are fully fetched is dropped here. createChild fetches
		// first to avoid this. The next level, when there is one, is told about the child so
		// level member lists include it.
		if (gotAllChildren) {
			initChildrenOrderedMap();
			children.put(child);

			ILevel nextLevel = level.getNextLevel();
			if (nextLevel != null) {
				((Level) nextLevel).memberAddedNotification(child);
			}
		}
	}

	public IMember createChild(String childName) throws MetadataException {
		if (!gotAllChildren) {
			getChildMembers();
		}

		SimpleMember child = new SimpleMember(this, childName);
		addChildMember(child);
		return child;
	}

	/**
	 * <code>toString</code>.
	 * 
	 * @return The member unique name.
	 * 
	 * 
	 */
	public String toString() {
		return (getUniqueName());
	}

	/**
	 * Compares the current Member with the argument member, to determine how
	 * they are placed in the hierarchy structure of the dimension tree.
	 * 
	 * @param member
	 *            the Member to compare the object to
	 * @throws MetadataException
	 */
	public int hierarchyCompare(IMember member) throws MetadataException {
		return MemberOperations.hierarchyCompare(this, member, false);
	}

	public int hierarchyCompare(IMember member, boolean postOrder)
			throws MetadataException {
		return MemberOperations.hierarchyCompare(this, member, postOrder);
	}

	public IMember cousin(IMember ancestor) {
		return MemberOperations.cousin(this, ancestor);
	}

	public synchronized void initialise() {
		setDefaultProperties();
	}

	public boolean isContextMember() {
		return false;
	}

	public AggregateTypeEnum getRegularAggregate() {
		return AggregateTypeEnum.UNKNOWN;
	}

	public AggregateTypeEnum getSemiAggregate() {
		return AggregateTypeEnum.UNKNOWN;
	}

	public IAggregateRule[] getAggregateRules() {
		throw new UnsupportedOperationException();
	}

	public Object copy() {
		return this;
	}

	public void toXML(XMLWriter xmlWriter) {
		xmlWriter.beginElement(this.getClass().getSimpleName(), -1);

		xmlWriter.attribute("Hierarchy", this.level.getHierarchy()
				.getUniqueName()
				);

		xmlWriter.beginElement("UName", -1);
		xmlWriter.data(this.getUniqueName());
		xmlWriter.endElement();

		xmlWriter.beginElement("Caption", -1);
		xmlWriter.data(this.getCaption());
		xmlWriter.endElement();

		xmlWriter.beginElement("LName", -1);
		xmlWriter.data(this.level.getUniqueName());
		xmlWriter.endElement();

		xmlWriter.beginElement("LNum", -1);
		xmlWriter.data(String.valueOf(this.level.getIndex()));
		xmlWriter.endElement();

		xmlWriter.endElement();
	}

	/**
	 * Returns this member's business key.
	 * 
	 * @return the member's "KEY" property.
	 */
	@Deprecated
	public Object getBusinessKey() {
		return this.getProperty("KEY");
	}

	/**
	 * <code>getBusinessKeyValue</code>.
	 * 
	 * @return a <code>Value</code> value; null for measures or when no key
	 *         is set
	 */
	public Value getBusinessKeyValue() {
		StringValue result = DataValueFactory.createStringValue();
		// Measures never carry a business key and always give a null string value.
		if (this instanceof DMRMeasure) {
			result.setNull();
			return result;
		}
		Object key = getBusinessKey();
		if (null == key) {
			result.setNull();
		} else {
			result.set(key.toString());
		}
		return result;
	}

	/**
	 * Returns the number of parents the current instance have.
	 * 
	 * @return An integer which is greater than or equal to 0.
	 * 
	 * 
	 */
	public int getNumberOfParents() {
		return (numberOfParents);
	}

	/**
	 * Sets the member's number of parents with the <CODE>int</CODE> given.
	 * 
	 * @param theNumberOfParents
	 *            the value to set.
	 * 
	 * 
	 */
	public void setNumberOfParents(int theNumberOfParents) {
		numberOfParents = theNumberOfParents;
	}

	/**
	 * Returns the type of any member
	 * 
	 * @return type A MemberTypeEnum
	 * 
	 * 
	 */
	public MemberTypeEnum getType() {
		return (type);
	}

	/**
	 * Sets the Member type with the one given.
	 * 
	 * @param theType
	 *            the value to set.
	 * 
	 * 
	 */
	public void setType(MemberTypeEnum theType) {
		type = theType;
	}

	/**
	 * Returns the rollup type of this member.
	 * 
	 * @return rollupType A RollupTypeEnum
	 * 
	 * 
	 */
	public RollupTypeEnum getRollupType() {
		return (rollupType);
	}

	/**
	 * Sets the rollup type with the one given.
	 * 
	 * @param theRollupType
	 *            the value to set.
	 * 
	 * 
	 */
	public void setRollupType(RollupTypeEnum theRollupType) {
		rollupType = theRollupType;
	}

	public boolean isSuppressed() {
		return suppressed;
	}

	public void setSuppressed(boolean theSuppressed) {
		suppressed = theSuppressed;
	}

	public BeanPropertySupport getBeanPropertySupport() {
		return (BEAN_PROPERTY_SUPPORT);
	}

	/**
	 * Returns the member's parent's level's index.
	 * 
	 * @return member's parent's level's index
	 * 
	 * 
	 */
	public int getParentLevelNumber() {
		return (parentLevelNumber);
	}

	/**
	 * Sets the member's parent's level's index.
	 * 
	 * @param theParentLevelNumber
	 *            the value to set.
	 * 
	 * 
	 */
	public void setParentLevelNumber(int theParentLevelNumber) {
		parentLevelNumber = theParentLevelNumber;
	}

	public boolean isNull() {
		return (false);
	}

	/*
	 * Members cannot be set to NULL.
	 */
	public void setNull() {
		throw new ValueMethodNotImplementedException(
				(getClass().getName() + ".setNull()")
				);
	}

	/**
	 * Orders by object type first, then by hash, then by unique name. Comparing against a
	 * MemberProxy always falls through to the
	 * unique name. null sorts after this.
	 */
	public int compareTo(Object other) {
		if (this == other) {
			return 0;
		}
		if (null == other) {
			return -1;
		}
		int result = 0;
		IMetadata otherMetadata = (IMetadata) other;
		result = this.getObjectType().ordinal()
				- otherMetadata.getObjectType().ordinal();
		if (result == 0) {
			result = Integer.compare(hashCode(), otherMetadata.hashCode());
			if (result == 0) {
				result = getUniqueName().compareTo(
						otherMetadata.getUniqueName()
						);
			} else if (otherMetadata instanceof MemberProxy) {
				result = getUniqueName().compareTo(
						otherMetadata.getUniqueName()
						);
			}
		}
		return result;
	}

	public int hashCode() {
		if (hashCode == -1) {
			calcHashCode();
		}

		return hashCode;
	}

	/**
	 * Members with an id hash the id times 61 plus the hierarchy name hash. Example: id 5 gives
	 * 305 plus the hierarchy hash. Members without an id fold in one name hash per ancestor, times
	 * 17 each step, but always take the name of the direct parent, not of the ancestor being
	 * visited.
	 */
	private synchronized void calcHashCode() {
		if (hashCode != -1) {
			return;
		}

		int tempHashCode;
		if (memberId != -1) {
			tempHashCode = (int) memberId;
			tempHashCode *= NUMBER_61; // prime
			tempHashCode += getHierarchy().getUniqueName().hashCode();
		} else {
			tempHashCode = getName().hashCode();
			IMember parent = getParent();
			while (parent != null) {
				tempHashCode = tempHashCode * NUMBER_17;
				tempHashCode += parentMember.getName().hashCode();
				parent = parent.getParent();
			}
			tempHashCode *= NUMBER_61;
			tempHashCode += getHierarchy().getUniqueName().hashCode();
		}

		hashCode = tempHashCode;
	}

	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		// The hash, then the parent identity, then the unique name must all match. So two members
		// with equal names under different parent objects are never equal.
		if (!(other instanceof Member)) {
			return false;
		}
		/*
		 * just a comparision that's faster than the uniquename comparison
		 * below.
		 */
		if (this.hashCode() != other.hashCode()) {
			return false;
		}

		if (this.parentMember != ((Member) other).parentMember) {
			return false;
		}

		return getUniqueName().equals(((Member) other).getUniqueName());

	}

	/*
	 * Hook for subclasses to set default properties; called by initialise().
	 */
	protected void setDefaultProperties() {
	}

	public Object getProperty(String propName) {
		return MemberOperations.getPropertyOp(this, propName);
	}

	public Object getMetadataProperty(String propName) {
		return super.getProperty(propName);
	}

	/**
	 * Shared by all members. Least recently used entries are dropped after 1031, and a later equal
	 * value then becomes the new shared instance.
	 */
	private static LRUMap propertyInternalizer = new LRUMap(MAGIC_PRIME_1031);

	private static Lock propertyInitializerLock = new ReentrantLock();

	/**
	 * Property values are interned through a shared LRU map of 1031 entries, guarded by a static
	 * lock, so equal values share one instance. Value instances are keyed by ExactMatchValue, so
	 * exact equality decides the match. The store into the parent happens outside the lock.
	 */
	public void setProperty(String propertyName, Object value) {
		Object internedValue;
		propertyInitializerLock.lock();
		try {
			Object keyValue = value;
			if (value instanceof Value) {
				keyValue = new ExactMatchValue((Value) value);
			}

			internedValue = propertyInternalizer.get(keyValue);
			if (internedValue == null) {
				propertyInternalizer.put(keyValue, value);
				internedValue = value;
			}
		} finally {
			propertyInitializerLock.unlock();
		}
		super.setProperty(propertyName, internedValue);
	}
	
	
	public boolean isLeaf () 
	{
		return MemberOperations.isLeaf(this, null);
	}
	  
	public boolean isDummyMember()
	{
		return false;
	}
	
	public void release() {
		
	}

	public boolean isRelational()
	{
		return false;
	}


	public Value getCaptionValue() {
		Value v= DataValueFactory.createStringValue();
		v.set(this.getCaption());
		return v;
	}

	public Value getDescriptionValue()
	{
		return getCaptionValue();
	}
	
	
	public String getV5MUN() {
		return null;
	}
}
