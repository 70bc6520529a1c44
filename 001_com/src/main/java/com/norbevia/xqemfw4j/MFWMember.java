/*
 * Models one member of a metadata model and lazily fills its unique name, name, caption, level and
 * hierarchy from the connection, caching each in a field after the first lookup. Names and
 * captions come from the request handles the member was built with. Level and hierarchy come from
 * walking the member's parent objects on the connection. Comparisons against TextValue go by
 * caption, and other objects are left to the superclass. Many interface methods return fixed
 * defaults or throw UnsupportedOperationException.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueSizeInfo;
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
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.List;

class MFWMember extends MFWMetadata implements IMember
{
	/**
	 * One instance is shared by every MFWMember and returned by getBeanPropertySupport.
	 */
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWMember.class);

	static final long serialVersionUID = 7647274105530911872L;
	/**
	 * Stays null until getUniqueName resolves it from the handles, unless the level-based
	 * constructor presets it.
	 */
	protected String uniqueName = null;
	MFWMember parent = null;
	/**
	 * Caches getV5MUN; it is built by the same generator call and arguments as v5UniqueName.
	 */
	String v5MUN = null;

	// We cache these two so we do not have to actually go query the
	// server every time someone asks for it.
	ILevel level = null;
	IHierarchy hierarchy = null;
	String v5UniqueName = null;
	String name = null;
	/**
	 * These defaults are what the getters return; nothing in this class assigns them afterwards.
	 */
	int numberOfParents = 0;
	int childrenCardinality = 0;
	MemberTypeEnum type = MemberTypeEnum.UNKNOWN;
	RollupTypeEnum rollupType = RollupTypeEnum.ROLLUP;
	boolean suppressed = false;
	private String id;

	MFWMember(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
	{
		super(mfwConnection, mfwHandle);
	}

	MFWMember(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle, ILevel memLevel)
	{
		super(mfwConnection, mfwHandle);
		level = memLevel;
	}

	/**
	 * With an empty handle array, the unique name and name are the given string and are never
	 * looked up. getCaption's loop finds no handle, so the caption stays null and toString returns
	 * null.
	 */
	MFWMember(String memberUniqueName, MFWLevel mfwLevel)
	{
		super(mfwLevel.getConnection(), new MFWMultiRequestHandle[0]);
		level = mfwLevel;
		hierarchy = level.getHierarchy();
		uniqueName = memberUniqueName;
		name = memberUniqueName;
	}

	public int hashCode()
	{
		return super.hashCode();
	}

	/**
	 * Null gives false. For a TextValue, the caption is compared with its string, and a null
	 * caption matches only a null TextValue; for example, caption "East" equals a TextValue
	 * holding "East". Anything else is left to the superclass.
	 */
	public boolean equals(Object other)
	{
		if (null == other)
		{
			return false;
		}
		else if (other instanceof TextValue)
		{
			TextValue otherTextValue = (TextValue) other;
			String tmp = getCaption();
			if (null == tmp)
			{
				return otherTextValue.isNull();
			}
			else
			{
				return tmp.equals(otherTextValue.getString());
			}
		}
		else
		{
			return super.equals(other);
		}
	}

	/**
	 * A member sorts before null. Against a TextValue, a null caption ties with a null value and
	 * otherwise sorts first. Non-null captions use String.compareTo, which orders by character
	 * code, not by collator.
	 */
	public int compareTo(Object other)
	{
		if (null == other)
		{
			return -1;
		}

		if (other instanceof TextValue)
		{
			TextValue otherTextValue = (TextValue) other;
			String tmp = getCaption();
			if (null == tmp)
			{
				if (otherTextValue.isNull())
				{
					return 0;
				}
				else
				{
					return -1;
				}
			}
			else
			{
				return tmp.compareTo(otherTextValue.getString());
			}
		}

		return super.compareTo(other);
	}

	public boolean isCalculatedMember()
	{
		return false;
	}

	public boolean isExtendedCalculatedMember()
	{
		return false;
	}

	public boolean isExtendedCalculatedMemberTypeChildRef()
	{
		return false;
	}

	public boolean isExtendedCalculatedMemberWithFormula()
	{
		return false;
	}

	public boolean isProviderDefaultMember()
	{
		return false;
	}

	/**
	 * A plain member is its own data member.
	 */
	public IMember getDataMember()
	{
		return this;
	}

	public List<IMember> getChildren()
	{
		throwNotImplemented();
		return null;
	}

	public IMember getParent()
	{
		return parent;
	}

	/**
	 * Null when there is no parent; the parent field is only read in this class.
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


	public MetadataType getObjectType()
	{
		return MetadataType.MEMBER;
	}

	/**
	 * The level passed to a constructor wins; otherwise queryLevel runs on the first call and its
	 * result is kept.
	 */
	public ILevel getLevel()
	{
		if (level == null)
		{
			level = queryLevel();
		}
		return level;
	}

	/**
	 * Climbs parents past any folders and decides by the first non-folder ancestor. Under a
	 * hierarchy or dimension (via its default hierarchy), the member record found by unique name
	 * supplies the level number, with level 0 when no record exists. Under another member, each
	 * step up to the dimension adds one. For example, if the parent member sits directly under the
	 * dimension, one step is taken and level 1 is used.
	 */
	private ILevel queryLevel()
	{
		ILevel modelLevel = null;
		MFWMetadata obj = (MFWMetadata)getConnection().getParentObject(this);
		while (obj instanceof MFWFolder)
		{
			obj = (MFWMetadata)getConnection().getParentObject(obj);
		}
		if (obj instanceof MFWLevel)
		{
			modelLevel = (MFWLevel)obj;
		}
		else if (obj instanceof MFWHierarchy)
		{
			MFWHierarchy hier = (MFWHierarchy)obj;
			MemberRecord memberRecord = hier.queryMemberRecord(this.getUniqueName());
			if (memberRecord == null)
				modelLevel = hier.getLevel(0);
			else
				modelLevel = hier.getLevel(memberRecord.getLevelNumber());
		}
		else if (obj instanceof MFWDimension)
		{
			MFWDimension dim = (MFWDimension)obj;
			MFWHierarchy hier = (MFWHierarchy)dim.getDefaultHierarchy();
			MemberRecord memberRecord = hier.queryMemberRecord(this.getUniqueName());
			if (memberRecord == null)
				modelLevel = hier.getLevel(0);
			else
				modelLevel = hier.getLevel(memberRecord.getLevelNumber());
		}
		else if (obj instanceof IMember)
		{
			int levelCount = 0;
			// Steps up through ancestors until a dimension is reached; the step count becomes the
			// level index.
			while (obj != null && (!(obj instanceof MFWDimension)))
			{
				obj = (MFWMetadata)getConnection().getParentObject(obj);	
				levelCount++;
			}
			MFWDimension dim = (MFWDimension)obj;
			MFWHierarchy hier = (MFWHierarchy)dim.getDefaultHierarchy();
			modelLevel = hier.getLevel(levelCount);
		}

		return modelLevel;
	}

    /**
     * Follows the same ancestor walk as queryLevel, but only returns the hierarchy: the level's
     * hierarchy, the hierarchy itself, or the dimension's default hierarchy.
     */
    private IHierarchy queryHierarchy()
    {
    	IHierarchy modelHierarchy = null;
    	MFWMetadata obj = (MFWMetadata)getConnection().getParentObject(this);
    	while (obj instanceof MFWFolder)
    	{
    		obj = (MFWMetadata)getConnection().getParentObject(obj);
    	}
    	if (obj instanceof MFWLevel)
    	{
    		modelHierarchy = ((MFWLevel)obj).getHierarchy();
    	}
    	else if (obj instanceof MFWHierarchy)
    	{
    		modelHierarchy = (MFWHierarchy)obj;
    	}
    	else if (obj instanceof MFWDimension)
    	{
    		MFWDimension dim = (MFWDimension)obj;
    		modelHierarchy = dim.getDefaultHierarchy();
    	}
    	else if (obj instanceof IMember)
    	{
    		while (obj != null && (!(obj instanceof MFWDimension)))
    			obj = (MFWMetadata)getConnection().getParentObject(obj);
    		MFWDimension dim = (MFWDimension)obj;
    		modelHierarchy = dim.getDefaultHierarchy();    		
    	}
    	
    	return modelHierarchy;

    }

	public int getLevelNumber()
	{
		return getLevel().getIndex();
	}

	/**
	 * -1 signals that there is no parent.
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

	void addChild(MFWMember member)
	{
		throwNotImplemented();
	}

	public List<IMember> getChildren(int startIndex, int count)
	{
		return getChildren().subList(startIndex, startIndex + count);
	}

	public int getChildrenCardinality()
	{
		return childrenCardinality;
	}

	/**
	 * Goes through getLevel, so it can trigger the parent walk in queryLevel.
	 */
	public boolean isMeasure()
	{
		return getLevel().getHierarchy().getDimension().isMeasuresDimension();
	}

	public IDataType getDataType()
	{
		return MemberType.MEMBERTYPE;
	}

	/**
	 * Callers of copy share this same instance and its cached fields.
	 */
	public Object copy()
	{
		// Currently nothing to copy, so just return self.
		return this;
	}

	public boolean isContextMember()
	{
		return false;
	}

	public int getChildIndex(IMember child)
	{
		return -1;
	}

	public IMember[] getChildMembers()
	{
		List<IMember> childList = getChildren();
		IMember[] members = new IMember[childList.size()];
		childList.toArray(members);
		return members;
	}

	public IMember getChildMember(String memberName)
	{
		return null;
	}

	public IHierarchy getHierarchy()
	{
		if (hierarchy == null)
		{
			hierarchy = queryHierarchy();
		}
		return hierarchy;
	}

	/**
	 * Null when no hierarchy can be resolved.
	 */
	public IDimension getDimension()
	{
		IHierarchy theHierarchy = getHierarchy();
		if (theHierarchy != null)
		{
			return theHierarchy.getDimension();
		}
		return null;
	}

	public IMember[] getSiblings(boolean includeSelf)
	{
		return null;
	}

	/**
	 * Resolves the level through getLevel, so a member whose level was not yet queried is written
	 * too.
	 */
	public void toXML(XMLWriter xmlWriter)
	{
		// Writes a Member element with a Hierarchy attribute and UName, Caption, LName and LNum
		// children, where LNum is the level index as text.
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

	public AggregateTypeEnum getRegularAggregate()
	{
		throw new UnsupportedOperationException();
	}

	public AggregateTypeEnum getSemiAggregate()
	{
		throw new UnsupportedOperationException();
	}

	public IAggregateRule[] getAggregateRules()
	{
		throw new UnsupportedOperationException();
	}

	@Deprecated
	public Object getBusinessKey()
	{
		throw new UnsupportedOperationException();
	}

	public Value getBusinessKeyValue()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds a new string value on every call, so callers may change it without touching the
	 * member.
	 */
	public Value getCaptionValue()
	{
		Value value = DataValueFactory.createStringValue();

		value.set(getCaption());
		return value;
	}

	public String getV5MUN()
	{
		if (v5MUN == null)
		{
			// Needs both the level and the unique name, so it may trigger both lookups.
			v5MUN = UniqueNameGenerator.createMemberV5UniqueName(getLevel(), getUniqueName());
		}
		return v5MUN;
	}

	/**
	 * Reports the default value size, whatever the member holds.
	 */
	public int sizeOf()
	{
		return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.DEFAULT);
	}

	public String toString()
	{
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

	public BeanPropertySupport getBeanPropertySupport()
	{
		return BEAN_PROPERTY_SUPPORT;
	}
	
    public String getV5UniqueName() 
    {
    	if (v5UniqueName == null)
    	{
    		v5UniqueName = UniqueNameGenerator.createMemberV5UniqueName(getLevel(), getUniqueName());
    	}
    	return v5UniqueName;
	}
	
	public int fastHash()
	{
		return hashCode();
	}
	
	public Object hashKey()
	{
		// The key is the object type and unique name only, so two members with the same unique
		// name give equal keys.
		return new MetadataKey(new Object[] { getObjectType(), getUniqueName() });
	}

	public Object hashKey(Collator collator)
	{
		// The collator is ignored; unique names are keyed exactly.
		return hashKey();
	}
	
	public void release()
	{
	}
	
	public boolean isRelational()
	{
		return false;
	}	
	
	/**
	 * Takes the first handle named rootMUN, rootMember or defaultMemberExternalName and turns its
	 * value into an external name through the hierarchy. If no handle matches, null is stored, so
	 * the search runs again on every call.
	 */
	public String getUniqueName()
	{
		if (uniqueName == null)
		{
			String memberUniqueName = null;
			for (MFWMultiRequestHandle handle : getHandles())
			{
			 	String handleName = handle.getName();
				// Only the first matching handle counts, because of the break.
				if ("rootMUN".equals(handleName) || "rootMember".equals(handleName) || "defaultMemberExternalName".equals(handleName))
				{
					memberUniqueName = UniqueNameGenerator.createMemberExternalName(getHierarchy(), queryValue(handle));
					break;
				}
			}
			uniqueName = memberUniqueName;
		}

		return uniqueName;
	}
	
	/**
	 * Uses the caption from the first rootCaption handle whose locale matches the connection's
	 * expression locale. If none matches, null is cached and the lookup repeats on the next call.
	 */
	public String getName()
	{
		if (name == null)
		{
			String memberName = null;
			for (MFWMultiRequestHandle handle : getHandles())
			{
				if ("rootCaption".equals(handle.getName()) )
				{
					String locale = getConnection().queryValue(handle, MFWModelRes.getInstance().RID_locale, new short[0]);
					if (getConnection().getExpressionLocaleString().equals(locale))
					{
						memberName = getConnection().queryValue(handle, MFWModelRes.getInstance().RID__Value, new short[0]);
						break;
					}
				}
			}
			name = memberName;
		}

		return name;
	}

	/**
	 * Not cached: every call queries the server again. It starts with queryName for the default
	 * locale, then adds an entry per rootCaption handle under that handle's locale.
	 */
	public LocalizedString getLocalizedCaption()
	{
		String defaultLocale = getConnection().getDefaultLocaleString();
		LocalizedString captions = new LocalizedString(defaultLocale, queryName(defaultLocale));

		for (MFWMultiRequestHandle handle : getHandles())
		{
			if ("rootCaption".equals(handle.getName()))
			{
				String locale = getConnection().queryValue(handle, MFWModelRes.getInstance().RID_locale, new short[0]);
				String localizedName = getConnection().queryValue(handle, MFWModelRes.getInstance().RID__Value, new short[0]);
				captions.put(locale, localizedName);
			}
		}
		return captions;
	}

	/**
	 * Works like getName but matches the content locale rather than the expression locale, and
	 * stores the result in the inherited caption field. Equality, ordering and toString all depend
	 * on it.
	 */
	public String getCaption()
	{
		if (caption == null)
		{
			String memberCaption = null;
			for (MFWMultiRequestHandle handle : getHandles())
			{
				if ("rootCaption".equals(handle.getName()) )
				{
					String locale = getConnection().queryValue(handle, MFWModelRes.getInstance().RID_locale, new short[0]);
					if (getConnection().getContentLocaleString().equals(locale))
					{
						memberCaption = getConnection().queryValue(handle, MFWModelRes.getInstance().RID__Value, new short[0]);
						break;
					}
				}
			}
			caption = memberCaption;
		}

		return caption;
	}
	
	public boolean	isDataBaseCalculation()
	{
		return false;
	}

	/**
	 * The ID is built once by buildID and then reused.
	 */
	public String getID()
	{
		if (id == null)
		{
			id = buildID();
		}
		return id;
	}
}
