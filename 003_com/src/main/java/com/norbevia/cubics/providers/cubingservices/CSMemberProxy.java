package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.ImmutableOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.mdx.sapi.IServerDimension;
import com.ibm.cubeservices.mdx.sapi.IServerHierarchy;
import com.ibm.cubeservices.mdx.sapi.IServerLevel;
import com.ibm.cubeservices.mdx.sapi.IServerMember;
import com.ibm.cubeservices.mdx.sapi.IServerPropertyName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the IMember interface for CS members.
 * This class overrides methods of the metadata abstraction layer, with CS functionalities.
 * <p><b>This class should not be extended.</b></p>
 */
public class CSMemberProxy extends MemberProxy implements IServerMember, ICSMember
{
	/**
	 * Filled on the first lookup and kept after that, so later cache changes are not seen through
	 * this field; access is through the synchronized retrievePropValueFromCache.
	 */
	private Map<String, Object> cachedMemberProps = null;

	private boolean isFillerMember = false;

	private boolean isHidden = false;

	private CSDataMember dm = null;

	/**
	 * -1 means not yet computed; getOrdinal fills it once and reuses it.
	 */
	private long ordinal = -1;

	/**
	 * -1 means not yet computed; the count is filled once under a lock and does not include
	 * security or calculated members.
	 */
	private int unrestrictedChildrenCount = -1;

	public CSMemberProxy(MetadataCacheKey memKey, String memName, ILevel memLevel, IMember parent)
	{
		// The parent is set before the unique name is built, because prepareUniqueName starts from
		// the parent's unique name.
		super(memKey, memName, memLevel);
		setParentMember(parent);
		if (memLevel.getHierarchy().isRagged() || memLevel.getHierarchy().isUnbalanced())
		{
			// In a ragged or unbalanced hierarchy, a member with an empty name and no cached
			// business key is a filler; it must be marked before the unique name is prepared so
			// its name segment is left out.
			if (memName.equals("") && retrieveNoExpandPropValueFromCache("BUSINESS_KEY") == null)
				setFillerMember(true);
		}
		// Only non-bottom levels (and the all level) store their unique name in the cache;
		// bottom-level members rebuild it on every getUniqueName call.
		if (memLevel instanceof CSAllLevel || !((Level)memLevel).isBottomLevel())
		{
			setPropValueInCache("MEMBER_UNIQUE_NAME", prepareUniqueName());
		}
	}

	public CSMember.LevelKeys getLevelKeys()
	{
		// Throws NullPointerException if LEVEL_KEYS is not in the cache for this member.
		return new CSMember.LevelKeys(((List)retrieveNoExpandPropValueFromCache("LEVEL_KEYS")).toArray());		
	}

	/**
	 * Retrieves a property value from the cached member content. The member content
	 * is looked up once and then kept in this instance.
	 * @param propName String
	 * @return Object the property value
	 */
	public synchronized Object retrievePropValueFromCache(String propName)
	{
		Object result = null;
		// The member content is read from the cache only once; if the entry is missing, the field
		// stays null and the next call tries the cache again.
		if (cachedMemberProps == null)
		{
			ICacheEngine metadataCache = ((Cube)getLevel().getDimension().getCube()).getMetadataStorage();
			ICacheableNameValueBasedContent cachedMemberContent = null;
			QueryContext info = Common.getCubics().getInfoData();
			try {
				// Cache statistics are recorded only when a query context with member cache stats
				// is present.
				if ((info != null) && (info.getMemberCacheStats() != null)) {
					cachedMemberContent = (ICacheableNameValueBasedContent) metadataCache.get(getCacheKey(), info.getMemberCacheStats());
				} else {
					cachedMemberContent = (ICacheableNameValueBasedContent) metadataCache.get(getCacheKey());
				}
				if (cachedMemberContent != null)
					cachedMemberProps = cachedMemberContent.getContent();
			} catch (CacheException e) {
				CSCubeCache.throwCacheGetException(e, getDimension().getCube().getName(), getDimension().getName());
				// Reached only if throwCacheGetException returns normally; the caller then sees
				// null, just as for a missing property.
				return null;
			}
		}
		if (cachedMemberProps != null)
		{
			// The translated name is used so that MEMBER_KEY reads the per-level entry.
			result = cachedMemberProps.get(translatePropName(propName));
		}
		return result;
	}

