/*
 * One level of a hierarchy, filled by populate from a JSON level object, with its own attribute
 * map. When the owning hierarchy is parent-child, the name and caption become a generated label
 * "ParentChildHierarchyLevel_n" built from the level number, and the unique name has its default
 * level segment replaced with that label. Otherwise the provider's name, caption and unique name
 * are used. Every such call asks the hierarchy, which may compute and cache its parent-child state
 * at that moment. compareTo orders levels by number.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Constants;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

public final class TM1Level extends TM1RESTMetadata implements Comparable<TM1Level>
{
    public TM1Level(TM1Hierarchy hierarchy)
    {
        super(hierarchy);
    }
    
    @Override
    public TM1RESTMetadataType getType()
    {
        return TM1RESTMetadataType.LEVEL;
    }
    
    @Override
    public String getUniqueName()
    {
    	if (null == mUniqueName)
    	{
    		// Computed once and cached, so a later change in the hierarchy's parent-child answer
    		// does not alter it.
    		if (getHierarchy().isParentChild())
    		{ 
                Matcher defaultLUNMatcher = TM1Constants.DEFAULT_LEVEL_NAME_PATTERN.matcher(getProviderUniqueName());
    	        // A parent-child level whose provider unique name lacks the default level segment
    	        // is an internal error and throws.
    	        if (!defaultLUNMatcher.find())
    	        {
    	            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unexpected provider LUN format: " + getProviderUniqueName());
    	        }
    	        // The first matched segment is replaced by the bracketed generated name; for level
    	        // 3 that is "[ParentChildHierarchyLevel_3]".
    	        final String providerLUN = defaultLUNMatcher.replaceFirst('[' + getName() + ']');
        		mUniqueName = providerLUN;
    		}
    		else
    		{
    			mUniqueName = getProviderUniqueName();
    		}
    	}
    	return mUniqueName;
    }
    
    @Override
    public String getName()
    {
    	if (getHierarchy().isParentChild())
    	{
    		// For example, level 2 of a parent-child hierarchy is named
    		// "ParentChildHierarchyLevel_2", whatever the provider called it.
    		return String.format("ParentChildHierarchyLevel_%d", Long.valueOf(getLevelNumber()));
    	}
   		return super.getName();
    }
    
    @Override
    public String getCaption()
    {
    	if (getHierarchy().isParentChild())
    	{
    		return String.format("ParentChildHierarchyLevel_%d", Long.valueOf(getLevelNumber()));
    	}
    	return getProviderCaption();
    }

	public TM1Hierarchy getHierarchy()
    {
        return (TM1Hierarchy)getParent();
    }
    
    public long getLevelNumber()
    {
        return mLevelNumber;
    }
    
    public long getCardinality()
    {
        return mCardinality;
    }
    
    public long getLevelType()
    {
        return mType;
    }
    
    public void populate(IJsonObject levelObj)
    {
        mName = levelObj.getStringValue("Name");
        mCaption = mName;
        mProviderCaption = mCaption;
        mProviderUniqueName = levelObj.getStringValue("UniqueName");
        // Number, Cardinality and Type must all be present, because each absent Long throws a
        // NullPointerException when unboxed.
        mLevelNumber = levelObj.getLongValue("Number");
        mCardinality = levelObj.getLongValue("Cardinality");
        mType = levelObj.getLongValue("Type");
    }
    
    public Collection<TM1Attribute> getAttributes()
    {
        return Collections.unmodifiableCollection(mAttributesByName.values());
    }
    
    void addAttribute(TM1Attribute attribute)
    {
        mAttributesByName.put(attribute.getName(),  attribute);
    }
    
    public TM1Attribute findAttribute(String name)
    {
        return mAttributesByName.get(name);
    }

    @Override
    public void dump(PrintWriter writer, int indent)
    {
        printHeader(writer, indent, "TM1Level");
        printField(writer, indent, "name", getName());
        printField(writer, indent, "caption", getCaption());
        printField(writer, indent, "uniqueName", getProviderUniqueName());
        printField(writer, indent, "levelNumber", Long.toString(getLevelNumber()));
        printField(writer, indent, "cardinality", Long.toString(getCardinality()));
        printField(writer, indent, "levelType", Long.toString(getLevelType()));
        for (TM1Attribute attribute : getAttributes())
            attribute.dump(writer, indent + 2);
    }
    
    // Comparable implementation
    @Override
    public int compareTo(TM1Level level)
    {
        // Negative, zero or positive as this level's number is below, equal to or above the
        // other's; for example, 1 against 3 gives -2.
        return (int)(mLevelNumber - level.mLevelNumber);
    }
    
    // Instance data
    
    private long mLevelNumber;
    private long mCardinality;
    private long mType;

    private final Map<String, TM1Attribute>  mAttributesByName = new LinkedHashMap<String, TM1Attribute>();
}
