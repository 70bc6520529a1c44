/*
 * Represents one OLAP member whose name, level and optional cache key are held locally, while its
 * children are loaded lazily into an ordered map the first time they are needed. Navigation calls
 * such as children, siblings, parent, descendants and previous or next member are passed to
 * MemberOperations, which works back through this proxy's child map and parent link. Properties
 * such as caption, type and unique name come from retrievePropValueFromCache, which returns null
 * here, so subclasses that override it or fetchChildren provide real data. The child map, the hash
 * code and the index among the parent's children are each computed on first use and then kept.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache;

import com.norbevia.xqe.ast.olap.util.DescendantsRangeFlagEnum;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MemberProxy implements IMemberCubics
{
    /**
     * Cache key that identifies this member; when it is a MetadataCacheKey, its child id becomes
     * the member's index and id.
     */
    private ICacheKey memberKey = null;
	private ILevel memberLevel = null;
	protected IMember parentMember = null;
	/**
	 * A null map means the children have not been fetched yet; once the map exists,
	 * hasGotAllChildren reports true even if it is empty.
	 */
	protected IOrderedMap<IMember> childrenOrderedMap = null;
    private String memberName = null;
	/**
	 * Filled in lazily by getUniqueName unless the three-argument constructor supplies it up
	 * front.
	 */
	protected String memberUniqueName = null;
	/**
	 * -1 means not yet computed; getIndexInParentsChildren fills it and
	 * resetIndexInParentsChildren clears it.
	 */
	protected int indexInParentsChildrenList = -1;
	/**
	 * -1 means not yet computed; volatile so that a value written under the lock in calcHashCode
	 * is seen by unsynchronized readers in hashCode.
	 */
	protected volatile int hashCode = -1;
	
	public MemberProxy(ICacheKey memKey, String memName, ILevel memLevel) {
		this.memberKey = memKey;
		memberName = memName;
		memberLevel = memLevel;
	}
	
    /**
     * No cache key is set here; setCacheKey can attach one later, and until then getIndex and
     * getMemberId return 0.
     */
    public MemberProxy(String memName, ILevel memLevel) {
        memberKey = null;
        memberName = memName;
        memberLevel = memLevel;
    }
    	
	/**
	 * Supplying the unique name here means getUniqueName never needs to query the property cache.
	 */
	public MemberProxy(String memName, String memUniqueName, ILevel memLevel) {
		memberKey = null;
		memberName = memName;
		memberUniqueName = memUniqueName;
		memberLevel = memLevel;
	}
	
	@Override
	public void setParentMember(IMember parent) {
		parentMember = parent;
	}

	@Override
	public Object copy() {
		// Returns the same instance rather than a duplicate, so callers that copy this value share
		// its state.
		return this;
	}

	@Override
	@Deprecated
	public Object getBusinessKey()
	{
		return getName();
	}

	@Override
	public Value getBusinessKeyValue()
	{
		StringValue key = DataValueFactory.createStringValue();
		key.set(getName());
		return key;
	}

	@Override
	public String getCaption() {
	    return (String)retrievePropValueFromCache("MEMBER_CAPTION");
	}
	
	@Override
	public Value getCaptionValue()
	{
		Value value = DataValueFactory.createStringValue();
		value.set(getCaption());
		return value;
	}
	
	@Override
	public Value getDescriptionValue()
	{
		return getCaptionValue();
	}
	
    @Override
    public int getChildIndex(IMember child) {
        return getChildIndex(child, false);
    }
	
	/**
	 * Position is found with List.indexOf and so relies on equals; an empty child list
	 * short-circuits to -1, the same result indexOf gives when the child is absent.
	 */
	public int getChildIndex(IMember child, boolean includeFillerMembers) {
		List<IMember> children = getChildren(includeFillerMembers);
		if (children.size()>0) {
			return children.indexOf(child);
		} else {
			return -1;
		}
	}
	
	@Override
	public IMember[] getChildMembers() {
		return getChildren().toArray(new IMember[0]);
	}
    
    @Override
    public IMember[] getChildMembers(boolean includeFillerMembers)
    {
        IMember[] result;
        if (includeFillerMembers)
        {
            // The filler-inclusive path reads the ordered map directly, which triggers
            // populateChildren on first access.
            result = (IMember[]) getChildrenOrderedMap().toArray(new IMember[0]);
        }
        else
        {
            List<IMember> childs = MemberOperations.getChildrenOp(this, false);
            result = childs.toArray(new IMember[0]);
        }
        return result;
    }
	
	@Override
	public IMember getChildMember(String memName) {
		return MemberOperations.getChildMemberOp(this, memName);
	}
	
	/**
	 * Returns the children without filler members.
	 */
	@Override
	public List<IMember> getChildren() {
		return MemberOperations.getChildrenOp(this, false);
	}
	
    /**
     * Uses subList on the non-filler children, so an out-of-range start or count throws
     * IndexOutOfBoundsException, and the result is a view over the list returned by getChildren.
     */
    public List<IMember> getChildren(int startIndex, int count) {
        return getChildren().subList(startIndex, startIndex + count);
    }
	
	@Override
    public List<IMember> getChildren(boolean includeFillerMembers) {
		return MemberOperations.getChildrenOp(this, includeFillerMembers);
	}
    
    @Override
    public List<IMember> getChildren(boolean includeFillerMembers, int maxLevelIndex)
    {
        // maxLevelIndex is ignored; the result is the same as getChildren(includeFillerMembers).
        return getChildren(includeFillerMembers);
    }
	
	@Override
	public int getChildrenCardinality() {
		return getChildren().size();
	}
	
	@Override
	public boolean hasGotAllChildren() {
		return (childrenOrderedMap != null);
	}
	
	@Override
	public void setGotAllChildren() {
		// Mark the children as fetched by creating the ordered map
		initChildrenOrderedMap();
	}
	
	@Override
	public IOrderedMap<IMember> getChildrenOrderedMap() {
		// Populate the children on first access only
		if (isPopulateChildrenRequired()) {
			populateChildren();
		}
		return childrenOrderedMap;
	}
	
    @Override
    public IOrderedMap<IMember> getChildrenOrderedMap(int maxLevelIndex)
    {
        // The level limit is ignored here
        return getChildrenOrderedMap();
    }

	protected IOrderedMap<IMember> createOrderedMap() {
		return new OrderedMap<IMember>();
	}

	/**
	 * Double-checked creation: the unsynchronized test skips the lock once the map exists, and the
	 * recheck inside the lock keeps two threads from each creating and overwriting a map.
	 */
	protected void initChildrenOrderedMap() {
		// Create the orderedMap if it doesn't already exist
		if (childrenOrderedMap != null) return;
		synchronized(this) {
            if (childrenOrderedMap == null) {
            	childrenOrderedMap = createOrderedMap();
            }
		}
	}
		
	@Override
	public void populateChildren() {
		// The fetch runs outside the lock so a slow load does not block other threads. Under the
		// lock, the result is stored only if no other thread has set the children first, so the
		// earliest completed load wins.
		IOrderedMap<IMember> childrenMembers = fetchChildren();
		synchronized(this) {
	        if (!hasGotAllChildren()) setChildren(childrenMembers);
	    }
	}
	
	@Override
	public IMember searchChildrenOrderedMap(String childrenKey) {
		if (childrenOrderedMap == null) {
			return null;
		} else {
			return childrenOrderedMap.get(childrenKey);
		}
	}
	
	@Override
	public int getChildrenOrderedMapSize() {
		if (childrenOrderedMap == null) {
			return 0;
		} else {
			return childrenOrderedMap.size();
		}
	}
	
	@Override
	public void addMemberToChildrenOrderedMap(IMember childMember) {
		initChildrenOrderedMap();
		// Creating the map here also marks the children as fetched, so a later
		// getChildrenOrderedMap will not call fetchChildren and will see only members added this
		// way.
		childrenOrderedMap.put(childMember);		
	}
	
	@Override
	public void removeMember(IMember childMember) {
		// Removing from a map that did not exist creates an empty one, which also marks the
		// children as fetched.
		initChildrenOrderedMap();
		childrenOrderedMap.remove(childMember);
	}
	
	@Override
	public boolean isPopulateChildrenRequired() {
		return !hasGotAllChildren();
	}

	public synchronized void setChildren(IOrderedMap<IMember> children) {
		childrenOrderedMap=children;
	}
	
	/* 
	 * Subclasses fetch the children; the default has none.
	 */
	protected IOrderedMap<IMember> fetchChildren() {
		return null;
	}

	@Override
	public IOrderedMap<IMember> getDescendantsOrderedMap(int depth, int descRangeFlag) {
		return null;
	}
	
	/**
	 * Returns this member itself.
	 */
	@Override
	public IMember getDataMember() {
		return this;
	}
	/**
	 * Returns the dimension of this member's level.
	 * @return IDimension
	 */
	@Override
	public IDimension getDimension(){
		return memberLevel.getDimension();
	}

	@Override
	public IHierarchy getHierarchy(){
		return memberLevel.getHierarchy();
	}
	
	@Override
	public ILevel getLevel(){
		return memberLevel;
	}

	@Override
	public int getNumberOfParents(){
		// Only the single stored parent link counts, so the result is either 0 or 1.
		return (parentMember == null) ? 0 : 1;
	}

	@Override
	public IMember getParent(){
		return MemberOperations.getParentOp(parentMember, false);
	}
	
    @Override
    public IMember getParent(boolean includeFillerMembers)
    {
        return MemberOperations.getParentOp(parentMember, includeFillerMembers);
    }

	@Override
	public String getParentObjectUniqueName(){
		// Returns null both when no parent is linked and when MemberOperations.getParentOp
		// resolves the linked parent to null.
		return (parentMember == null || getParent() == null) ? null
			: getParent().getUniqueName();
	}

	@Override
	public String getParentUniqueName() {
		return parentMember != null ? getParent().getUniqueName() : null;
	}

	@Override
	public AggregateTypeEnum getRegularAggregate() {
		return AggregateTypeEnum.UNKNOWN;
	}
	
	@Override
	public RollupTypeEnum getRollupType() {
		return null;
	}
	
	@Override
	public AggregateTypeEnum getSemiAggregate(){
		return AggregateTypeEnum.UNKNOWN;
	}
	
	@Override
	public IAggregateRule[] getAggregateRules(){
		// Aggregate rules are not available on a proxy; callers must not rely on this method.
		throw new UnsupportedOperationException();
	}

	@Override
	public MemberTypeEnum getType() {
	    // The base property lookup returns null, so the type is null unless a subclass supplies
	    // the MEMBER_TYPE property.
	    return (MemberTypeEnum)retrievePropValueFromCache("MEMBER_TYPE");
	}

	@Override
	public String getUniqueName() {
	    // Cached after the first non-null lookup; while the lookup keeps returning null, each call
	    // repeats it.
	    if (this.memberUniqueName == null) {
	        this.memberUniqueName = (String)retrievePropValueFromCache("MEMBER_UNIQUE_NAME");
	    }
		return this.memberUniqueName;
	}

	@Override
	public String getMUNPropValue() {
		return getUniqueName();
	}

	@Override
	public boolean isCalculatedMember(){
		return false;
	}

	@Override
	public boolean isExtendedCalculatedMember() {
		return false;
	}

	@Override
	public boolean isExtendedCalculatedMemberTypeChildRef() {
		return false;
	}
	
	@Override
	public boolean isProviderDefaultMember() {
		return false;
	}
	
	@Override
	public boolean isExtendedCalculatedMemberWithFormula() {
		return false;
	}
	
    @Override
    public boolean isContextMember()
    {
        return false;
    }

	@Override
	public boolean isMeasure(){
		return false;
	}
	
	@Override
	public boolean isSuppressed() {
		return false;
	}
	
	@Override
	public List<IMetadata> getChildMetadataObjects(){
		return null;
	}
	
	@Override
	public MetadataConnection getConnection() {
		return null;
	}

	@Override
	public IDataType getDataType(){
		return null;
	}
	
	@Override
	public String getDescription(){
		return null;
	}
	
	@Override
	public String getScreenTip(){
		return null;
	}

	@Override
	public MetadataType getObjectType(){
		return MetadataType.MEMBER;
	}

	@Override
	public IMetadata getParentObject(){
		return getParent();
	}
	
	@Override
	public String getUniqueID(){
		return null;
	}

	@Override
	public boolean hasChildMetadataObjects(){
		return false;
	}

	public void setConnection(MetadataConnection connection) {
		// Nothing in parent
	}

	/**
	 * Members are ordered by unique name. Text values are compared to the member name only when
	 * getDataType reports a text type, which needs a subclass because it returns null here.
	 * Anything else sorts as -1.
	 */
	@Override
	public int compareTo(Object other)
	{
	    if (other instanceof IMember)
	    {
	        return(this.getUniqueName().compareTo(((IMember)other).getUniqueName()));
	    }
	    else if (getDataType() != null && getDataType().isTextType() && other instanceof TextValue)
	    {
	        return getName().compareTo(other.toString());
	    }
	    else
	    {
	        return (-1);
	    }
	}

	@Override
	public String getName()
	{
		return memberName;
	}

	public void setName(String name)
	{
		memberName = name;
	}

	@Override
	public void copyFrom(IValue value)
	{
		// Nothing in parent
	}

	@Override
	public int fastHash()
	{
		// Nothing in parent
		return 0;
	}

	@Override
	public Object hashKey()
	{
		// The hash key wraps the cache key's hashCode in an IntegerValue, so proxies with equal
		// cache keys produce equal hash keys.
		IntegerValue intVal = DataValueFactory.createIntegerValue();
        intVal.set(getCacheKey().hashCode());
		return intVal;
	}

	@Override
	public Object hashKey(Collator collator)
	{
		// The collator is ignored because the key comes from the cache key, not from collated
		// text.
		return hashKey();
	}

	@Override
	public boolean isMetadata()
	{
		return false;
	}

	@Override
	public boolean isPrimitive()
	{
		return false;
	}

	@Override
	public boolean isResultSet()
	{
		return false;
	}

	@Override
	public boolean isNull()
	{
		return false;
	}

	@Override
	public void setNull()
	{
		throw new ValueMethodNotImplementedException(getClass().getName() + ".setNull()");
	}

	@Override
	public int sizeOf()
	{
		return 0;
	}

	/**
	 * Multiplier applied to the member index in calcHashCode before the hierarchy name hash is
	 * added.
	 */
	protected static final int NUMBER_61 = 61;
	
    /**
     * Used only to record MetadataException failures while computing the index among the parent's
     * children.
     */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, 
               "XQE", "Exception", LogLevel.ERROR);
	
    @Override
    public int getIndex() {
	    if (memberKey instanceof MetadataCacheKey) {
	        // The long child id is narrowed to int here, while getMemberId returns it as a long.
	        return ((MetadataCacheKey)memberKey).getMetadataChildId();
	    }
	    return 0;
	}

	@Override
	public void toXML(XMLWriter xmlWriter) {
    	// Writes a Member element whose Hierarchy attribute holds the hierarchy unique name, with
    	// child elements UName, Caption, LName and LNum; for example, a member on level index 2
    	// produces LNum text "2".
    	xmlWriter.beginElement("Member", -1);
    	xmlWriter.attribute("Hierarchy", getLevel().getHierarchy().getUniqueName());
    	xmlWriter.beginElement("UName", -1);
    	xmlWriter.data(getUniqueName());
    	xmlWriter.endElement();
    	xmlWriter.beginElement("Caption", -1);
    	xmlWriter.data(getCaption());
    	xmlWriter.endElement();
    	xmlWriter.beginElement("LName", -1);
    	xmlWriter.data(getLevel().getUniqueName());
    	xmlWriter.endElement();
    	xmlWriter.beginElement("LNum", -1);
    	xmlWriter.data(String.valueOf(getLevel().getIndex()));
    	xmlWriter.endElement();
    	xmlWriter.endElement();
	}

	@Override
	public Object toJSON() {
		throw new UnsupportedOperationException();
	}

	@Override
	public BeanPropertySupport getBeanPropertySupport() {
		return null;
	}

	@Override
	public Set<String> getAvailableProperties() {
		return Collections.emptySet();
	}

	@Override
	public IMember[] getSiblings(boolean includeSelf) throws MetadataException
	{
		return MemberOperations.getSiblingsOp(this,  includeSelf);
	}

    @Override
    public int getParentLevelNumber()
    {
        // A member with no parent link reports 0 rather than -1.
        int parentLevelNumber = 0;
        if (parentMember != null)
        {
            parentLevelNumber = getParent().getLevel().getIndex();
        }
        return parentLevelNumber;
    }

    @Override
	public String getV5UniqueName()
	{
		return getUniqueName();
	}

	@Override
	public String getID()
	{
		return getUniqueName();
	}

    @Override
    public IMember getPreviousMember() throws MetadataException {
        return MemberOperations.getPreviousMemberOp(this, false);
    }

    @Override
    public IMember getPreviousMember(boolean includeFillerMembers) throws MetadataException
    {
        return MemberOperations.getPreviousMemberOp(this, includeFillerMembers);
    }

    @Override
    public IMember getNextMember() throws MetadataException {
        return MemberOperations.getNextMemberOp(this, false);
    }

    @Override
    public IMember getNextMember(boolean includeFillerMembers) throws MetadataException
    {
        return MemberOperations.getNextMemberOp(this, includeFillerMembers);
    }

    @Override
	public IMember createChild(String childName) throws MetadataException
	{
        return null;
	}

    @Override
    public long getMemberId()
    {
        if (memberKey instanceof MetadataCacheKey) {
            return ((MetadataCacheKey)memberKey).getMetadataChildId();
        }
        return (long) 0;
    }
	
    public ICacheKey getCacheKey() {
        return memberKey;
    }

    /**
     * Only the first key is kept; later calls are ignored once a key is set, because changing it
     * would change the index, the member id and the hash key.
     */
    public void setCacheKey(ICacheKey key) {
        if (null == memberKey) {
            this.memberKey = key;
        }
    }
    
    @Override
    public void setMemberId(long memberId) {
    	throw new UnsupportedOperationException();
    }

    @Override
    public int[] getDescendantsIds(ILevel level) throws MetadataException
    {
        return MemberOperations.getDescendantsIdsOp(this, level);
    }

    @Override
    public ArrayList<IMember> getDescendants(ILevel level) throws MetadataException
    {
        return MemberOperations.getDescendantsOp(this, level, false);
    }

    @Override
    public ArrayList<IMember> getDescendants(ILevel level, boolean isRagged) throws MetadataException
    {
        return MemberOperations.getDescendantsOp(this, level, isRagged);
    }

    @Override
    public ArrayList<IMember> getDescendants(int distance, int descRangeflagEnum) throws MetadataException
    {
        ArrayList<IMember> results = new ArrayList<IMember>();
        // An UNKNOW range flag is treated as SELF before the traversal runs.
        if (descRangeflagEnum == DescendantsRangeFlagEnum.UNKNOW)
        {
            descRangeflagEnum = DescendantsRangeFlagEnum.SELF;
        }
        MemberOperations.getDescendantsOp(this, distance, descRangeflagEnum, false, results, null);
        return results;
    }

    @Override
    public ArrayList<IMember> getDescendants(ILevel level, int descRangeflagEnum) throws MetadataException
    {
        // This overload passes true for isRagged, while getDescendants(ILevel) passes false.
        return MemberOperations.getDescendantsOp(this, level, descRangeflagEnum, true);
    }

    @Override
    public ArrayList<IMember> getDescendants(ILevel level, int descRangeflagEnum, boolean isRagged) throws MetadataException
    {
        return MemberOperations.getDescendantsOp(this, level, descRangeflagEnum, isRagged);
    }

    @Override
    public ArrayList<IMember> getDescendants() throws MetadataException
    {
        ArrayList<IMember> result = new ArrayList<IMember>();
        // Collects from distance 0 with SELF_AND_AFTER into a fresh list that MemberOperations
        // fills in place.
        MemberOperations.getDescendantsOp(this, 0, DescendantsRangeFlagEnum.SELF_AND_AFTER, false, result, null);
        return result;
    }

    @Override
    public IMember cousin(IMember ancestor)
    {
        return MemberOperations.cousin(this, ancestor);
    }

    @Override
	public int getIndexInParentsChildren() {
        // The result is cached in the field, so later calls skip the parent lookup until
        // resetIndexInParentsChildren sets the field back to -1.
        if (indexInParentsChildrenList == -1) {
            try {
    	        if (parentMember == null) { 
    	            // A member with no parent uses its cache-key index, or 0 when there is no
    	            // MetadataCacheKey.
    	            indexInParentsChildrenList = getIndex();
    	        } else if (((IMemberCubics)parentMember).isFillerMember()) {
    	            // Walk up past filler members to the first real ancestor
    	            IMember realParent = parentMember;
    	            // Each step calls getParent on the current filler, so the loop climbs until it
    	            // reaches an ancestor that is not a filler; the position is then taken among
    	            // that ancestor's non-filler children.
    	            while (((IMemberCubics)realParent).isFillerMember()) {
    	                realParent = realParent.getParent();
    	            }
                    indexInParentsChildrenList = ((MemberProxy)realParent).getChildIndex(this);
    	        } else {
    	            // With a real parent, the position counts filler members too, so it can differ
    	            // from the index used after walking past fillers.
    	            indexInParentsChildrenList = ((MemberProxy)parentMember).getChildIndex(this, true);
    	        }
            } catch (MetadataException e) {
                // On failure the error is logged and the field stays -1, so the next call tries
                // again.
                mErrorLogger.log(e);
            }
        }
        return indexInParentsChildrenList;
	}
	
	
	@Override
	public synchronized void resetIndexInParentsChildren() {
	    indexInParentsChildrenList = -1;

	}

	@Override
	public void setIndexInParentsChildren(int index) {
	    indexInParentsChildrenList = index;
	}
	
	@Override
	public int hierarchyCompare(IMember member, boolean postOrder) throws MetadataException
	{
		return MemberOperations.hierarchyCompare(this, member, postOrder);
	}

	@Override
    public int estimateChildCount() {
        // Forces the children to be loaded and returns the exact count, which needs the map to be
        // non-null after population.
        return getChildrenOrderedMap().size();
    }
    
    @Override
    public ArrayList<IMember> getChildFillerMembers()
    {
        return null;
    }

    @Override
    public boolean isFillerMember() {
        return false;
    }

    @Override
	public boolean isHidden() {
		return false;
	}

    /**
     * Returns an object that represents the named property associated with
     * the member.
     *
     * @param propName Name of the property whose value is required.
     * @return Object that represents the value of the named property
     */
	@Override
	public synchronized Object getProperty(String propName) {
	    // Synchronized so that property lookups on one member run one at a time.
	    return MemberOperations.getPropertyOp(this, propName);
	}

	@Override
    public String toString()
    {
        // Dummy members have no unique name of their own, so they print as the dimension unique
        // name followed by ".[Dummy Member]".
        if (isDummyMember())
        {
            return(getDimension().getUniqueName() + ".[Dummy Member]");
        }
        return (getUniqueName());
    }

	@Override
    public boolean equals(Object other)
    {
        // Do reference compare first
        if (this == other)
        {
            return (true);
        }
        // Two dummy members are equal when their dimension unique names match, ignoring case;
        // isDummyMember is false here, so this path applies only to subclasses or to Member
        // instances.
        if (other instanceof MemberProxy && isDummyMember() && ((MemberProxy)other).isDummyMember())
        {
            String uniqueName = ((MemberProxy)other).getDimension().getUniqueName();
            if (this.getDimension().getUniqueName().equalsIgnoreCase(uniqueName))
            {
                return (true);
            }
            else
            {
                return (false);
            }
        }
        if (other instanceof Member && isDummyMember() && ((Member)other).isDummyMember())
        {
            String uniqueName = ((Member)other).getDimension().getUniqueName();
            if (this.getDimension().getUniqueName().equalsIgnoreCase(uniqueName))
            {
                return (true);
            }
            else
            {
                return (false);
            }
        }
        if (!(other instanceof MemberProxy))
        {
            return (false);
        }
        // Hash codes are compared before anything else as a cheap rejection; the hash depends only
        // on the index and the hierarchy name.
        if (this.hashCode() != ((MemberProxy)other).hashCode())
        {
            return (false);
        }
        // Cached members must also share the parent and the unique name
        if (this.isCached() && ((MemberProxy)other).isCached()) {
            // Parents are compared by reference, so equal parents held as different instances
            // still fail this check.
            if (this.parentMember != (((MemberProxy)other).parentMember))
            {
                return (false);
            }
            String uName = ((IMember)other).getUniqueName();
            return (this.getUniqueName().equals(uName));
        }
        else
        {
            return (true);
        }
    }
	
	/**
	 * Defaults to true, which makes equals also check the parent link and the unique name.
	 */
	protected boolean isCached = true;
	
	@Override
    public int hashCode()
    {
        if (hashCode == -1)
        {
            this.calcHashCode();
        }
        return (hashCode);
    }
    
    private synchronized void calcHashCode()
    {
        if (hashCode == -1)
        {
            // For example, index 3 in a hierarchy whose unique name hashes to H gives 3 * 61 + H =
            // 183 + H.
            int tempHashCode = getIndex();
            tempHashCode *= NUMBER_61;
            tempHashCode   += (getHierarchy().getUniqueName().hashCode());
            hashCode = tempHashCode;
        }
    }
    
    public boolean isCached() {
    	return this.isCached;
    }
    
    
    /**
     * Returns the value of the named property; the base implementation has none and returns null.
     * 
     * @param propName
     * @return object of the property.
     */
    protected synchronized Object retrievePropValueFromCache(String propName)
	{
    	// Every property-based getter in this class (caption, type, unique name, metadata
    	// property) goes through here, so they return null unless a subclass overrides this
    	// method.
    	return null;
	}

	@Override
    public Object getMetadataProperty(String propName) {
		return retrievePropValueFromCache(propName);
	}

	@Override
    public boolean isLeaf() {
		// Counts only non-filler children, so a member whose only children are fillers counts as a
		// leaf.
		return getChildMembers(false).length == 0;
	}
	
	@Override
    public boolean isDummyMember() {
		return false;
	}

	@Override
	public void release() {
		// Nothing in parent
	}

	@Override
	public boolean isRelational()
	{
		return false;
	}
	
	@Override
	public boolean isDMR() {
		return false;
	}

	@Override
	public boolean isMFW() {
		return false;
	}

	@Override
    public boolean isDataBaseCalculation() {
		return false;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}

	@Override
	public String getV5MUN() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		return false;
	}

	@Override
	public void setParentMetadataObject(IMetadata parent) {
		// Nothing in parent
	}

	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}

	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	@Override
	public boolean isVisible(boolean isV5Visible) {
		return false;
	}

}