	/**
	 * Retrieves the metadata attribute from cache. This method only looks at the cache,
	 * doesn't rely on the getter method to get property value if the cache is empty.
	 * Note that the metadata property value may not exist in cache even if the property
	 * exists.
	 * @param propName String the metadata property name
	 * @return Object the property value from cache, or null there is no value for such property.
	 */
	public Object retrieveNoExpandPropValueFromCache(String propName)
	{
        // Not synchronized and never stores the content, so each call goes to the cache again and
        // is safe to use while the member is still being constructed.
        try {
			Object result = null;
			ICacheEngine metadataCache = ((Cube)getLevel().getDimension().getCube()).getMetadataStorage();
			ICacheableNameValueBasedContent cachedMemberContent = (ICacheableNameValueBasedContent) metadataCache.get(getCacheKey());
			if (cachedMemberContent != null && cachedMemberContent.getContent() != null)
			{
				result = cachedMemberContent.getContent().get(translatePropName(propName));
			}
			return result;
		} catch (CacheException e) {
			CSCubeCache.throwCacheGetException(e, getDimension().getCube().getName(), getDimension().getName());
			return null;
		}
	}

	/**
	 * Member keys are cached per level, so the MEMBER_KEY property name is
	 * prefixed with the level name.
	 *
	 * @param propName
	 */
	private String translatePropName(String propName) {
		// Case-insensitive, so "member_key" on level Year becomes "Year.member_key", keeping the
		// caller's case after the prefix.
		if (propName.equalsIgnoreCase("MEMBER_KEY"))
		{
			return getLevel().getName() + "." + propName;
		}
		return propName;
	}

	/**
	 * Store a property-value pair in the cached member
	 * @param metadataCache ICacheEngine the cache where the member is stored
	 * @param dim CSDimension the dimension the member belongs to
	 * @param memberCacheKey ICacheKey key of the member in the cache
	 * @param propName String property name
	 * @param propValue Object
	 */
	public static void setPropValueInCache(ICacheEngine metadataCache, CSDimension dim, ICacheKey memberCacheKey, String propName, Object propValue)
	{
		try {
			// Null values are dropped without a write, so a property cannot be cleared through
			// this method.
			if (propValue != null)
			{
				ICacheableNameValueBasedContent cachedMemberContent = (ICacheableNameValueBasedContent) metadataCache.get(memberCacheKey);
				if (cachedMemberContent == null)
				{
					// When the member has no cache entry yet, one is created with empty content so
					// the first property can be stored.
					cachedMemberContent = ((CSBaseCube)dim.getCube()).createCacheableObject((MetadataCacheKey)memberCacheKey, null);
				}
				cachedMemberContent.put(propName, propValue);
				// The entry is stored back after every put, so that a newly created entry is added
				// to the cache.
				metadataCache.cacheObject(cachedMemberContent);
			}
		} catch (CacheException e) {
			CSCubeCache.throwCacheGetException(e, dim.getCube().getName(), dim.getName());
		}
	}

	public void setPropValueInCache(String propName, Object propValue)
	{
		setPropValueInCache(((Cube)getLevel().getDimension().getCube()).getMetadataStorage(), (CSDimension)getLevel().getDimension(),
		        getCacheKey(), propName, propValue);
	}

