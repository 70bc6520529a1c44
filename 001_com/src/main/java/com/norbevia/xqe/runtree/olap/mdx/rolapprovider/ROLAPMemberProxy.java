/*
 * Wraps one member held in a ROLAP dimension's metadata cache and reads its properties from that
 * cache on demand. The constructors write the computed unique name, and sometimes the caption,
 * into the dimension's metadata storage. Later getters read from a per-member property map that is
 * loaded once under a lock and then shared. fetchChildren builds child members from the cached
 * child keys, records any data member among them, and sets the child count that isLeaf and
 * getROLAPChildrenCount use. Hidden and computed-rollup state are kept as bits of one flags byte,
 * while ordinal and child count are cached in fields that use -1 to mean not yet computed.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheBase;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPSecurityPaddingMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.SecurityPaddingOrderedMap;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.DefaultENUSLocaleString;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.ImmutableOrderedMap;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.LocaleUtility;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ROLAPMemberProxy is an object placeholder to hold member information
 * 
 */
public class ROLAPMemberProxy extends MemberProxy implements IROLAPMember, IROLAPCommonMember {
    /**
     * Bit set for the two boolean states: COMPUTED_ROLLUP (0x01) marks a computed rollup and
     * HIDDEN (0x02) marks a hidden member; any other bits are not read here.
     */
    protected byte flags = 0; 
    private static final byte COMPUTED_ROLLUP = 0x01;
    private static final byte HIDDEN = 0x02;
    /**
     * Property map of this member, taken from the dimension's metadata cache on first read;
     * volatile so the double-checked load in retrievePropValueFromCache publishes it to other
     * threads.
     */
    protected volatile Map<String, Object> cachedMemberProps = null;
    /**
     * Data-member child found by fetchChildren; stays null until children are built.
     */
    private ROLAPDataMember dm = null;
    /**
     * Cached ordinal; -1 means getOrdinal has not computed it yet.
     */
    private long ordinal = -1;
    /**
     * Cached count of non-calculated children; -1 means initUnrestrictedChildrenCount has not run.
     */
    private int unrestrictedChildrenCount = -1;
    private static final String OPEN_BRACE = "[";
    private static final String CLOSE_BRACE = "]";
    private static final String OPENING_MUN_PART = ".[";
    private static final String MEMBER_KEY = "MEMBER_KEY";
    /**
     * Level keys fetched from the hierarchy once the member is built; may be null, in which case
     * getLevelKeys reads them from the cache instead.
     */
    private final ROLAPMember.LevelKeys levelKeys;

    /** 
     * Constructs a new ROLAPMemberProxy object
     * 
     * @param memKey cache key associated with this member.
     * @param memName name of the member
     * @param memLevel level associated with this member.
     * @param parent parent member of this member.
     */
    public ROLAPMemberProxy(MetadataCacheKey memKey, String memName, ILevel memLevel, IMember parent) {
        // The unique name is cached for All-level members, non-bottom levels, or any level while
        // virtual member proxies are on; bottom-level members otherwise rebuild it on each
        // getUniqueName call. The parent is set before prepareUniqueName runs because the name is
        // derived from the parent's unique name.
        super(memKey, memName, memLevel);
        setParentMember(parent);

        // create unique name and save it to cache only for member whose level
        // is not leaf
        // or for VL dimensions which don't expose data member
        boolean addMemberToCache = false;
        if (memLevel instanceof ROLAPAllLevel) {
            addMemberToCache = true;
        } else if (!((Level) memLevel).isBottomLevel()) {
            addMemberToCache = true;
        } else if (ROLAPVirtualCube.useVirtualMemberProxy()) {
            addMemberToCache = true;
        }

        // security padding members don't get the unique name cached
        if (addMemberToCache && !(this instanceof ROLAPSecurityPaddingMemberProxy)) {
            String uniqueName = prepareUniqueName();
            this.setPropValueInCache("MEMBER_UNIQUE_NAME", uniqueName);
        }
        
        // Set last because it needs the level, hierarchy and cache key already in place.
        levelKeys = getLevelKeysFromHierarchy(); 
    }

