package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MFWMember
    extends
    MFWMetadata
    implements
    IMember
{
    final private static BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWMember.class);

    static final long serialVersionUID = 7647274105530911872L;

    protected String uniqueName = null;
    MFWMember parent = null;
    String v5MUN = null;
    ILevel level = null;
    String v5UniqueName = null;
    String name = null;

    // Kept in insertion order
    List<IMember> children = null;

    // Could be more than 1
    int numberOfParents = 0;

    int childrenCardinality = 0;
    MemberTypeEnum type = MemberTypeEnum.UNKNOWN;
    RollupTypeEnum rollupType = RollupTypeEnum.ROLLUP;
    boolean suppressed = false;

    ReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * Constructor
     * 
     * @param mfwConnection The metadata connection
     * @param mfwHandle The request handles of the member
     */
    public MFWMember(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
    {
        super(mfwConnection, mfwHandle);
    }

    public MFWMember(final String memberUniqueName, MFWLevel mfwLevel)
    {
        super(mfwLevel.getConnection(), null);
        this.level = mfwLevel;
        this.uniqueName = memberUniqueName;
        this.name = memberUniqueName;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (null == other)
        {
            return false;
        }

        // Special case to support a member comparing to a string
        if (other instanceof TextValue)
        {
            TextValue otherTextValue = (TextValue)other;

            String tmp = getCaption();

            if (null == tmp)
            {
                return otherTextValue.isNull();
            }

            return tmp.equals(otherTextValue.getString());
        }

        return super.equals(other);
    }

    @Override
    public int compareTo(Object other)
    {
        if (null == other)
        {
            // Null sorts after this member, and a null caption sorts before any non-null text
            // value.
            return -1;
        }

        if (other instanceof TextValue)
        {
            TextValue otherTextValue = (TextValue)other;

            String tmp = getCaption();

            if (null == tmp)
            {
                if (otherTextValue.isNull())
                {
                    return 0;
                }

                return -1;
            }

            // Ordinal String comparison, not locale-aware collation.
            return tmp.compareTo(otherTextValue.getString());
        }

        return super.compareTo(other);
    }

    /**
     * Determines whether this member is a calculated member.
     * 
     * @return Always false.
     */
    public boolean isCalculatedMember()
    {
        return false;
    }

    /**
     * Returns the data member of this member.
     * 
     * @return This member.
     */
    public IMember getDataMember()
    {
        return this;
    }

    /**
     * Returns the children of this member.
     * 
     * @return A copy of the list of children, empty if there are none.
     */
    public List<IMember> getChildren()
    {
        if(children==null)
        {
            children = new ArrayList<IMember>();
        }
        // The null check above runs outside the lock, so two first callers may each create a list;
        // the read lock only guards the copy, and callers get a snapshot that later addChild calls
        // do not change.
        lock.readLock().lock();
        try {
            return new ArrayList<IMember>(children);
        }       
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the parent of this member.
     * 
     * @return The parent member, or null if none has been set.
     */
    public IMember getParent()
    {
        return this.parent;
    }

    /**
     * Returns the unique name of the parent of this member.
     * 
     * @return The unique name of the parent, or null if this member has no parent.
     */
    public String getParentUniqueName()
    {
        String parentUniqueName = null;
        
        if (getParent() != null)
        {
            parentUniqueName = getParent().getUniqueName();
        }

        return parentUniqueName;
    }

    @Override
    public MetadataType getObjectType()
    {
        return MetadataType.MEMBER;
    }

    public synchronized ILevel getLevel()
    {
        if (level == null)
        {
            MFWMetadata obj = (MFWMetadata)connection.getParentObject(this);

            // Folders are only grouping nodes, so they are skipped until a level, hierarchy,
            // dimension or member is reached; whatever is resolved here is cached in level.
            while (obj instanceof MFWFolder)
            {
                obj = (MFWMetadata)connection.getParentObject(obj);
            }

            if (obj instanceof MFWLevel)
            {
                level = (MFWLevel)obj;
            }
            else if (obj instanceof MFWHierarchy)
            {
                MFWHierarchy hier = (MFWHierarchy)obj;
                // A member hanging directly off a hierarchy is treated as belonging to its top
                // level, index 0.
                level = hier.getLevel(0);
            }
            else if (obj instanceof MFWDimension)
            {
                MFWDimension dim = (MFWDimension)obj;
                IHierarchy hier = dim.getDefaultHierarchy();
                level = hier.getLevel(0);
            }
            else if (obj instanceof IMember) { //this member is a memroot of a member subtree
                // Counts the steps from this member up to the dimension, so a root three objects
                // below the dimension maps to level 3 of the default hierarchy; if no dimension is
                // found, obj ends as null and the cast below yields null.
                int levelCount = 0;
                while (obj != null && !(obj instanceof MFWDimension)) {
                    levelCount++;
                    obj = (MFWMetadata)connection.getParentObject(obj);
                }

                MFWDimension dim = (MFWDimension)obj;
                MFWHierarchy hier = (MFWHierarchy)dim.getDefaultHierarchy();
                level = hier.getLevel(levelCount);
            }
        }

        return level;
    }

    /**
     * Returns the index of the level of which this member is a part.
     * 
     * @return The level number.
     */
    public int getLevelNumber()
    {
        return getLevel().getIndex();
    }

    /**
     * Returns the level number of the parent of this member.
     * 
     * @return The level number, or -1 if this member has no parent.
     */
    public int getParentLevelNumber()
    {
        int levelNumber = -1;
        
        if (getParent() != null)
        {
            levelNumber = getParent().getLevel().getIndex();
        }

        return levelNumber;
    }

    /**
     * Adds the specified member to the children of this member.
     * 
     * @param m The member to be added to the children of this member.
     */
    void addChild(MFWMember m)
    {
        // Creates children if getChildren() has never run. The parent link and the list entry
        // change under one write lock so readers never see one without the other.
        lock.writeLock().lock();
        try {
            m.parent = this;
            if (this.children == null)
            {
                this.children = new ArrayList<IMember>();
            }
            this.children.add(m);            
        }       
        finally {
            lock.writeLock().unlock();
        }

    }

    /**
     * Returns a specified number of children, starting from a specified position.
     * 
     * @param startIndex Integer that defines the starting index of children. The index should be zero-based.
     * @param count Integer that defines the number of children to be returned.
     * @return List that has the specified range of children.
     */
    public List<IMember> getChildren(int startIndex, int count)
    {
        List<IMember> list;
        lock.readLock().lock();
        try {
            // The returned list is a view backed by children, not a copy, so it is read after the
            // lock is released and sees later additions; a range past the end throws
            // IndexOutOfBoundsException, and a null children list throws NullPointerException.
            list = children.subList(startIndex, startIndex + count);           
        }       
        finally {
            lock.readLock().unlock();
        }
        return list;

    }

    /**
     * Returns the number of children of this member.
     * 
     * @return The cardinality.
     */
    public int getChildrenCardinality()
    {
        return this.childrenCardinality;
    }

    /**
     * Determines whether this member is a measure member.
     * 
     * @return true if this member is a measure member, otherwise false.
     */
    public boolean isMeasure()
    {
        return getLevel().getHierarchy().getDimension().isMeasuresDimension();
    }

    /**
     * Returns the data type of this value.
     * 
     * @return MemberType.MEMBERTYPE
     */
    @Override
    public IDataType getDataType()
    {
        return MemberType.MEMBERTYPE;
    }

    /**
     * Members are not copied.
     * 
     * @return This member.
     */
    @Override
    public Object copy()
    {
        return this;
    }

    /**
     * Determines whether this member is the default member of its hierarchy.
     * 
     * @return Always false.
     */
    public boolean isContextMember()
    {
        return false;
    }

    /**
     * Not supported.
     * 
     * @param child A child member.
     * @return Always -1.
     */
    public int getChildIndex(IMember child)
    {
        return -1;
    }

    /**
     * Returns the child members of this member.
     * 
     * @return An array of child member objects.
     */
    public IMember[] getChildMembers()
    {
        List<IMember> childList = getChildren();
        IMember[] members = new IMember[childList.size()];

        childList.toArray(members);

        return members;
    }

    /**
     * Not supported.
     * 
     * @param memberName The member name to look for.
     * @return Always null.
     */
    public IMember getChildMember(String memberName)
    {
        return null;
    }

    /**
     * Returns the hierarchy of which this member is a part.
     * 
     * @return The hierarchy of this member.
     */
    public IHierarchy getHierarchy()
    {
        return getLevel().getHierarchy();
    }

    /**
     * Returns the dimension of which this member is a part.
     * 
     * @return The dimension of this member.
     */
    public IDimension getDimension()
    {
        return getHierarchy().getDimension();
    }

    /**
     * Not supported.
     * 
     * @param includeSelf Whether this member would be included.
     * @return Always null.
     */
    public IMember[] getSiblings(boolean includeSelf)
    {
        return null;
    }

    /**
     * Outputs information about the member to an XMLWriter.
     * 
     * @param xmlWriter Specifies the XMLWriter to which the XML fragment will be written.
     */
    @Override
    public void toXML(XMLWriter xmlWriter)
    {
        xmlWriter.beginElement("Member", -1);
        // Resolves the level through getLevel().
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

    /**
     * Not supported.
     * 
     * @throws UnsupportedOperationException always
     */
    public AggregateTypeEnum getRegularAggregate()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * 
     * @throws UnsupportedOperationException always
     */
    public AggregateTypeEnum getSemiAggregate()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * 
     * @throws UnsupportedOperationException always
     */
    public IAggregateRule[] getAggregateRules()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * 
     * @throws UnsupportedOperationException always
     */
    public Object getBusinessKey()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     * 
     * @throws UnsupportedOperationException always
     */
    public Value getBusinessKeyValue()
    {
        throw new UnsupportedOperationException();
    }

    public Value getCaptionValue()
    {
        // A null caption is passed straight into the new string value.
        Value value = DataValueFactory.createStringValue();
        value.set(getCaption());
        return value;
    }

    public String getV5MUN()
    {
        if (v5MUN == null)
        {
            // Resolves the level through getLevel(); the result is cached after the first call.
            v5MUN = UniqueNameGenerator.createMemberV5UniqueName(getLevel(), getUniqueName());
        }

        return v5MUN;
    }


    @Override
    public int sizeOf()
    {
        // Fixed size estimate
        return 16;
    }

    /**
     * Returns the string representation of this member, which is the result of the getCaption() method.
     * 
     * @return A string containing the caption for this member.
     */
    @Override
    public String toString()
    {
        // Returns null when no caption matches the content locale.
        return getCaption();
    }

    public int getNumberOfParents()
    {
        return numberOfParents;
    }

    public MemberTypeEnum getType()
    {
        return type;
    }

    public RollupTypeEnum getRollupType()
    {
        return rollupType;
    }

    public boolean isSuppressed()
    {
        return suppressed;
    }

    /**
     * Gets the BeanPropertySupport object for this class. This is used to support getting and setting bean properties
     * by name.
     * 
     * @return The BeanPropertySupport object for this class.
     */
    @Override
    public BeanPropertySupport getBeanPropertySupport()
    {
        return BEAN_PROPERTY_SUPPORT;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.IMember#getV5UniqueName()
     */
    @Override
    public String getV5UniqueName()
    {

        if ( this.v5UniqueName == null )
            v5UniqueName = UniqueNameGenerator.createMemberV5ModelPart( getLevel() );

        return v5UniqueName;
    }

    @Override
    public String getV5UniqueNameInExpressionLocale()
    {
        // The cast requires the level to be an MFWLevel; other ILevel implementations fail here.
        return UniqueNameGenerator.createMemberV5UniqueNameInExpressionLocale( (MFWLevel)this.level, this.getUniqueName() );
    }

    public int fastHash()
    {
        return this.hashCode();
    }

    public Object hashKey()
    {
        // Keyed on object type plus unique name, so two member objects with the same unique name
        // give equal keys.
        return new MetadataKey(new Object[] {getObjectType(), getUniqueName()});
    }

    public Object hashKey(final Collator collator)
    {
        // The collator is ignored; keys are always built from the exact unique name.
        return hashKey();
    }

    public void release()
    {

    }

    public boolean isRelational()
    {
        return false;
    }

    @Override
    public String getUniqueName()
    {
        if (uniqueName == null)
        {
            String memberUniqueName = null;
                        
            // The first handle whose name is rootMUN, rootMember or defaultMemberExternalName
            // wins. If none matches, uniqueName stays null and the search runs again on the next
            // call.
            for (MFWMultiRequestHandle handle : getHandles())
            {
                String handleName = handle.getName();
                if ("rootMUN".equals(handleName)
                    || "rootMember".equals(handleName)
                    || "defaultMemberExternalName".equals(handleName))
                {                        
                	memberUniqueName = UniqueNameGenerator.createMemberExternalName(getHierarchy(), 
                			queryValue(handle));
                	break;
                }
            }

            uniqueName = memberUniqueName;
        }
        return uniqueName;
    }

    @Override
    public String getName()
    {
        if (name == null)
        {
            for (MFWMultiRequestHandle handle : getHandles())
            {
                if ("rootCaption".equals(handle.getName()))
                {
                    // Only the caption whose locale string exactly equals the expression locale is
                    // used; with no match, name stays null and the handles are scanned again on
                    // each call.
                    String locale = getConnection().queryValue(handle,
                            MFWModelRes.getInstance().RID_locale,
                            new short [0]);
                    
                    if (getConnection().getExpressionLocaleString().equals(locale))
                    {
                        name = getConnection().queryValue(handle, MFWModelRes.getInstance().RID__Value, new short [0]);
                        break;
                    }
                }
            }
        }
        return name;
    }

    public LocalizedString getLocalizedCaption()
    {
        String defaultLocale = getConnection().getDefaultLocaleString();
        
        // The default-locale entry is seeded first, so a rootCaption handle carrying the same
        // locale replaces it with the handle's value.
        LocalizedString captions =  new LocalizedString(defaultLocale, queryName(defaultLocale));
        
        for (MFWMultiRequestHandle handle : getHandles())
        {
            if ("rootCaption".equals(handle.getName()))
            {
                String locale =         
                    getConnection().queryValue(handle,
                            MFWModelRes.getInstance().RID_locale,
                            new short [0]);
                
                String localizedName = getConnection().queryValue(handle, MFWModelRes.getInstance().RID__Value, new short [0]);
                captions.put(locale, localizedName);
            }
        }
        
        return captions;
    }

    @Override
	public String getCaption()
    {
        if (caption == null)
        {
            for (MFWMultiRequestHandle handle : getHandles())
            {
                if ("rootCaption".equals(handle.getName()))
                {
                    String locale = getConnection().queryValue(handle,
                            MFWModelRes.getInstance().RID_locale,
                            new short [0]);
                    
                    // Matches against the content locale, unlike getName(), which uses the
                    // expression locale, so name and caption can differ for the same member.
                    if (getConnection().getContentLocaleString().equals(locale))
                    {
                        caption = getConnection().queryValue(handle, MFWModelRes.getInstance().RID__Value, new short [0]);
                        break;
                    }
                }
            }
        }
        
        return caption;
    }
    
    
}