	/**
	 * Do the real job of retrieving member children from the cache and create the member children ordered
	 * map.
	 */
	public OrderedMap fetchChildren()
	{
		IMember memberShell;
		Level childLevel = (Level)getLevel().getNextLevel();
		OrderedMap o;
		if (childLevel == null)
		{
			// Bottom level: the shared immutable empty map is returned and the cache is not
			// touched.
			o = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
		}
		else
		{
			o = new OrderedMap();
			try {
				CSBaseCube c = (CSBaseCube)getLevel().getDimension().getCube();
				List<ICacheKey> childKeys = c.getMemberChildrenFromCache(getCacheKey());
				if (childKeys != null)
				{
					String childName;
					Object isDataMember;
					for (ICacheKey childKey : childKeys)
					{
						memberShell = null;
						childName = c.getMemberNameFromCache(childKey);
						// Once the level has loaded all its members, the existing instances are
						// reused so each child stays a single object; a missing one is reported as
						// an error rather than created.
						if (childLevel.hasGotAllMembers())
						{
							memberShell = childLevel.getMember(childName, ((MetadataCacheKey)childKey).getMetadataChildId());
							if (memberShell == null)
							{
								throw new ProviderException("CSMemberProxy object " + childName + " expected to be present, but not found within level members list.");
							}
						}
						else
						{
							// Any non-null IS_DATA_MEMBER value marks the child as the data
							// member, whatever the value is.
							isDataMember = c.getMemberPropValueFromCache(childKey, "IS_DATA_MEMBER");
							if (isDataMember == null)
							{
								memberShell = new CSMemberProxy((MetadataCacheKey)childKey, childName, childLevel, this);
							}
							else
							{
								boolean isHidden = ((CSHierarchy)getHierarchy()).isDataMemberHidden();
								memberShell = new CSDataMember((MetadataCacheKey)childKey, childName, childLevel, this, isHidden);
								// Also records the data member on this parent, which getDataMember
								// relies on.
								setDataMember((CSDataMember)memberShell);
							}
						}
						o.put(memberShell);
					}
				}
			}
			catch (ProviderException e)
			{
				// Provider errors are wrapped with the message id "la1003".
				throw new MetadataException("la1003", e);
			} catch (CacheException e) {
				CSCubeCache.throwCacheGetException(e, getDimension().getCube().getName(), getDimension().getName());
			}
			// An empty result is replaced by the shared immutable empty map.
			if (o.size() == 0)
			{
				o = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
			}
		}
		return o;
	}


	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

    @Override
    public boolean isFillerMember()
	{
		return isFillerMember;
	}

	public void setFillerMember(boolean isFillerMember)
	{
		this.isFillerMember = isFillerMember;
	}

	public void setDataMember(CSDataMember dataMember)
	{
		dm = dataMember;
	}
	
	/**
	 * Get the data member of this member. If no data member was found
	 * among the children, the inherited lookup is used.
	 * 
	 * @return IMember the data member of this member.
	 */
	@Override
	public IMember getDataMember() 
	{
		// Building the children is what fills dm, so this call has to come before the null check.
		getChildrenOrderedMap(); // to make sure the data member is retrieved into dm variable
		if (dm == null)
			return super.getDataMember();
		return dm;
	}

    public String prepareUniqueName()
	{
		String result = "";
		// Top-level members take the dimension unique name as prefix; for example, a parent
		// "[Time].[2020]" and name "Q1" give "[Time].[2020].[Q1]".
		IMember parent = getParent();
		if (parent == null)
			result = getDimension().getUniqueName();
		else
			result = parent.getUniqueName();
		// Filler members add no segment and share their parent's unique name.
		if (!(isFillerMember()))
			result += ".[" + getName() + "]";
		return result;
	}

	public String getUniqueName()
	{
		if (((Level)getLevel()).isBottomLevel())
		{
			return prepareUniqueName();
		}
		else
		{
			// Returns null if MEMBER_UNIQUE_NAME is not in the cache for this member.
			return (String)retrievePropValueFromCache("MEMBER_UNIQUE_NAME");
		}
	}

	/**
	 * Gets the user friendly caption of this member.
	 * @return String the caption
	 */
	public String getCaption() {
		return getName();
	}

	/**
	 * Gets the business key of this member.
	 * @return Object the business key
	 */
	public Object getBusinessKey() {
		return retrievePropValueFromCache("BUSINESS_KEY");
    }

