package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheBase;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.transformation.rolap.ROLAPUtilities;
import com.norbevia.xqe.util.AbstractSingleLocaleString;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.LightweightOrderedMap;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A dummy all level object for a ROLAP all member.
 * 
 *
 */
public class ROLAPAllLevel extends ROLAPLevel {	
	/** 
	 * the all member of this all level object
	 */
	private IMember allMember;
	
	/**
	 * The meta hierarchy holding the localized all level names.
     */
    private ROLAPMetaHierarchy metaHierarchy=null;
    
    /**
     * Return the meta hierarchy for this level
     * @return meta hierarchy for this level
     */
    private ROLAPMetaHierarchy getMetaHierarchy(){
    	return metaHierarchy;
    }
		
    /**
     * create an all level for a dependent all member given the all member
     * @param name the name of the all level
     * @param hierarchy the hierarchy of the all level
     */    
    public ROLAPAllLevel(String cubeName, String name, 
                        ROLAPHierarchy hierarchy, String allMemberName,
                        ILocalizedString allMemberCaptions,
                        boolean hasBottomLevel) 
    {
        // Builds a level with exactly one synthetic member, the all member, which is created here
        // and put in the dimension cache rather than loaded.
        super(name, hierarchy, hasBottomLevel);
        {
	        this.metaHierarchy = hierarchy.getMetaHierarchy();
	        LightweightOrderedMap<IMember> memberMap = new LightweightOrderedMap<IMember>();
	        ArrayList<IMember> memberList = new ArrayList<IMember>(1);
	        ROLAPDimension d = (ROLAPDimension) getROLAPDimension();
	        ROLAPCacheEngine storage = d.getMetadataStorage();
            // There isn't a persistent member for this so just create 
            // and cache one.
            try {
                MetadataCacheKey cachedMemberKey;
                // Shareable dimensions use index 0 so the key is the same in every session;
                // otherwise the dimension index keeps keys apart per session.
                if(d.isShareable()) {
                    // We want this key to be constant across sessions, so 
                    // pass in 0 as the index.
                    cachedMemberKey = new MetadataCacheKey(0, d.getmaxMemberId());
                } else {
                    // The member id is the dimension's maximum member id, which keeps it from
                    // overlapping ids that getmaxMemberId returns for members already loaded.
                    cachedMemberKey = new MetadataCacheKey(d.getIndex(),
                                                           d.getmaxMemberId());
                }
                // Use a HashMap for properties to allow for nulls.
                HashMap<String,Object> props = new HashMap<String,Object>();
                props.put("NAME", allMemberName);
                props.put("MEMBER_UNIQUE_NAME", null);
                // If this is a recursive hierarchy use the MEMBER_ORDINAL
                // for sorting.
                if (((ROLAPHierarchy) getHierarchy()).isRecursive()) {
                    // Recursive hierarchies sort by MEMBER_ORDINAL, so the key must be present
                    // even though its value is null.
                    props.put("MEMBER_ORDINAL", null);
                }
                ICacheableObject cachedMemberContent = 
                    ROLAPCacheEngine.createCacheableObject(cachedMemberKey, props);
                // The member content is cached before the level is linked to the key, and the
                // proxy below reads through that key.
                storage.cacheMember(cachedMemberContent);
                storage.addMemberToCachedLevel(this, cachedMemberKey);
                this.allMember = new ROLAPMemberProxy(cachedMemberKey, allMemberName,
                                                      allMemberCaptions, this, null); 
                memberList.add(this.allMember);
                // Adds the member to the map through retainAll, so the map ends up holding only
                // the all member.
                memberMap.retainAll(memberList);
            } catch (CacheException e) {
                // A cache failure is rethrown with the cube and dimension names; if the helper
                // returns instead, the level gets an empty member map.
                ROLAPCacheBase.throwCachePutException(e, cubeName, d.getName());
            }
	        setMembers(memberMap);
	        // Marks the level as fully loaded so members are never fetched for it.
	        setGotAllMembers();
        }
    }
		