    /** 
     * Constructs a new ROLAPMemberProxy object
     * 
     * @param memKey cache key associated with this member.
     * @param defaultName member name
     * @param memNames member translations
     * @param memLevel level associated with this member.
     * @param parent parent member of this member.
     */
    public ROLAPMemberProxy(MetadataCacheKey memKey, 
    						String defaultName, 
    						ILocalizedString memNames, 
    						ILevel memLevel, 
    						IMember parent) {
        // Same caching rule as the other constructor, except that security padding subclasses
        // still get their unique name cached here; this constructor also stores the caption.
        super(memKey, defaultName, memLevel);
        setParentMember(parent);
        
        // create unique name and save it to cache only for member whose level
        // is not leaf
        // or for VL dimensions which don't expose data member
        boolean addMemberToCache = false;
        if (memLevel instanceof ROLAPAllLevel) {
            addMemberToCache = true;
        } else if (!((Level) memLevel).isBottomLevel()) {
            addMemberToCache = true;
        } else if (ROLAPVirtualCube.useVirtualMemberProxy()) {
            addMemberToCache = true;
        }
        
        if (addMemberToCache) {
            String uniqueName = prepareUniqueName();
            this.setPropValueInCache("MEMBER_UNIQUE_NAME", uniqueName);
        }
        
        // Only an exact DefaultENUSLocaleString (not a subclass) is reduced to a plain string
        // passed through the level's cacheObjectString; any other localized caption is cached as
        // the object itself, and getCaption resolves it per locale.
        if (memNames.getClass() == DefaultENUSLocaleString.class) {
            setPropValueInCache("CAPTION",
                    ((ROLAPLevel) memLevel).cacheObjectString(memNames.toString()));
        } else {
            setPropValueInCache("CAPTION", memNames);
        }
        
        levelKeys = getLevelKeysFromHierarchy();
    }
    