    /**
     * Casts the cube owning this member to an ICSCube instance.
     * @return ICSCube
     */
    public ICSCube getCSCube()
    {
        return (ICSCube)getLevel().getDimension().getCube();
    }

    /**
     * Casts the IDimension instance owning this member to a CS dimension model objects.
     * @return IServerDimension
     */
    public IServerDimension getCSDimension()
    {
        return (IServerDimension)getLevel().getDimension();
    }

    /**
     * Casts the IHierarchy instance owning this member,
     * to a CS hierarchy model object.
     * @return IServerHierarchy
     */
    public IServerHierarchy getCSHierarchy()
    {
        return (IServerHierarchy)getLevel().getHierarchy();
    }

    /**
     *Casts the ILevel instance owning this member,
     * to a CS level model object.
     * @return IServerLevel
     */
    public IServerLevel getCSLevel()
    {
        return (IServerLevel)getLevel();
    }

    /**
     * Gets the member ordinal within the level.
     * It will actually be the member ordinal within its parent
     *
     * @return The ordinal id within the level
     */
    public int getCSOrdinal()
    {
        // Narrowing cast: ordinals above Integer.MAX_VALUE wrap around.
        return (int)getOrdinal();
    }

    /**
     * Gets the member position within the parent
     * @return int
     */
    @Override
    public int getIndex()
    {
        return (int)getOrdinal();
    }

    /**
     * Gets the member id
     * @return long
     */
    public long getMemberId()
    {
        return getOrdinal();
    }

    /**
     * Gets the member ordinal within its parent
     * @return long
    */
    public long getOrdinal()
    {
        if (ordinal == -1)
        {
            long memberOrdinal;
            // Non-recursive hierarchies take the ordinal from the cache key's child id; recursive
            // ones read MEMBER_ORDINAL from the cache, which must be present, or a
            // NullPointerException is thrown.
            if (!((CSHierarchy)getHierarchy()).isRecursive())
            {
                memberOrdinal = ((MetadataCacheKey)getCacheKey()).getMetadataChildId();
            }
            else
            {
                memberOrdinal = ((Integer)retrieveNoExpandPropValueFromCache("MEMBER_ORDINAL")).intValue();
            }
            ordinal = memberOrdinal;
        }
        return ordinal;
    }

    /**
     * Gets the parent of this member
     * or null if this member is top level
     * @return IServerMember
     */
    public IServerMember getCSParent()
    {
        return CSMemberOperations.getCSParent(this);
    }

    /**
     * Gets the number of parents of this member,
     * either 0 or 1
     * @return int
     */
    public int getCSParentCount()
    {
        if (getCSParent() != null)
            return 1;
        return 0;
    }

    /**
     * Get the type of this member. Either calculated member (4), measure (3), all (2), or normal (1).
     * @return int
     */
    public int getCSType()
    {
        // The order of the checks sets the type when more than one applies; for example, a
        // calculated measure gives 4.
        if (isCalculatedMember())
            return 4;
        if (isMeasure())
            return 3;
        if (getCSLevel().isAllLevel())
            return 2;
        return 1;
    }


    /**
     * Retrieves all property values for this member as an <code>Object</code> array.
     * @return the property values in the order of the level's property names
     */
    public Object[] getProperties()
    {
        IServerPropertyName[] names = getCSLevel().getPropertyNames();
        Object[] props = new Object[names.length];

        // Get the values
        for (int i = 0; i < props.length; i++)
        {
            props[i] = getProperty(names[i].getName());
        }

        return props;
    }

    /**
     * Retrieves a collection of members related to this member
     * based on the tree operation.
     *
     * @param treeOp The tree operation for the search
     * @param includeCalcMembers If calculated members are included or not
     * @param relationList An arraylist to fill with related members
     * @exception Exception Something has gone wrong.
     */
    public void getRelationsOf(int treeOp, boolean includeCalcMembers, ArrayList relationList) throws Exception
    {
        CSMemberOperations.getRelationsOf(this, treeOp, includeCalcMembers, relationList);
    }

