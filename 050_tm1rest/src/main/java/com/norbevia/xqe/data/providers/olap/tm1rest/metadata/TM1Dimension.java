/*
 * Holds one dimension of a TM1 cube and indexes its hierarchies, named sets and attributes for
 * lookup. populate reads the name, unique name and all-leaves hierarchy name from the server's
 * JSON. It then marks the dimension as the measures or time dimension by matching its unique name
 * against the cube's, so the cube must already be populated. Hierarchies, named sets and
 * attributes are attached later through package-level add methods and kept in insertion order,
 * which dump follows.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.util.LocalizedString;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TM1Dimension extends TM1RESTMetadata {
    private long    mCardinality;
    private int     mOrdinal;
    private String  mDefaultHierarchyName;
    private int     mNumLevels;
    private boolean mMeasureDimension;
    private boolean mTimeDimension;
    private String  mAllLeavesHierarchyName = null;
    private Boolean hasMemberCaptionAttribute;
  
    /**
     * Keyed by provider unique name; a second hierarchy with the same key replaces the first.
     */
    private final Map<String, TM1Hierarchy> mHierarchiesByHUN = new LinkedHashMap<String, TM1Hierarchy>();
    private final Map<String, TM1NamedSet>  mNamedSetsByNUN = new LinkedHashMap<String, TM1NamedSet>();
    /**
     * Keys are upper-cased names, which makes findAttribute case-insensitive: MEMBER_KEY and
     * member_key find the same attribute.
     */
    private final Map<String, TM1Attribute> mAttributesByName = new LinkedHashMap<String, TM1Attribute>();
       
    public TM1Dimension(TM1Cube cube) {
        super(cube);
    }

    public TM1Cube getCube() {
        return (TM1Cube)getParent();
    }
    
    @Override
    public TM1RESTMetadataType getType() {
        return TM1RESTMetadataType.DIMENSION;
    }

    @Override
    public String getUniqueName() {
        // Copies the provider unique name on the first call after it is set; a call before
        // populate returns null and leaves the cache empty.
        if (null == mUniqueName) {
            mUniqueName = mProviderUniqueName;
        }
        return mUniqueName;
    }

    public long getCardinality() {
        return mCardinality;
    }

    public int getOrdinal() {
        return mOrdinal;
    }

    public String getDefaultHierarchyName() {
        return mDefaultHierarchyName;
    }

    public int getNumLevels() {
        return mNumLevels;
    }    

    public boolean isMeasureDimension() {
        return mMeasureDimension;
    }
    
    public boolean isTimeDimension() {
        return mTimeDimension;
    }
    
    public void populate(IJsonObject dimObj, Locale defaultLocale,
    		List<Locale> locales,
    		Map<String, List<IJsonObject>> localizedAttributes) {   	
        mName = dimObj.getStringValue("Name");
        mProviderUniqueName = dimObj.getStringValue("UniqueName");
        mCaption = mName;
        mProviderCaption = mName;
        mAllLeavesHierarchyName = dimObj.getStringValue("AllLeavesHierarchyName");
        setLocalizedCaption(dimObj, defaultLocale);
        if (null == mLocalizedCaption)
        {
        	mLocalizedCaption = new LocalizedString(defaultLocale, mCaption);
        }
        
        // Initialize whether this dimension is a measures or time dimension or not
        mMeasureDimension = mProviderUniqueName.equals(getCube().getMeasureDUN());
        mTimeDimension = mProviderUniqueName.equals(getCube().getTimeDUN());
    }

    public Collection<TM1Hierarchy> getHierarchies() {
        return Collections.unmodifiableCollection(mHierarchiesByHUN.values());
    }

    void addHierarchy(TM1Hierarchy hierarchy) {
        mHierarchiesByHUN.put(hierarchy.getProviderUniqueName(), hierarchy);
    }

    void addNamedSet(TM1NamedSet namedSet) {
        mNamedSetsByNUN.put(namedSet.getProviderUniqueName(), namedSet);
    }

    /**
     * The value stored is a hierarchy unique name, which getDefaultHierarchy matches against each
     * hierarchy's provider unique name.
     */
    void setDefaultHierarchy(String defHierarchyHUN) {
        mDefaultHierarchyName = defHierarchyHUN;
    }

    public TM1Hierarchy getDefaultHierarchy() {
        // Scans in insertion order and returns null when no default was set or no hierarchy
        // matches it.
        for (TM1Hierarchy hierarchy : getHierarchies()) {
            if (hierarchy.getProviderUniqueName().equals(mDefaultHierarchyName)) {
                return hierarchy;
            }
        }
        return null;
    }
    
    /**
     * Gathers the named sets of every hierarchy into a fresh list. The result can therefore differ
     * from the sets registered through addNamedSet, which getNamedSet and findNamedSet read.
     */
    public Collection<TM1NamedSet> getNamedSets() {
        List<TM1NamedSet> namedsetsFound = new ArrayList<TM1NamedSet>();
        
        for(TM1Hierarchy hierarchy : getHierarchies()){
           namedsetsFound.addAll(hierarchy.getNamedSets());
        }
        return Collections.unmodifiableCollection(namedsetsFound);
    }
    
    public TM1NamedSet getNamedSet(String nun) {
        return mNamedSetsByNUN.get(nun);
    }
	
    void addAttribute(TM1Attribute attribute) {
        mAttributesByName.put(attribute.getName().toUpperCase(), attribute);
    }

    public Collection<TM1Attribute> getAttributes() {
        return Collections.unmodifiableCollection(mAttributesByName.values());
    }

    public String getAllLeavesHierarchyName() {
        return mAllLeavesHierarchyName;
    }
    
    public TM1Hierarchy findHierarchy(String hun) {
        return mHierarchiesByHUN.get(hun);
    }
    
    public TM1NamedSet findNamedSet(String nun) {
        return mNamedSetsByNUN.get(nun);
    }

    public TM1Attribute findAttribute(String name) {
        // Upper-cases the query the same way addAttribute does, so the name must not be null.
        return mAttributesByName.get(name.toUpperCase());
    }

    
    @Override
    public void dump(PrintWriter writer, int indent) {
        printHeader(writer, indent, "TM1Dimension");
        printField(writer, indent, "name", getName());
        printField(writer, indent, "uniqueName", getProviderUniqueName());
        printField(writer, indent, "caption", getCaption());
        printField(writer, indent, "ordinal", Integer.toString(getOrdinal()));
        printField(writer, indent, "cardinality", Long.toString(getCardinality()));
        printField(writer, indent, "numLevels", Integer.toString(getNumLevels()));
        printField(writer, indent, "defaultHierarchyName", getDefaultHierarchyName());
        
        for (TM1Attribute attribute : getAttributes()) {
            attribute.dump(writer, indent + 2);
        }
        
        for (TM1Hierarchy hierarchy : getHierarchies()) {
            hierarchy.dump(writer, indent + 2);
        }
    }
}