    /**
	 * @return the allMember
	 */
	public IMember getAllMember() {
		return allMember;
	}

	@Override
    public int getCardinality()    
    {
        // Always 1, matching the single all member.
        return 1;
    }
    
    @Override
    public List<IMember> getMembers() throws MetadataException{
    	// A new list is returned on each call, so callers may change it freely.
    	ArrayList<IMember> output = new ArrayList<IMember>();
    	output.add(this.allMember);
        return output;
    }
    
    /**
     * Returns true,
     * because this is the all level in a ROLAP dimension.
     * @return true, because this is the all level in a ROLAP dimension
     */
    public boolean isAllLevel() {
        return true;
    }

	
	/**
	 * Given an exact all level object, return its localized captions
	 * 
	 * @return the localized captions or of this all level object
	 */
	public ILocalizedString getLocalizedCaption() {
		return getLocalizedName();
		
	}

	/**
	 * Given an exact all level object, return its localized names
	 * 
	 * @return the localized names or of this all level object
	 */
	public ILocalizedString getLocalizedName() {
		
		//first check if we have the names for this all level
        ILocalizedString names = null; 
        // The meta hierarchy may be null; in that case the level name is used, in the cube default
        // locale.
        if (getMetaHierarchy() != null)
        {
        	names = getMetaHierarchy().getAllLevelNames();
        }
        //if not names, create them with the default locale of the cube
        if (names==null)
        {
        	names = AbstractSingleLocaleString.getSingleLocaleString(getROLAPDimension().getROLAPCube().getDefaultLocale(), getName());
        }		
		return names;
	}

	/**
	 * Given an exact all-level, return the localized description.
	 * 
	 * @return the localized description of the all-level
	 */
	public ILocalizedString getLocalizedDescription() {
		// TODO M2M Need a proper way to get localized description
		return getLocalizedName();
	}

    @Override
    public String getCaption()    
    {
    	
    	// Lookup order: run locale, then the meta hierarchy default locale, then the base caption.
    	String runLocaleCaption=null;
        //first retrieve the run locale
        if (getMetaHierarchy() != null)
        {
        	//retrieve run locale
            Locale runLocale = ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment().getRunLocale();
        	String locale = LocaleConverter.localeToStr(runLocale);
        	//TODO: should this be getAllLevelNames()?
        	runLocaleCaption = getMetaHierarchy().getAllLevelName(locale);
            //if we don't find the caption for run locale, use the default one
        	if (runLocaleCaption == null)
            {
        		runLocaleCaption = getMetaHierarchy().getAllLevelName(getMetaHierarchy().getDefaultLocale()); 
            }
        }
        //if there is no meta caption for the run locale and default locale, return the name as default    
        if (runLocaleCaption == null)
        {
        	runLocaleCaption = super.getCaption();
        }
    	return runLocaleCaption;
    	
    }
    
    /**
     * Given an exact all level object, return its name
     * 
     * @return name of this all level
     */
    @Override
    public String getName(String locale)
    {
    	String localizedName = null;
    	if (getMetaHierarchy() != null)
        {
    		// Unlike getCaption, this does not fall back to the default locale; it goes straight
    		// to the plain name.
    		localizedName = getMetaHierarchy().getAllLevelName(locale);
        }
    	if (localizedName == null)
		{
    		localizedName = getName();
		}     	
    	return localizedName;
    }
    
    /**
     * Given an exact all-level, return its v5UniqueName.
     * 
     * @return the v5UniqueName of the all-level
     */
    @Override
    public String getV5UniqueName()
    {
    	return getV5UniqueName(null);
    }
	
    /**
     * Given an exact all-level, generate its ROLAP V5 unique name
     * and return it on demand.
     * 
     * @return V5 unique name of the all-level
     */
	@Override
    public String getV5UniqueName(String cubeName)
    {
    	// The expression locale decides which localized name goes into the unique name, so the
    	// result can differ between requests.
    	return (UniqueNameGenerator.createROLAPV5UniqueName(cubeName, 
    			ROLAPUtilities.getExpressionLocale(this), this));
    }
}