    /**
     * Gets the default locale of the cube this member belongs to.
     * 
     * @return the default locale of the cube this member belongs to.
     */
    @Override
    public String getDefaultLocale() {
        return ((ROLAPCube)getLevel().getDimension().getCube()).getDefaultLocale();
    }

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMember#getLevelKeys()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ROLAPMember.LevelKeys getLevelKeys() {
		// Prefers the keys taken from the hierarchy at construction; otherwise turns the cached
		// LEVEL_KEYS list into an array, giving null when that property is absent.
		if(levelKeys != null){
			return levelKeys;
		}
		else {
			List<IValue> levelKeys = (List<IValue>) retrievePropValueFromCache("LEVEL_KEYS");
			if (levelKeys == null) return null;
			return new ROLAPMember.LevelKeys(levelKeys.toArray(new IValue[levelKeys.size()]));
		}
	}
	/**
	 * Only a ROLAPHierarchy can supply level keys, looked up by this member's cache key; other
	 * hierarchy types yield null.
	 */
	protected ROLAPMember.LevelKeys getLevelKeysFromHierarchy() {
	    ROLAPMember.LevelKeys lKeys = null;
		IHierarchy memHierarchy = getHierarchy();
		if (memHierarchy instanceof ROLAPHierarchy){
		    lKeys = ((ROLAPHierarchy) memHierarchy).getLevelKeys(getCacheKey());
		}
		return lKeys;
	}
	
    /**
     * Loads the whole property map the first time any property is read, using double-checked
     * locking on this member. If the dimension is not a ROLAP dimension or the cache holds no
     * entry, the map stays null, the property reads as null, and the load is tried again on the
     * next call. A CacheException is handed to throwCacheGetException and null is returned if that
     * returns.
     */
    @Override
    public Object retrievePropValueFromCache(String propName) {
        Object result = null;
        if (cachedMemberProps == null) {
            synchronized (this) {
                if (cachedMemberProps == null) {
                    IDimension dim = this.getLevel().getDimension();
                    if (!(dim instanceof IROLAPDimension)) {
                        return null;
                    }
                    ICacheEngine metadataCache = ((IROLAPDimension) dim).getMetadataStorage();
                    
                    ICacheableNameValueBasedContent cachedMemberContent;
					try {
						cachedMemberContent = (ICacheableNameValueBasedContent) 
												metadataCache.get(this.getCacheKey());
					} catch (CacheException e) {
						ROLAPCacheBase.throwCacheGetException(e,getDimension().getCube().getName(),getDimension().getName());
						return null;
					}
                    if (cachedMemberContent != null) {
                        cachedMemberProps = cachedMemberContent.getContent();
                    }
                }
            }
        }

        if (cachedMemberProps != null) {
            result = cachedMemberProps.get(translatePropName(propName));
        }
        return result;
    }

    /**
     * Level index 0 is the top level, so it reports -1 instead of asking the base class.
     */
    @Override
    public int getParentLevelNumber() {
        // the first level has no parent level
        ILevel level = getLevel();
        if (level.getIndex() == 0) {
            return -1;
        } else {
            return super.getParentLevelNumber();
        }
    }

    /**
     * MEMBER_KEY is stored per level, so the name is qualified case-insensitively: on level
     * "City", "member_key" becomes "City.member_key"; every other name is used as given.
     */
    private String translatePropName(String propName) {
        String result = propName;
        if (propName.equalsIgnoreCase(MEMBER_KEY)) {
            result = getLevel().getName() + "." + propName;
        }
        return result;
    }

    /**
     * Security padding members keep properties only in their in-memory map; this branch expects
     * that map to have been loaded by isSecurityPaddingMember's lookup. All other members write
     * through the dimension's ROLAP metadata storage keyed by this member's cache key.
     */
    public void setPropValueInCache(String propName, Object propValue) {
        if (isSecurityPaddingMember()) {
            cachedMemberProps.put(propName, propValue);
        }        
        else {
            Cube cube = (Cube) this.getROLAPDimension().getCube();
            ROLAPCacheEngine storage = this.getROLAPDimension().getMetadataStorage();
            storage.setPropValueInCache(this.getCacheKey(), propName, propValue, this.getLevel().getDimension(), cube);
        }
    }

    /**
     * Builds the child members from the child keys cached for this member. A member on the last
     * level gets the shared empty map, and so does one whose keys are missing or empty.
     */
    @Override
    public IOrderedMap<IMember> fetchChildren() {
        ROLAPCacheEngine storage = this.getROLAPDimension().getMetadataStorage();
        Level childLevel = (Level) this.getLevel().getNextLevel();
        List<IMember> childrenList = new ArrayList<IMember>();
        IOrderedMap<IMember> children;

        if (childLevel == null) {
            children = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
        }
        else {
            children = this.createOrderedMap();
            
            try {
            	List<ICacheKey> childKeys = storage.getMemberChildrenFromCache(this.getCacheKey());
            
            	if (childKeys != null) {
            		// Cancellation is checked before each child is built, so a long child list
            		// stops at the next child rather than after the loop.
            		CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager(); 
            	    for (ICacheKey childKey : childKeys) {
            	        
             	        // pre check for cancellation before building a member, if needed
            	        if (cancelManager != null && cancelManager.isRequestCancelled()){
            	        	throw new OperationCanceledException();
            	        }

            	        IMember memberShell = null;
                     
                        String childName = storage.getMemberNameFromCache(childKey);
                    
                        // When the child level already holds all its members, the existing
                        // instance is reused, matched by name and metadata child id. If it is
                        // absent, a ProviderException is thrown, which is rethrown below as
                        // MetadataException "la1003".
                        if (childLevel.hasGotAllMembers()) {
                            memberShell = childLevel.getMember(childName,((MetadataCacheKey)childKey).getMetadataChildId());
                            if (memberShell == null) {
                                throw new ProviderException("ROLAPMemberProxy object " + childName
                                        + " expected to be present, but not found within level members list.");
                            }
                        }
                        else {
                            // Any non-null IS_DATA_MEMBER property makes the child a
                            // ROLAPDataMember, hidden according to the hierarchy's setting, and
                            // remembers it as this member's data member; otherwise a plain proxy
                            // with this member as parent is created.
                            Object isDataMember = storage.getMemberPropValueFromCache(childKey, "IS_DATA_MEMBER");
                            if (isDataMember == null) {
                                memberShell = new ROLAPMemberProxy((MetadataCacheKey) childKey, childName,
                                                                   childLevel, this);
                            }
                            else {
                                boolean hidden = ((ROLAPHierarchy) getHierarchy()).isDataMemberHidden();
                                memberShell = new ROLAPDataMember((MetadataCacheKey) childKey, childName,
                                                                  childLevel, this, hidden);
                                setDataMember((ROLAPDataMember) memberShell);
                            }
                        }
                        childrenList.add(memberShell);
                    }
                }
            } catch (ProviderException e) {
                throw new MetadataException("la1003", e);
            } catch (CacheException e) {
            	ROLAPCacheBase.throwCacheGetException(e,getDimension().getCube().getName(),getDimension().getName());
            }

            if (childrenList.size() == 0) {
                children = ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP;
            }
            else {
                // The new map is a SecurityPaddingOrderedMap from createOrderedMap, and the built
                // list is handed to it through retainAll.
                children.retainAll(childrenList);
            }
        }
        
        // Fixes the unrestricted child count from the same cached keys (only if still unset) and
        // then stores null under CHILD_MEMBERS_CACHED_KEYS.
        this.initUnrestrictedChildrenCount();
        this.setPropValueInCache("CHILD_MEMBERS_CACHED_KEYS", null);
        return children;
    }
    
    @Override
    public boolean isHidden() {
        // Reads the HIDDEN bit; setHidden sets or clears only that bit and leaves COMPUTED_ROLLUP
        // alone.
        return (flags & HIDDEN) != 0;
    }

    public void setHidden(boolean hidden) {
        if (hidden) {
            flags |= HIDDEN;
        } else {
            flags &= ~HIDDEN;
        }
    }    

    /**
     * Normally called from fetchChildren when a child is flagged IS_DATA_MEMBER.
     */
    public void setDataMember(ROLAPDataMember dataMember) {
        dm = dataMember;
    }

    @Override
    public IMember getDataMember() {
        // in case that this node is an "All" member without children cached,
        // we need to force children to be fetched in order to find the data member
        // and return accurate result
        getChildrenOrderedMap();
        if (dm == null) {
            return super.getDataMember();
        }
        return dm;
    }

    /**
     * Prepares the unique name of this member. 
     * 
     * @return the unique name of this member. 
     */
    public String prepareUniqueName(){
        // Returns a string of bracketed name parts appended to the parent's unique name; nothing
        // is read from the cache here.
        StringBuilder result = new StringBuilder();

        /*
         * For non-shareable dimensions of a cubing-services-compatible cube the
         * unique name skips padding parents; otherwise it is built from the
         * parent's unique name with the member name's square brackets escaped.
         */
        if (!this.getROLAPDimension().isShareable()
                && ((ROLAPCube) this.getROLAPDimension().getROLAPCube()).isCubingServicesCompatible()) {
            /*
             * A padding member gets an empty name part below its parent.
             */
            if (this.isPaddingMember()) {
                // A padding member gets an empty part: parent "[Geo].[Canada]" gives
                // "[Geo].[Canada].[]".
                IROLAPMember paddingParent = (IROLAPMember) this.getParent();
                result.append(paddingParent.getUniqueName());
                result.append(OPENING_MUN_PART).append(CLOSE_BRACE);
            } else {
                /*
                 * Obtain the next non-padding parent.
                 */
                IROLAPMember parent = (IROLAPMember) this.getParent();
                // Skips padding ancestors, so "Ottawa" under padding parent "[Geo].[Canada].[]"
                // becomes "[Geo].[Canada].[Ottawa]"; if only padding ancestors exist, the
                // hierarchy unique name is the prefix. The member name is appended without bracket
                // escaping in this branch.
                while( parent != null && parent.isPaddingMember())
                    parent = (IROLAPMember) parent.getParent();
                
                if(parent == null){ 
                	result.append(this.getHierarchy().getUniqueName());
                } else {
                    result.append(parent.getUniqueName());
                }
                result.append(OPENING_MUN_PART).append(this.getName()).append(CLOSE_BRACE);
            }
        } else {
            // without a parent, start from the hierarchy (or the VL level)
            // otherwise add the parent unique name
            IROLAPMember parent = (IROLAPMember) this.getParent();
            // A parentless member on a level named "VL" is prefixed by the hierarchy and level
            // names, each wrapped by UniqueNameGenerator.createUniqueName and joined with "."; any
            // other root uses the hierarchy unique name.
            if (parent == null) {
            	if(this.getLevel().getName().equals("VL")){
            		 result.append(UniqueNameGenerator.createUniqueName(this.getHierarchy().getName()));
            		 result.append(".");
                     result.append(UniqueNameGenerator.createUniqueName(this.getLevel().getName()));
            	} else {                
            		result.append(this.getHierarchy().getUniqueName());
            	}
            }

            else {
                result.append(parent.getUniqueName());
            }
            // Square brackets inside the member name are escaped so the last part stays parseable;
            // parent "[Geo].[Canada]" and name "Ottawa" give "[Geo].[Canada].[Ottawa]".
            result.append(OPENING_MUN_PART)
                .append(UniqueNameParser.escapeSquareBrackets(this.getName()))
                .append(CLOSE_BRACE);
        }
        
        return result.toString();        
    }
    
    /**
     * @return the unique name of the member
     */
    @Override
    public String getUniqueName() {
        // don't look for unique name in cache for leafs
        if (((Level) this.getLevel()).isBottomLevel() && !ROLAPVirtualCube.useVirtualMemberProxy()) {
            // Mirrors the constructor rule: bottom-level names are not cached unless virtual
            // member proxies are on, so they are rebuilt each time; all other members read the
            // name stored at construction.
            return prepareUniqueName();
        } else {
            return (String) retrievePropValueFromCache("MEMBER_UNIQUE_NAME");
        }
    }

    @Override
    public String getV5UniqueName() {
        // Uses the cube name of the current ROLAP context.
        return getV5UniqueName(ROLAPContext.getCurrentCubeName());
    }

    @Override
    public String getV5UniqueName(String cubeName) {
        String uniqueName = getUniqueName();
        return UniqueNameGenerator.createMemberV5UniqueName(cubeName, this.getLevel(), uniqueName);
    }

    /**
     * @return the runtime locale caption of the member.
     */
    @Override
    public String getCaption() {
        // With no cached caption the member name is used. A localized caption is resolved for the
        // request's run locale, mapped to a supported one, then falls back to the cube's default
        // locale and finally to the name; any other object is returned via toString.
        Object obj = retrievePropValueFromCache("CAPTION");

        if (obj == null) {
            return this.getName();
        }
        String runLocaleCaption = null;
        if (obj instanceof ILocalizedString) {
            Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
            String locale = LocaleConverter.localeToStr(runLocale);
            locale = LocaleUtility.getSupportedLocale(locale, (ILocalizedString) obj, getDefaultLocale());
            runLocaleCaption = ((ILocalizedString) obj).toString(locale);
            
            if (runLocaleCaption == null) {
                runLocaleCaption = ((ILocalizedString) obj).toString(getDefaultLocale());
                if (runLocaleCaption == null) {
                    runLocaleCaption = this.getName();
                }
            }
        } else {
            runLocaleCaption = obj.toString();
        }
        return runLocaleCaption;
    }

    @Override
    public String getDescription() {
        Object description = retrievePropValueFromCache("DESCRIPTION");

        if (description == null) {
            return null;
        }
        return description.toString();
    }

    @Override
    public Value getDescriptionValue() {
        // use Value/DataValue instead of just String
        Value description = (Value)retrievePropValueFromCache("DESCRIPTION");
        
        // A text-typed description is returned as is; any other type is copied as its string form
        // into a new string value.
        if (description == null || description.getDataType().isTextType()) {
            return description;
        }
        else {
            Value v = DataValueFactory.createStringValue();
            v.set(description.toString());
            return v;
	    }
    }

    @Override
    public Object getBusinessKey(){
        return retrievePropValueFromCache("BUSINESS_KEY");
    }

    @Override
    public Value getBusinessKeyValue(){
        return (Value)getBusinessKey();
    }

    /**
     * Returns the dimension this member belongs to
     */
    @Override
    public IROLAPDimension getROLAPDimension() {
        return (IROLAPDimension) this.getLevel().getDimension(); 
    }

    @Override
    public IROLAPHierarchy getROLAPHierarchy() {
        return (IROLAPHierarchy) this.getLevel().getHierarchy();
    }
    
    @Override
    public IROLAPLevel getROLAPLevel() {
        return (IROLAPLevel) this.getLevel();
    }
    
    @Override
    public int getROLAPOrdinal() {
        // Both int views truncate the long ordinal that getOrdinal computes.
        return (int)getOrdinal();
    }

    @Override
    public int getIndex() {
        return (int)getOrdinal();
    }
    
    @Override
    public long getMemberId() {
        return getOrdinal();
    }
    
    public long getOrdinal(){
        long memberOrdinal;
        // Computed once and kept in the field. Non-recursive hierarchies use the cache key's
        // metadata child id. Recursive ones read MEMBER_ORDINAL, which must be a cached Integer.
        if (ordinal == -1) {
            // non-recursive hierarchies use the metadata child id as ordinal,
            // recursive hierarchies use the member ordinal stored in metadata storage
            if (!((ROLAPHierarchy) this.getHierarchy()).isRecursive()) {
                memberOrdinal = ((MetadataCacheKey)getCacheKey()).getMetadataChildId();
            } else {
                memberOrdinal = ((Integer) retrievePropValueFromCache("MEMBER_ORDINAL")).intValue();
            }
            ordinal = memberOrdinal;
        } else {
            memberOrdinal = ordinal;
        }
        return memberOrdinal;
    }

    /**
     * Returns the parent of this member
     */
    @Override
    public IROLAPMember getROLAPParent() {
        // Asks the shared member operations for the parent relation (code 4, calculated members
        // included); any failure is treated as no parent, and only the first entry returned is
        // used.
        ArrayList<IMember> relationList = new ArrayList<IMember>();
        IMember member = this;
        try {
            // 4 = parent relation
            ROLAPMemberOperations.getRelationsOf(member, 4, true, relationList);
        } catch (Exception ex) {
            relationList.clear();
        }
        if (relationList.isEmpty()) {
            return null;
        } else {
            return (IROLAPMember) relationList.get(0);
        }
    }

    @Override
    public int getROLAPParentCount() {
        // Each call recomputes the parent relation, so the count is 1 or 0.
        if (this.getROLAPParent() != null) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getROLAPType() {
        // 4 = calculated, 3 = measure, 2 = all, 1 = regular member
        if (this.isCalculatedMember()) {
            return 4;
        }
        if (this.isMeasure()) {
            return 3;
        }
        if (((ROLAPLevel) this.getLevel()).isAllLevel()) {
            return 2;
        }
        return 1;
    }

    @Override
    public Object getProperty(String propertyName) {

        // "memberCaption" is an alias for the MEMBER_CAPTION property.
        if ("memberCaption".equals(propertyName)) {
            propertyName = "MEMBER_CAPTION";
        }

        Object value = super.getProperty(propertyName);
        // Padding members never expose a MEMBER_KEY, matched without regard to case.
        if (value != null && isPaddingMember() && propertyName.compareToIgnoreCase(MEMBER_KEY) == 0) {
            value = null;
        } else if (null == value && propertyName.startsWith(OPEN_BRACE) && propertyName.endsWith(CLOSE_BRACE)) {
            try {
                propertyName = UniqueNameParser.parseLastIdentifier(propertyName);
            } catch (UniqueNameParserException ex) {
            }

            /*
             * Only look up the property if the attribute is not secured.
             */
            if (null != propertyName) {
                ROLAPCube cube = (ROLAPCube) getDimension().getCube();
                SecurityManagerInterface securityManager = cube.getSecurityManager(cube.getProvider());
                if (securityManager != null && securityManager.isAttributeSecured(propertyName, this.getHierarchy())) {
                    value = null;
                } else {
                    value = super.getProperty(propertyName);
                }
            }
        }

        // Localized values are resolved like getCaption (run locale, then default locale) but with
        // no fallback to the name, so the result can be null.
        if (value instanceof ILocalizedString) { //Handle the scenario where the attribute is an ILocalizedString Object
            ILocalizedString property = (ILocalizedString) value;
            Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
            String locale = LocaleConverter.localeToStr(runLocale);
            locale = LocaleUtility.getSupportedLocale(locale, property, getDefaultLocale());
            value = property.toString(locale);
            if (value == null) {
                value = property.toString(getDefaultLocale());
            }
        }
        return value;
    }

    @Override
    public void getRelationsOf(int treeOp, boolean includeCalcMembers, ArrayList<IMember> relationList) throws Exception {
        ROLAPMemberOperations.getRelationsOf(this, treeOp, includeCalcMembers, relationList);
    }

    /**
     * Return number of children based on metadata cache, not including calculated members
     * (and not including data members when those are hidden).
     */
    private int getUnrestrictedChildrenCount() {
        // Lazy: the first call fills the count, later calls reuse it; fetchChildren may already
        // have filled it.
        if (unrestrictedChildrenCount == -1) {
            initUnrestrictedChildrenCount();
        }
        return unrestrictedChildrenCount;
    }

    /**
     * Synchronized and rechecks the sentinel so the count is computed once. When data members are
     * hidden, any child with a non-null IS_DATA_MEMBER property is left out: five cached keys with
     * one data member give 4. With no cached keys the count is 0.
     */
    private synchronized void initUnrestrictedChildrenCount() {
        if (unrestrictedChildrenCount == -1) {
            ROLAPCacheEngine storage = this.getROLAPDimension().getMetadataStorage();
            int regularChildrenCount = 0;

            try {
                List<ICacheKey> cachedChildren = storage.getMemberChildrenFromCache(this.getCacheKey());
                if (cachedChildren != null) {
                    boolean dataMembersHidden = ((ROLAPHierarchy) this.getHierarchy()).isDataMemberHidden();
                    if (dataMembersHidden) {
                        for (ICacheKey cachedMemberKey : cachedChildren) {
                            if (storage.getMemberPropValueFromCache(cachedMemberKey, "IS_DATA_MEMBER") == null) {
                                regularChildrenCount++;
                            }
                        }
                    }
                    else {
                        regularChildrenCount = cachedChildren.size();
                    }
                }
            }
            catch (CacheException e) {
            	ROLAPCacheBase.throwCacheGetException(e,getDimension().getCube().getName(),getDimension().getName());
            }
            unrestrictedChildrenCount = regularChildrenCount;
        }
    }
    @Override
    public int getROLAPChildrenCount() {
        return getROLAPChildrenCount(true);
    }

    /**
     * With a security manager, the default estimate answers only 0 or 1 (for example 3 children
     * and no calculations give 1). Passing false counts real child relations (code 1), and any
     * failure counts as 0. Without security the count is exact: 3 cached children plus 2
     * calculations give 5.
     */
    public int getROLAPChildrenCount(boolean onlyEstimateCountWhenSecurityIsEnabled) {
        int childrenCount = 0;
        ROLAPCube cube = (ROLAPCube) getDimension().getCube();
        SecurityManagerInterface securityManager = cube.getSecurityManager(cube.getProvider());
        if (securityManager != null) {
            if (onlyEstimateCountWhenSecurityIsEnabled) {
                // only estimate count to save unnecessary queries to security plugin
                if (getUnrestrictedChildrenCount() + getROLAPCalculatedMembers(true).size() == 0) {
                    childrenCount = 0;
                } else {
                    childrenCount = 1;
                }
            } else {
                // count the actual children relations (1 = children relation)
                ArrayList<IMember> relationList = new ArrayList<IMember>();
                try {
                    getRelationsOf(1, true, relationList);
                } catch (Exception ex) {
                    relationList.clear();
                }
                childrenCount = relationList.size();
            }
        } else {
            childrenCount = getUnrestrictedChildrenCount() + getROLAPCalculatedMembers(true).size();
        }
        return childrenCount;
    }

    @Override
    public List<ROLAPCalculatedMember> getROLAPCalculatedMembers(boolean includeSessionScoped) {
        // Asks the cube for the calculations it holds for this member.
        return CollectionCast.uncheckedCast(((ROLAPCube) this.getLevel().getDimension().getCube()).getCalculations(this));
    }

    @Override
    public boolean isLeaf() {
        // Based only on cached regular children, so calculated members do not stop a member from
        // being a leaf.
        return getUnrestrictedChildrenCount() == 0;
    }

    @Override
    public Pair[] getSourceMembers() {
        // A regular member is its own single source, paired with weight 0.
        Pair[] result = new Pair[1];
        result[0] = new Pair(this, XQEIntegerPool.getInteger(0));
        return result;
    }

    @Override
    public MemberTypeEnum getType() {
        return MemberTypeEnum.REGULAR;
    }
    
    @Override
    public RollupTypeEnum getRollupType() {
        // default ROLAP member has RollupType as Rollup but this can be changed
        if((this.flags & COMPUTED_ROLLUP) == 1) {
            return RollupTypeEnum.COMPUTED;
        }
        return RollupTypeEnum.ROLLUP;
    }
    
    public void setRollupType(RollupTypeEnum theRollupType){
        // Only ROLLUP and COMPUTED change the bit; any other value leaves the flags as they are.
        if(theRollupType == RollupTypeEnum.ROLLUP){
            flags &= ~COMPUTED_ROLLUP;
        }
        if(theRollupType == RollupTypeEnum.COMPUTED){
            flags |= COMPUTED_ROLLUP;
        }
    }

    @Override
    public IDataType getDataType() {
        return MemberType.MEMBERTYPE;
    }

    @Override
    public boolean isPaddingMember() {
        // Presence of the property, with any non-null value, marks the member; the same holds for
        // SECURITY_PADDING_MEMBER below.
        return (retrievePropValueFromCache("PADDING_MEMBER") != null);
    }
    
    @Override
    public boolean isSecurityPaddingMember() {
        return (retrievePropValueFromCache("SECURITY_PADDING_MEMBER") != null);
    }
    
    @Override
    public void setSecurityPaddingMember(boolean paddingMember) {
        // Writes the marker straight into the loaded property map, never through metadata storage,
        // and expects that map to be loaded already.
        if (paddingMember) {
            cachedMemberProps.put("SECURITY_PADDING_MEMBER", "1");
        }
        else {
            cachedMemberProps.remove("SECURITY_PADDING_MEMBER");
        }
        
    }
    
    @Override
    public ILocalizedString getLocalizedCaption() {
        // A localized caption is returned as is; a plain string is wrapped for the cube's default
        // locale; otherwise getCaption's fallback (the name) is wrapped the same way.
        Object caption = retrievePropValueFromCache("CAPTION");
        if (caption != null && caption instanceof ILocalizedString) {
            return (ILocalizedString)caption;
        } else if (caption != null && caption instanceof String){
            return AbstractSingleLocaleString.getSingleLocaleString(getDefaultLocale(), (String)caption);
        }
        return AbstractSingleLocaleString.getSingleLocaleString(getDefaultLocale(), getCaption());
    }

    @Override
    public ILocalizedString getLocalizedName() {
        // Always an empty localized string, as is the localized description below.
        return LocalizedString.emptyString();
    }

    @Override
    public ILocalizedString getLocalizedDescription() {
        return LocalizedString.emptyString();
    }

    /**
     * Not supported for ROLAP members.
     * 
     * @param cubeName  The cube we're retrieving all the children for.
     * @return never returns normally.
     * @throws UnsupportedOperationException always
     */
    @Override
    public List<IMember> getAllChildren(String cubeName) throws MetadataException, ProviderException {
    	throw new UnsupportedOperationException("ROLAPmember.getAllChildren not supported");
    }

    @Override
    protected IOrderedMap<IMember> createOrderedMap() {
        // Children go into a SecurityPaddingOrderedMap so a security padding member can be
        // attached through setSecurityPaddingMember.
        return new SecurityPaddingOrderedMap<IMember>();
    }

    public void setSecurityPaddingMember(ROLAPSecurityPaddingMemberProxy securityPaddingMember) {
        // ensure unpopulated map we can just set it!
        if (childrenOrderedMap == null || childrenOrderedMap == ImmutableOrderedMap.EMPTY_ORDERED_MEMBER_MAP) {
            childrenOrderedMap = createOrderedMap();  
        }
        ((SecurityPaddingOrderedMap<IMember>)childrenOrderedMap).setSecurityPaddingMember(securityPaddingMember);
    }

	public void setCaption(MemberRecord rec) {
        // A plain string caption is copied into the record; anything else, including a missing
        // caption, is written as a LocalizedString built from getLocalizedCaption.
        Object caption = retrievePropValueFromCache("CAPTION");

        if (caption != null && caption instanceof String) {
            rec.setCaption((String) caption);
        }
        else {
            rec.setCaption(new LocalizedString(getLocalizedCaption()));
        }		
	}
 

}
