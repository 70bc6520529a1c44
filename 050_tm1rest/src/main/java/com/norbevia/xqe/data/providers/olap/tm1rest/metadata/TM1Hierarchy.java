/*
 * Holds one hierarchy's metadata. populate fills it from a REST JSON object, and package-level add
 * methods then register its levels, attributes, named sets and accessible roots. Levels are
 * indexed twice, by unique name and by a list position equal to the level number, so findLevel and
 * findRevLevel can search either way. The parent-child, balanced and ragged flags are computed
 * lazily and cached behind "known" flags. populate may settle the first two from Levels and
 * Structure; otherwise they are derived on first call from the registered levels or accessible
 * roots, so those must be in place before the first query. Named sets are registered both here and
 * with the parent dimension.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonArray;
import com.norbevia.xqe.data.providers.olap.tm1rest.json.IJsonObject;
import com.norbevia.xqe.data.providers.olap.tm1rest.utils.TM1Constants;
import com.norbevia.xqe.util.LocalizedString;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class TM1Hierarchy extends TM1RESTMetadata
{
    public TM1Hierarchy(TM1Dimension dimension)
    {
        super(dimension);
    }
    
    @Override
    public TM1RESTMetadataType getType()
    {
        return TM1RESTMetadataType.HIERARCHY;
    }
    
    @Override
    public String getUniqueName()
    {
        // Stays null and is retried on every call until the provider unique name is non-null;
        // after that the cached value is returned.
        if (null == mUniqueName)
            mUniqueName = getProviderUniqueName();
        return mUniqueName;
    }

    public TM1Dimension getDimension()
    {
        return  (TM1Dimension)getParent();
    }
    
    public static String joinUniqueNames(String uname1, String uname2)
    {
        // Capacity is the two lengths plus the dot; for example "[A]" and "[B]" give "[A].[B]".
        // Either argument being null throws a NullPointerException when its length is read.
        StringBuilder buf = new StringBuilder(uname1.length() + uname2.length() + 1);
        buf.append(uname1).append('.').append(uname2);
        return buf.toString();
    }

    public String getAllMemberUN()
    {
        return  mAllMemberUN;
    }
    
    public String getDefaultMemberUN()
    {
        return  mDefaultMemberUN;
    }
    
    public long getStructure()
    {
        return  mStructure;
    }
    
    public long getCardinality()
    {
        return mCardinality;
    }
    
    public void populate(IJsonObject hierObj, Locale defaultLocale, List<Locale> locales, Map<String, List<IJsonObject>> localizedAttributes)
    {
        mName = hierObj.getStringValue("Name");
        mProviderUniqueName = hierObj.getStringValue("UniqueName");
        // The JSON must carry Cardinality, because unboxing an absent Long throws a
        // NullPointerException.
        mCardinality = hierObj.getLongValue("Cardinality").longValue();
        mVisible = hierObj.getBooleanValue("Visible");
        mCaption = mName;
        mProviderCaption = mName;
        // In this branch, localizedAttributes must map this hierarchy's provider unique name to a
        // list with at least as many entries as locales, in the same order, since entry i is
        // applied to locale i.
        if (null != locales && null != localizedAttributes)
        {
            String localizedCaption = null;
            IJsonObject jsonAttributes = hierObj.getJsonObject("Attributes");
            if (jsonAttributes != null)
            {
                localizedCaption = jsonAttributes.getStringValue("Caption");
            }
        	// The Caption attribute is kept only when it differs from the name; for example, name
        	// "Region" with Caption "Région" stores "Région" for the default locale, while Caption
        	// "Region" adds nothing.
        	boolean addLocalizedCaption = localizedCaption != null && !mCaption.equals(localizedCaption);
            mLocalizedCaption = new LocalizedString(defaultLocale,  mCaption, addLocalizedCaption);
            if (addLocalizedCaption)
            {
            	mLocalizedCaption.put(defaultLocale, localizedCaption);
            }
            List<IJsonObject> attributes = localizedAttributes.get(mProviderUniqueName);
            for (int i = 0; i < locales.size(); i++)
            {
                setCaptionForLocale(locales.get(i), attributes.get(i));
            }
        }       
        else
        {
            // Without locale data, the base class reads any localized caption from the JSON
            // itself, and the plain name serves as the default-locale caption when none is found.
            setLocalizedCaption(hierObj, defaultLocale);
            if (null == mLocalizedCaption)
                mLocalizedCaption = new LocalizedString(defaultLocale, mCaption);
        }

        // If the count was not requested or returned, the level count is reported as 0.
        Long levelsNumber = hierObj.getLongValue("Levels@odata.count");
        if (levelsNumber != null)
        {
            mLevelsNumber = levelsNumber;
        }
        else
        {
            mLevelsNumber = 0;
        }
        IJsonArray jsonLevels = hierObj.getArray("Levels");
        // An expanded Levels array settles parent-child state here: it stays true only if every
        // level unique name matches the default level-name pattern, and the first mismatch makes
        // it false. An empty array leaves it true. Marking the state known stops isParentChild
        // from recomputing it from captions.
        if (jsonLevels != null)
        {
            mParentChild = true;

            for (int i = 0; i < jsonLevels.size(); i++)
            {
                IJsonObject jsonLevel = (IJsonObject)jsonLevels.get(i);
                String mun = jsonLevel.getStringValue("UniqueName");
                Matcher defaultLUNMatcher = TM1Constants.DEFAULT_LEVEL_NAME_PATTERN.matcher(mun);
                if (!defaultLUNMatcher.find())
                {
                    mParentChild = false;
                	break;
                }
            }
            mParentChildStateKnown = true;
        }

        mProviderCaption = mCaption;
        IJsonObject jsonDefMember = hierObj.getJsonObject("DefaultMember");
        if (jsonDefMember != null) {
            mDefaultMemberUN = jsonDefMember.getStringValue("UniqueName");
        }
        Long lStructure = hierObj.getLongValue("Structure");
        // Structure 0 or 1 counts as balanced, and any other value, such as 2, as unbalanced. When
        // Structure is absent, isBalanced later derives balance from the accessible roots.
        if (lStructure != null) {
            mStructure = lStructure.longValue();
            mBalanced = 0L == mStructure || 1L == mStructure;
            mBalancedStateKnown = true;
        }
        IJsonObject jsonAllMember = hierObj.getJsonObject("AllMember");
        if (jsonAllMember != null) {
            mAllMemberUN = jsonAllMember.getStringValue("UniqueName");
        }
        else {
            // An empty string, not null, marks a hierarchy without an all member.
            mAllMemberUN = "";
        }
    }
    
    void addNamedSet(TM1NamedSet namedSet)
    {
        // Named sets are keyed by provider unique name and by ETag. A later set with the same key
        // replaces the earlier entry in either map.
        mNamedSetsByNUN.put(namedSet.getProviderUniqueName(), namedSet);
        mNamedSetsByETag.put(namedSet.getETag(), namedSet);
        mNamedSetETags.add(namedSet.getETag());
        // Register in dimension holder
        getDimension().addNamedSet(namedSet);
    }

    void addNamedSetETag(String namedSetETag)
    {
        // Records an ETag without a named-set object, so getAllNamedSetETags can include ETags for
        // which getNamedSetByETag returns null.
        mNamedSetETags.add(namedSetETag);
    }

    Set<String> getAllNamedSetETags()
    {
        // Returns the live set, so callers see later additions and can modify it.
        return mNamedSetETags;
    }

    void addLevel(TM1Level level)
    {
        mLevelsByLUN.put(level.getUniqueName(), level);
        
        // Pads the list with nulls until the level number is a valid index. For example, with size
        // 1 and level number 3, levelsToAdd is 3, the size becomes 4 and slot 3 is set, while
        // slots 1 and 2 stay null until their levels arrive. A number already in range just
        // replaces that slot.
        long levelsToAdd = (level.getLevelNumber() - mLevelsByNumber.size() + 1);
        if (levelsToAdd > 0)
        {
            for (int i = 0; i < levelsToAdd; ++i)
                mLevelsByNumber.add(null);
        }
        
        mLevelsByNumber.set((int)level.getLevelNumber(), level);
    }
    
    public Collection<TM1Attribute> getAttributes()
    {
        return Collections.unmodifiableCollection(mAttributesByName.values());
    }
    
    void addAttribute(TM1Attribute attribute)
    {
        // Re-adding an attribute with the same name replaces the map entry but appends its alias
        // name to the list again.
        mAttributesByName.put(attribute.getName(),  attribute);
        if (attribute.isAlias())
        {
            mAliasNames.add(attribute.getName());
        }
    }
    
    public TM1Attribute findAttribute(String name)
    {
        return mAttributesByName.get(name);
    }
    
    public List<String> getAliasNames()
    {
        return mAliasNames;
    }

    public Collection<TM1Level> getLevels()
    {
        // Ordered by level number; it can contain null for numbers that no level filled.
        return Collections.unmodifiableCollection(mLevelsByNumber);
    }
    
    public TM1Level findLevel(String lun)
    {
        return mLevelsByLUN.get(lun);
    }
    
    public TM1Level findLevel(int levelNumber)
    {
        // Returns null for a number out of range or for an unfilled slot.
        if (levelNumber >= 0 && levelNumber < mLevelsByNumber.size())
            return mLevelsByNumber.get(levelNumber);
        return null;
    }
    
    public TM1Level findRevLevel(int levelNumber)
    {
        // Counts from the deepest level; with four levels, 0 maps to index 3 and 3 maps to index
        // 0.
        if (levelNumber >= 0 && levelNumber < mLevelsByNumber.size())
            return mLevelsByNumber.get(mLevelsByNumber.size() - levelNumber - 1);
        return null;
    }

    public Collection<TM1NamedSet> getNamedSets()
    {
        return Collections.unmodifiableCollection(mNamedSetsByNUN.values());
    }

    public TM1NamedSet getNamedSet(String nun)
    {
        return mNamedSetsByNUN.get(nun);
    }

    public TM1NamedSet getNamedSetByETag(String eTag)
    {
        return mNamedSetsByETag.get(eTag);
    }
    
    void setAccessibleRoots(List<TM1Member> roots) {
        // The list is stored as given. isBalanced and isRagged keep their cached answers if the
        // roots are replaced after they ran.
        mAccessibleRoots = roots;
    }
    
    public List<TM1Member> getAccessibleRoots() {
        return Collections.unmodifiableList(mAccessibleRoots);
    }

    /**
     * Only a hierarchy with the default levels of "level000" etc is TM1 Parent Child hierarchy
     * @return Returns true if the hierarchy is parent-child
     */
    public boolean isParentChild()
    {
        // Fallback when populate did not see expanded levels: each level's provider caption must
        // equal its zero-padded label; for example, level 2 must be captioned "level002". The
        // first mismatch makes the hierarchy non-parent-child.
        if (!mParentChildStateKnown)
        {
            mParentChild = true;
            for(TM1Level level : mLevelsByNumber)
            {
				String expectedLabel = String.format("level%03d", Long.valueOf(level.getLevelNumber()));
				if (!level.getProviderCaption().equals(expectedLabel)) {
					mParentChild = false;
					break;
				}
            }
            mParentChildStateKnown = true;
        }
        return mParentChild;
    }

    /**
     * A hierarchy whose roots are all from the same level is balanced
     * @return Returns true if the hierarchy is balanced
     */
    public boolean isBalanced()
    {
        if (!mBalancedStateKnown)
        {
            // With no accessible roots the hierarchy counts as balanced; otherwise every root must
            // share the first root's level number.
            mBalanced = true;
            Iterator<TM1Member> rootIter = mAccessibleRoots.iterator();
            if (rootIter.hasNext())
            {
                long levelNumber = rootIter.next().getLevelNumber();
                while (rootIter.hasNext())
                {
                    if (rootIter.next().getLevelNumber() != levelNumber)
                    {
                        mBalanced = false;
                        break;
                    }
                }
            }
            mBalancedStateKnown = true;
        }
        return mBalanced;
    }
    
    /**
     * A hierarchy is ragged if one of its roots is not at level 0
     * @return Returns true if the hierarchy is ragged
     */
    public boolean isRagged()
    {
        if (!mRaggedStateKnown)
        {
            // With no accessible roots the hierarchy is not ragged; one root at a level other than
            // 0 makes it ragged.
            mRagged = false;
            for (TM1Member m : mAccessibleRoots)
            {
                if (m.getLevelNumber() != 0)
                {
                    mRagged = true;
                    break;
                }
            }
            mRaggedStateKnown = true;
        }
        return mRagged;
    }
    
    public boolean isVisible()
    {
    	// A Visible value missing from the JSON leaves null, which is treated as visible.
    	if (mVisible == null)
    		return Boolean.TRUE;
    	else
    		return mVisible;
    }
    
    public long getLevelsNumber()
    {
        return mLevelsNumber;
    }

    public void putMemberWithChildren(TM1Member member)
    {
        // Only members with a positive child count are kept, keyed by unique name; a second member
        // with the same name replaces the first.
        if (member.getChildrenCardinality() > 0)
        {
            mMembersWithChildren.put(member.getUniqueName(), member);
        }
    }
    
    public TM1Member getMemberWithChildren(String mun)
    {
        return mMembersWithChildren.get(mun);
    }
    
    @Override
    public void dump(PrintWriter writer, int indent)
    {
        // Nested attributes and levels are printed two columns deeper than the hierarchy's own
        // fields.
        printHeader(writer, indent, "TM1Hierarchy");
        printField(writer, indent, "name", getName());
        printField(writer, indent, "uniqueName", getProviderUniqueName());
        printField(writer, indent, "caption", getCaption());
        printField(writer, indent, "structure", Long.toString(getStructure()));
        printField(writer, indent, "cardinality", Long.toString(getCardinality()));
        printField(writer, indent, "allMemberUN", getAllMemberUN());
        printField(writer, indent, "defaultMemberUN", getDefaultMemberUN());
        for (TM1Attribute attribute : getAttributes())
            attribute.dump(writer, indent + 2);
        for (TM1Level level : getLevels())
            level.dump(writer, indent + 2);
    }
    
    // Instance data
    
    private String                          mAllMemberUN;
    private String                          mDefaultMemberUN;

    // Levels
    // Each level is mapped twice via LUN or number
    // in order to speed up one or the other search.
    private final Map<String, TM1Level>     mLevelsByLUN = new HashMap<String, TM1Level>();
    /**
     * Index equals level number; slots may hold null while levels arrive out of order.
     */
    private final List<TM1Level>            mLevelsByNumber = new ArrayList<TM1Level>();

    // Named sets
    private final Set<String>               mNamedSetETags = new HashSet<String>();
    private final Map<String, TM1NamedSet>  mNamedSetsByETag = new HashMap<String, TM1NamedSet>();
    /**
     * Insertion order is kept so getNamedSets lists sets in the order they were added.
     */
    private final Map<String, TM1NamedSet>  mNamedSetsByNUN = new LinkedHashMap<String, TM1NamedSet>();

    // Attributes
    private final Map<String, TM1Attribute>  mAttributesByName = new LinkedHashMap<String, TM1Attribute>();
    
    // Accessible members
    private List<TM1Member>                 mAccessibleRoots = Collections.emptyList();
    
    private final List<String> mAliasNames = new ArrayList<String>();

    private Map<String, TM1Member>          mMembersWithChildren = new LinkedHashMap<String, TM1Member>();
    
    /**
     * Stays 0 when the JSON has no Structure value.
     */
    private long  mStructure = 0;
    private boolean mRagged = false;
    private boolean mRaggedStateKnown = false;
    /**
     * Replaced by populate with the JSON value, which may be null.
     */
    private Boolean mVisible = false;
    
    // Cached state
    private boolean mBalanced = false;
    private boolean mBalancedStateKnown = false;
    private boolean mParentChild = false;
    private boolean mParentChildStateKnown = false;
    private long mCardinality;
    private long mLevelsNumber;
}