    /**
     * Is this member a leaf in the hierarchy with a non null value?
     * @return boolean
     */
    public boolean isNonNullLeaf()
    {
        return isNonNullLeaf(true);
    }

    /**
     * Note: does not check to see if value of member at leaf is non null.
     * @param onlyEstimateCountWhenSecurityIsEnabled boolean
     * @return boolean
     */
    public boolean isNonNullLeaf(boolean onlyEstimateCountWhenSecurityIsEnabled)
    {
    	// A count of zero here means no children visible to this check, so with the estimate on,
    	// security and calculated members both affect the result.
    	return getCSChildrenCount(onlyEstimateCountWhenSecurityIsEnabled) == 0;
    }    


    /**
     * Retrieves a named property of this member.
     * @param propertyName The name of the property to be retrieved.
     * @return An <code>Object</code> containing the property's values
     */
    @Override
    public Object getProperty(String propertyName)
    {
        if (CSMemberOperations.isCSSpecificProperty(propertyName))
            return CSMemberOperations.getCSSpecificProperty(this, propertyName);
        return super.getProperty(propertyName);
    }

	/**
	 * Retrieves the number of member children without security check.
	 *
	 * @return  the unrestricted number of member children.
	 */
	private int getUnrestrictedChildrenCount() {
		if (unrestrictedChildrenCount == -1) initUnrestrictedChildrenCount();
		return unrestrictedChildrenCount;
	}

	private synchronized void initUnrestrictedChildrenCount() {
		// Checked again under the lock so that only one thread computes the count.
		if (unrestrictedChildrenCount == -1) {
			int regularChildrenCount = 0;
			CSBaseCube cube = (CSBaseCube) getDimension().getCube();
			try {
				List<ICacheKey> cachedChildren = cube.getMemberChildrenFromCache(getCacheKey());
				if (cachedChildren != null) {
					boolean dataMembersHidden = ((CSHierarchy) getHierarchy()).isDataMemberHidden();
					// In ragged or unbalanced hierarchies, filler children are replaced by their
					// own counted descendants, and hidden data members are skipped.
					if (getHierarchy().isRagged() || getHierarchy().isUnbalanced()) {
						String memberName;
						for (int i = 0; i < cachedChildren.size(); i++) {
							ICacheKey cachedMemberKey = (MetadataCacheKey)cachedChildren.get(i);
							if (!dataMembersHidden || cube.getMemberPropValueFromCache(cachedMemberKey, "IS_DATA_MEMBER") == null) {
								memberName = cube.getMemberNameFromCache(cachedMemberKey);
								// Same filler test as in the constructor: an empty name and no
								// business key.
								if (memberName.equals("") && cube.getMemberPropValueFromCache(cachedMemberKey, "BUSINESS_KEY") == null)
									regularChildrenCount += getFillerMemberCachedChildrenCount(cachedMemberKey);
								else
									++regularChildrenCount;
							}
						}
					}
					else if (dataMembersHidden && ((CSHierarchy)getHierarchy()).isRecursive())
					{
						// Recursive hierarchies with hidden data members count every child except
						// data members.
						for (int i = 0; i < cachedChildren.size(); i++)
						{
							MetadataCacheKey cachedMemberKey = (MetadataCacheKey)cachedChildren.get(i);
							if (cube.getMemberPropValueFromCache(cachedMemberKey, "IS_DATA_MEMBER") == null)
								++regularChildrenCount;
						}
					}
					else
						regularChildrenCount = cachedChildren.size();
				}

			} catch (CacheException e) {
				CSCubeCache.throwCacheGetException(e, cube.getName(), getDimension().getName());
			}
			// If the cache failed and throwCacheGetException returned, the count is still stored,
			// as zero or the partial count.
			unrestrictedChildrenCount = regularChildrenCount;
		}
	}

	/**
	 * Recursive: nested filler members are replaced by their descendants until real members are
	 * reached.
	 */
	private int getFillerMemberCachedChildrenCount(ICacheKey cachedFillerMemberKey) {
		int childrenCount = 0;
		CSBaseCube cube = (CSBaseCube)getDimension().getCube();
		try {
			List<ICacheKey> cachedChildren = cube.getMemberChildrenFromCache(cachedFillerMemberKey);
			if (cachedChildren != null) {
				String memberName;
				boolean dataMembersHidden = ((CSHierarchy)getHierarchy()).isDataMemberHidden();
				for (int i = 0; i < cachedChildren.size(); i++) {
					MetadataCacheKey cachedMemberKey = (MetadataCacheKey)cachedChildren.get(i);
					if (!dataMembersHidden || cube.getMemberPropValueFromCache(cachedMemberKey, "IS_DATA_MEMBER") == null) {
						memberName = cube.getMemberNameFromCache(cachedMemberKey);
						if (memberName.equals("") && cube.getMemberPropValueFromCache(cachedMemberKey, "BUSINESS_KEY") == null)
							childrenCount += getFillerMemberCachedChildrenCount(cachedMemberKey);
						else
							++childrenCount;
					}
				}
			}
		} catch (CacheException e) {
			CSCubeCache.throwCacheGetException(e, cube.getName(), getDimension().getName());
		}
		return childrenCount;
	}

    /**
     * Number of children this member has.
     * @return int
     */
    public int getCSChildrenCount()
    {
        return getCSChildrenCount(true);
    }
    
	/**
	 * Computes the overall number of child members.
	 *
	 * @param onlyEstimateCountWhenSecurityIsEnabled boolean
	 * @return the number of children the member has.
	 */
	public int getCSChildrenCount(boolean onlyEstimateCountWhenSecurityIsEnabled) {
		int childrenCount = 0;
		String userIdentifier = null;
		Session csSession = Common.getLocal();
		// Security applies only to a non-system session with a user name and a cube that has a
		// security manager.
		if (csSession != null && !csSession.isSystem())
			userIdentifier = csSession.getUserName();
		CSBaseCube cube = (CSBaseCube) getDimension().getCube();
		SecurityManagerInterface securityManager = cube.getSecurityManager(Common.getCubics());
		if (userIdentifier != null && securityManager != null) {
			if (onlyEstimateCountWhenSecurityIsEnabled) {
				// The estimate only tells 0 from non-zero: it gives 0 or 1, not the real count.
				if (getUnrestrictedChildrenCount() + getCSCalculatedMembers(true).size() == 0)
					childrenCount = 0;
				else
					childrenCount = 1;  // will either return 0 or >= 1. In the later case, the real children count is not needed.
			} else {
				ArrayList relationList = new ArrayList();
				try {
					// 1 selects the children relation
					getRelationsOf(1, true, relationList);
				} catch (Exception ex) {
					// Any failure while listing children makes the count 0.
					relationList.clear();
				}
				childrenCount = relationList.size();
			}
		}
		else 
		{
			childrenCount = getUnrestrictedChildrenCount() + getCSCalculatedMembers(true).size();
		}
        return childrenCount;
    }

    public ArrayList getCSCalculatedMembers(boolean includeSessionScoped)
    {
        return CSMemberOperations.getCSCalculatedMembers(this, includeSessionScoped);
    }

    /**
     * Verifies if the member is a leaf member, i.e. it has no children
     * regardless of security.
     * @return true if this member is a leaf member.
     */
    public boolean isLeaf()
    {
    	// Only the cached children are counted; security and calculated members are ignored.
    	return getUnrestrictedChildrenCount() == 0;
    }

    /**
     * Returns the members this member's value is derived from.
     * <p>A regular member's value depends only on itself, so a 1-element array
     * containing the member itself is returned.</p>
     * @return IMember[]
     */
    public IMember[] getSourceMembers()
    {
		IMember[] result = new IMember[1];
		result[0] = this;
		return result;

    }

}
