/*
 * Represents one member of a relational dimension whose name comes from its business key. A null
 * key gives the internal empty name, and such children are kept in a separate key-indexed map.
 * Children load lazily: isPopulateChildrenRequired decides whether loading is needed, and
 * populateChildren either filters the child level's loaded members by parent or calls
 * fetchChildMembers, which loads a whole level through the cube or runs a query for this member's
 * children. Property reads map business-key and caption properties to fields and load a property
 * for the whole level on a miss. Unique names are built by walking the parent chain; equality is
 * identity, and hashing and ordering use the member id.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.util.INullPlacement;
import com.norbevia.xqe.util.IOrderedMap;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqemoser.MoserHierarchy;
import com.norbevia.xqemoser.MoserLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DMR Member object - extends and provides an implementation for the
 * runtree Member class.
 */

public class DMRMember extends Member implements INullPlacement,
		IDMRMember
{

	public static final String PROPERTY_MEMBER_LEVEL_SAME_NAME = "_memberLevelSameName"; //$NON-NLS$1
	
	/**
	 * Maps business key to child for children whose name is the internal empty name; since such
	 * children share one name, they cannot be found by name. Created lazily with capacity 2; a
	 * duplicate key replaces the earlier child.
	 */
	private Map<Value, IDMRMember> indexedChildren = null;

	public static final String PROPERTY_V5_MEMBER_NAME = "_v5MemberName"; //$NON-NLS$1
	/**
	 * When set, overrides getName in getV5Name and therefore in V5 unique-name paths.
	 */
	private String v5Name = null;
	
	private String nativeMUN = null;
	private String nativePUN = null;
	
	// static null for DMRMember businesskey value
	public static final Value DEFAULT_BUSINESSKEY = DataValueFactory
			.createNullValue();
	/**
	 * Marker name given to members whose business key is null; also used as the test for
	 * key-indexed lookup.
	 */
	public static final String DMR_INTERNAL_EMPTY_MEMBER_NAME = ""; //$NON-NLS$1
	
	/**
	 * Never null after construction: both constructors substitute DEFAULT_BUSINESSKEY, and later
	 * methods call isNull on it unchecked.
	 */
	private Value businessKey;
	/**
	 * Taken from the first child registered in addChildToBusinessKeyMap; the child lookups return
	 * null until it is set and format incoming keys with it so names match the children's.
	 */
	private FormatId childrenFormatId = null;
	protected Value memberCaptionValue;
	protected byte hierarchyMemberType = 0;
	
	/**
	 * Constructor where objectName is a Value that is converted into a
	 * string; the member name is derived from the businessKey.
	 */
	public DMRMember(Value objectName, Value businessKeyObj, Level level)
	{
		// The formatted caption is passed as the object name, but the name is overwritten below
		// from the business key.
		super(objectName.getV5formattedString(), level);
		if(businessKeyObj != null)
		{
			this.businessKey = businessKeyObj;
		}
		else
		{
			this.businessKey = DEFAULT_BUSINESSKEY;
		}
		// the businessKey converted name becomes the member name
		Value[] rtBusinessKey = new Value[] { null };
		this.name = convertBusinessKeyToDMRMemberName(this.businessKey, rtBusinessKey);
		if (rtBusinessKey[0] != null)
		{
			this.businessKey = rtBusinessKey[0];
		}
		// A null key also gets the empty V5 name, so getV5Name and the unique-name paths use it.
		if (this.businessKey.isNull())
		{
			this.setV5Name(DMR_INTERNAL_EMPTY_MEMBER_NAME);
		}
		this.memberCaptionValue = objectName;

		this.caption = objectName.getV5formattedString();

		DMRDimension dimension = (DMRDimension) level.getDimension();
		// Member id comes from the dimension's getmaxMemberId; hashCode and compareTo depend on
		// it.
		this.setMemberId(dimension.getmaxMemberId());

		this.setConnection(level.getDimension().getCube().getConnection());
	}

	/**
	 * Constructor where objectName is a string but needs to be passed into
	 * super correctly
	 */
	public DMRMember(String objectName, String captionStr,
			Value captionValue, Value businessKeyObj, Level level)
	{
		// Unlike the other constructor, the name is taken as given and not derived from the
		// business key.
		super(objectName, level);
		if(businessKeyObj != null)
		{
			this.businessKey = businessKeyObj;
		}
		else
		{
			this.businessKey = DEFAULT_BUSINESSKEY;
		}
		this.name = objectName;
		// Here the name may be non-empty while the V5 name is set empty, so V5 paths and
		// getUniqueName can differ for null-key members.
		if (this.businessKey.isNull())
		{
			this.setV5Name(DMR_INTERNAL_EMPTY_MEMBER_NAME);
		}
		this.memberCaptionValue = captionValue;

		this.caption = captionStr;

		DMRDimension dimension = (DMRDimension) level.getDimension();
		this.setMemberId(dimension.getmaxMemberId());

		this.setConnection(level.getDimension().getCube().getConnection());
	}

	/**
	 * Static method to convert given businessKey value to a name. businessKey
	 * value converted to a string and if the businessKey is null then name =
	 * DMR_INTERNAL_EMPTY_MEMBER_NAME and DEFAULT_BUSINESSKEY is passed back
	 * in rtValue
	 * 
	 * return the converted businessKey name
	 */
	public static String convertBusinessKeyToDMRMemberName(
			Value businessKey, Value[] rtValue)
	{
		// businessKey must be non-null here because getFormatId is called on it before the
		// overload's null substitution.
		return convertBusinessKeyToDMRMemberName(businessKey, businessKey.getFormatId(), rtValue);
	}
		
	/**
	 * Example: a null key returns the empty marker name and stores DEFAULT_BUSINESSKEY in
	 * rtValue[0]; a non-null key returns its formatted string under formatId and leaves rtValue
	 * untouched.
	 */
	public static String convertBusinessKeyToDMRMemberName(
			Value businessKey, FormatId formatId, Value[] rtValue)
	{
		String nameKey;
		if(null == businessKey)
		{
			businessKey = DEFAULT_BUSINESSKEY;
		}
		if (!businessKey.isNull())
		{
			nameKey = businessKey.getV5formattedString(formatId);
		}
		else
		{
			nameKey = DMR_INTERNAL_EMPTY_MEMBER_NAME;
			// With a null or zero-length rtValue, the substitution is simply not reported back.
			if (rtValue != null && rtValue.length > 0)
			{
				rtValue[0] = DEFAULT_BUSINESSKEY;
			}
		}
		return nameKey;
	}

	/*
	 * return the businessKey of the Member as a formatted string.
	 */
	@Deprecated
	public Object getBusinessKey()
	{
		// a null business key yields "" (empty string)
		if (this.businessKey.isNull())
		{
			return ""; //$NON-NLS$1
		}
		return this.businessKey.getV5formattedString();
	}

	/*
	 * return the businessKey value of the Member.
	 */
	public Value getBusinessKeyValue()
	{
		return this.businessKey;
	}

	/**
	 * return the captionValue for the member
	 */

	public Value getCaptionValue()
	{
		return this.memberCaptionValue;
	}

	/**
	 * Also records the parent's level index, so parent must be non-null.
	 */
	protected void setParentMember(Member parent)
	{
		super.setParentMember(parent);
		super.setParentLevelNumber(parent.getLevel().getIndex());
	}
	
	
	protected OrderedMap<IMember> createOrderedMap()
	{
		// DMR levels supply their own map factory; any other level type gets a plain OrderedMap.
		if(getLevel() instanceof DMRLevel)
		{
			return ((DMRLevel)getLevel()).createOrderedMap();
		}
		else
		{
			OrderedMap<IMember> map = new OrderedMap<IMember>();
			return map;
		}
	}
	
	/**
	 * Decides whether this member's children still need loading. Without incremental loading, only
	 * the all-children flag counts. Otherwise, once all children are loaded the answer is false,
	 * and under pushdown it is true only while the children map is empty.
	 */
	public boolean isPopulateChildrenRequired()
	{
		DMRCube cube = (DMRCube) getLevel().getDimension().getCube();

		if (cube.getIncrementalMemberLoading() == DMRCube.IncrementalMemberLoading.NONE)
		{
			return !hasGotAllChildren();
		}
		
		if (hasGotAllChildren())
		{
			return false;
		}
		
		if (((Level)getLevel()).getPushdownManager() != null)
		{
			// For pushdown, we need to populate children for this member only if the children's order map is not populated.
			return (getChildrenOrderedMapSize() == 0);
		}
		// Starts at the maximum so any restriction member lowers it to the smallest level index
		// among them.
		int highestRestrictionLevel = Integer.MAX_VALUE;
		Map.Entry<ILevel, List<BaseMember>> restriction = cube.getRestrictionMembersForHierarchy(this.getHierarchy());
		if(restriction != null && !restriction.getValue().isEmpty())
		{
			for(BaseMember restrictionMember : restriction.getValue())
			{
				int restrictionMemberLevel = restrictionMember.getLevel().getIndex();
				if(highestRestrictionLevel > restrictionMemberLevel)
				{
					// keep the smallest level index among the restriction members
					highestRestrictionLevel = restrictionMemberLevel;
				}
			}
			// Example: restriction members at levels 2 and 3 give 2; a member at level 4 sits
			// below the restriction and always needs loading.
			if(highestRestrictionLevel < this.getLevel().getIndex())
			{
				return true;
			}
			else if(highestRestrictionLevel == this.getLevel().getIndex())
			{
				// At the restriction's own level, a member that is itself a restriction member
				// loads only while it has no children; any other member at that level always
				// loads.
				for(BaseMember restrictionMember : restriction.getValue())
				{
					if(restrictionMember.getExternalName().equals(this.getUniqueName()))
					{
						return (getChildrenOrderedMapSize() == 0);
					}
				}
				return true;
			}
			else
			{
				// A member above the restriction level loads only while its children map is empty.
				return (getChildrenOrderedMapSize() == 0);
			}
		}

		// No restriction on this hierarchy means loading is always required here.
		return true;
	}
	
	
	public void populateChildren()
	{
		// Checked first without the lock and re-checked inside it, so the lock is taken only while
		// loading may still be needed.
		if (!gotAllChildren)
		{
			ILevel childLevel = getLevel().getNextLevel();
			if (childLevel == null)
			{
				// case where no level below this one exists
				setGotAllChildren();
			}
			else
			{
				try
				{
					if (((Level) childLevel).hasGotAllMembers())
					{
						// When the child level already holds every member, children are found by
						// filtering those members by parent rather than querying.
						List<IMember> mems = childLevel.getMembers();
						synchronized (this)
						{
							// check to ensure another thread didn't get the
							// lock and build children
							if (!gotAllChildren)
							{
								children = createOrderedMap();
								for (IMember mem : mems)
								{
									// Parent is compared by identity, so only children pointing at
									// this exact object are taken.
									if (mem.getParent() == this)
									{
										children.put(mem);
									}
								}
								gotAllChildren = true;
							}
						}
					}
					else
					{
						// The fetch runs outside the lock; the assignment below is guarded by the
						// gotAllChildren re-check.
						IOrderedMap<IMember> childMembers = fetchChildMembers();
						synchronized (this)
						{
							// check to ensure another thread didn't get the
							// lock and build children
							if (!gotAllChildren)
							{
								children = childMembers;
							}
						}
					}
				}
				catch (ProviderException e)
				{
					// A provider failure is rethrown as a metadata error carrying this member's
					// name and the cause's text.
					throw new MetadataException(
							"X01493", new String[] { this.getName(), e.toString() }, e); //$NON-NLS$1
				}
			}
		}
	}


	

	// Fetch children members.
	public IOrderedMap<IMember> fetchChildMembers() throws MetadataException,
			ProviderException
	{
		Pair loadCaptionAndProperties;
		IOrderedMap<IMember> result = new OrderedMap<IMember>();
		// Bottom-level members have no children, so an empty new map is returned without any
		// query.
		if (((Level) this.getLevel()).isBottomLevel())
		{
			return result;
		}

		DMRLevel currentLevel = (DMRLevel) this.getLevel();
		DMRLevel childLevel = (DMRLevel) this.getLevel().getNextLevel();
		
		DMRCube dmrCube = (DMRCube) this.getHierarchy().getDimension().getCube();
		
		// The cube may name a level whose members are loaded all at once; in that case the result
		// is read back from this member's children map rather than built here.
		DMRLevel loadLevel = dmrCube.getNextNLevelMembers(currentLevel, childLevel);
		

		if(loadLevel != null)
		{
			DMRLevel.dmrLoadLevelMembers(loadLevel);
			return getChildrenOrderedMap();
		}

		loadCaptionAndProperties = new Pair();

		List<Value[]> v5result = childLevel.runV5QueryForChildren(this,
				loadCaptionAndProperties);
		
		// A null query result returns an empty map without marking children as complete.
		if (v5result == null)
		{
			return result;
		}
		// Builds the child members under this parent from the query rows; the all-children flag is
		// set only after this succeeds.
		DMRLevel.createMemberFromV5Result(1, v5result,  childLevel, this, loadCaptionAndProperties);
		
		setGotAllChildren();
		result = getChildrenOrderedMap();
		
		// When a relational-column level yields no children, one child with a null key and the
		// empty name is added under this member.
		if (result.size() < 1
				&& ((DMRLevel) this.getLevel()).isMappedToRelationalColumn())
		{
			Value theBusinessKey = DEFAULT_BUSINESSKEY;
			Value theMemberName = DataValueFactory.createStringValue();
			theMemberName.set(DMR_INTERNAL_EMPTY_MEMBER_NAME);
			DMRMember currentMember = new DMRMember(theMemberName, theBusinessKey, childLevel);
			addMemberToChildrenOrderedMap(currentMember);
			currentMember.setParentMember(this);
		}
		return result;
	}

	public void addChildToBusinessKeyMap(IDMRMember theCurrentMember)
	{
		// The first registered child fixes the format used for all later key lookups on this
		// member.
		if (childrenFormatId == null)
		{
			childrenFormatId = theCurrentMember.getBusinessKeyValue().getFormatId();
		}
		if (theCurrentMember.getName().equals(DMR_INTERNAL_EMPTY_MEMBER_NAME))
		{
			Value value = theCurrentMember.getBusinessKeyValue();
			if(null == indexedChildren)
			{
				indexedChildren = new HashMap<Value, IDMRMember>(2);
			}
			indexedChildren.put(value, theCurrentMember);
		}
	}

	public String getDescription()
	{
		Value descriptionValue = getDescriptionValue();
		if (descriptionValue != null)
		{
			return descriptionValue.getString();
		}
		else
		{
			return null;
		}
	}
	
	public Value getDescriptionValue()
	{
		// Levels without a description property give a null description, and getDescription then
		// returns null too.
		String descriptionPropertyName = ((DMRLevel)getLevel()).getMemberDescriptionProperty();
		if (descriptionPropertyName != null)
		{
			// Get the description. If not already loaded, it will be loaded for this level.
			return (Value) getProperty(descriptionPropertyName);
		}
		else
		{
			return null;
		}
	}

	public void setProperty(String propertyName, Object value)
	{
		// First write wins: a property with an existing value is never replaced, and business-key
		// and caption properties always resolve to fields.
		if (getExistingPropertyValue(propertyName) == null)
		{
			super.setProperty(propertyName, value);
		}
	}
	
	private Object getExistingPropertyValue(String propertyName)
	{
		Object property = null;
		DMRProperty dmrProperty = (DMRProperty) getLevel().getMemberProperty(propertyName);
		if (dmrProperty != null)
		{
			// Business-key and caption properties map to the member's own fields instead of the
			// stored properties.
			if (dmrProperty.isBusinessKey())
			{
				property = getBusinessKeyValue();
			}
			else if(dmrProperty.isMemberCaption())
			{
				property = getCaptionValue();
			}
			else
			{
				// Other properties are read from the base store under the property's unique name;
				// a name not known to the level is used unchanged.
				propertyName = dmrProperty.getUniqueName();
			}
		}
		if (property == null && propertyName != null)
		{
			property = super.getProperty(propertyName);
		}
		return property;
	}
	
	public Object getProperty(String propertyProviderUniqueName)
	{
		// On a miss, the property is loaded for the whole level and read again; the result stays
		// null if loading supplies nothing.
		Object property = getExistingPropertyValue(propertyProviderUniqueName);
		if (property == null)
		{
			// Resolve the property's unique name before loading it for the level
			DMRProperty dmrProperty =
				(DMRProperty) getLevel().getMemberProperty(propertyProviderUniqueName);
			if (dmrProperty != null)
			{
				propertyProviderUniqueName = dmrProperty.getUniqueName();
			}
			synchronized (this)
			{
				((DMRLevel)getLevel()).dmrLoadLevelMembersProperty(propertyProviderUniqueName);
			}
			property = getExistingPropertyValue(propertyProviderUniqueName);
		}
		return property;
	}

	// Gets the v5 MUN
	public String getV5UniqueName()
	{
		// Computed lazily; the null check sits outside the lock, so concurrent callers may each
		// build the name.
		if(v5UniqueName == null)
		{
			synchronized(this)
			{
				v5UniqueName = createMemberV5UniqueName(this);
			}
		}
		return v5UniqueName;
	}
	
	protected static String createMemberV5UniqueName(IDMRMember member)
	{
		// The simpler form is tried first; it yields null unless the level is a DMRLevel whose
		// wrapped level is a MoserLevel. The fallback joins the model part and the member path
		// with "->".
		String rt = createSimplerMemberV5UniqueName(member);
		if(null != rt)
		{
			return rt;
		}
		return DMRMember.joinModelPhysicalParts(
				UniqueNameGenerator.createMemberV5ModelPart(
						member.getLevel()),
						buildMemberPath(member));
	}
	
	/**
	 * Example: member B under A, where A has no parent, gives "[A].[B]". Every ancestor is
	 * included, and each name has its square brackets escaped.
	 */
	private static String buildMemberPath(IDMRMember member)
	{
		StringBuilder strBuf;
		strBuf = new StringBuilder("["); //$NON-NLS$1
		strBuf.append(UniqueNameParser.escapeSquareBrackets(member.getV5Name()));
		strBuf.append("]"); //$NON-NLS$1
		IMember parentMember = member.getParent();
		while(parentMember != null)
		{
			strBuf.insert(0, "."); //$NON-NLS$1
			strBuf.insert(0, "]"); //$NON-NLS$1
			strBuf.insert(
					0, 
					UniqueNameParser.escapeSquareBrackets(
							((IDMRMember)parentMember).getV5Name()));
			strBuf.insert(0, "["); //$NON-NLS$1
			parentMember = parentMember.getParent();
		}
		return strBuf.toString();
	}
	
	/**
	 * Unlike buildMemberPath, the walk stops before the root ancestor. For R > A > B it yields the
	 * hierarchy's simple name, "->", then "[A].[B]"; a root level yields "all" instead.
	 */
	private static String createSimplerMemberV5UniqueName(IDMRMember member)
	{
		ILevel aLevel = member.getLevel();
		if(! (aLevel instanceof DMRLevel))
		{
			return null;
		}
		DMRLevel dmrLevel = (DMRLevel)aLevel;
		ILevel lvl = dmrLevel.getFMLevel();
		if(! (lvl instanceof LevelWrapper))
		{
			return null;
		}
		ILevel realLvl = ((LevelWrapper)lvl).getWrappedLevel();
		if(! (realLvl instanceof MoserLevel))
		{
			return null;
		}
		// A MoserLevel's hierarchy is cast to MoserHierarchy; any other type throws
		// ClassCastException.
		MoserHierarchy moserHier = (MoserHierarchy)realLvl.getHierarchy();
		StringBuilder sb = new StringBuilder(
				moserHier.getSimpleV5UniqueName());
		sb.append("->"); //$NON-NLS$1
		if(!lvl.isRootLevel())
		{
			StringBuilder strBuf;
			strBuf = new StringBuilder("["); //$NON-NLS$1
			strBuf.append(UniqueNameParser.escapeSquareBrackets(member.getV5Name()));
			strBuf.append("]"); //$NON-NLS$1
			IMember parentMember = member.getParent();
			IMember parentParentMember = null;
			while(parentMember != null)
			{
				parentParentMember = parentMember.getParent();
				// Stop at the root member
				if(parentParentMember == null)
				{
					break;
				}
				strBuf.insert(0, "."); //$NON-NLS$1
				strBuf.insert(0, "]"); //$NON-NLS$1
				strBuf.insert(
						0, 
						UniqueNameParser.escapeSquareBrackets(
								((IDMRMember)parentMember).getV5Name()));
				strBuf.insert(0, "["); //$NON-NLS$1
				parentMember = parentMember.getParent();
			}
			sb.append(strBuf);
		}
		else
		{
			sb.append("all"); //$NON-NLS$1
		}
		return sb.toString();
	}
	
	private static String joinModelPhysicalParts(String model, String physical)
	{
		StringBuilder munBuf = new StringBuilder();
		munBuf.append(model);
		munBuf.append("->"); //$NON-NLS$1
		munBuf.append(physical);
		
		return munBuf.toString();
	}
	
	public IOrderedMap<IMember> getChildrenOrderedMap()
	{
		initChildrenOrderedMap();
		return this.children;
	}
	

	


	/**
	 * Example: with a children format set, a null key becomes the empty name and is looked up in
	 * indexedChildren; any other key is formatted and looked up by name. Returns null if no child
	 * was ever registered.
	 */
	public IMember getChildMemberAsPerBusinessKeyValue(Value theBusinessKey)
	{
		if (childrenFormatId == null)
		{
			return null;
		}
		IMember childMember = null;
		Value[] rtBusinessKey = new Value[] { null };
		String childMemberName = convertBusinessKeyToDMRMemberName(theBusinessKey, childrenFormatId, rtBusinessKey);
		if (rtBusinessKey[0] != null)
		{
			theBusinessKey = rtBusinessKey[0];
		}
		if (childMemberName.equals(DMR_INTERNAL_EMPTY_MEMBER_NAME))
		{
			if(null != indexedChildren)
			{
				childMember = indexedChildren.get(theBusinessKey);
			}
		}
		else
		{
			childMember = getChildMember(childMemberName);
		}
		return childMember;
	}

	/**
	 * return the child of this member that has the given business key by
	 * searching for it amongst the children existing on this member
	 * 
	 * returns the child or NULL if child is not found
	 */
	public IMember searchChildMemberAsPerBusinessKeyValue(Value theBusinessKey)
	{
		if (childrenFormatId == null)
		{
			return null;
		}
		IMember childMember = null;
		Value[] rtBusinessKey = new Value[] { null };
		String childMemberName = convertBusinessKeyToDMRMemberName(theBusinessKey, childrenFormatId, rtBusinessKey);
		if (rtBusinessKey[0] != null)
		{
			theBusinessKey = rtBusinessKey[0];
		}
		if (childMemberName.equals(DMR_INTERNAL_EMPTY_MEMBER_NAME))
		{
			if(null != indexedChildren)
			{
				childMember = indexedChildren.get(theBusinessKey);
			}
		}
		else
		{
			// Same key handling as getChildMemberAsPerBusinessKeyValue; only the final name lookup
			// differs.
			childMember = searchChildrenOrderedMap(childMemberName);
		}
		return childMember;
	}

	/*
	 * return true if this member is on a relational data source.
	 */
	public boolean isRelational()
	{
		return true;
	}

	/*
	 * return true if this member represents a null placement member.
	 */
	public boolean isNullPlacement()
	{
		String caption = this.getCaption();
		// A null or zero-length caption marks the member as the null-placement member.
		if (caption == null || caption.length() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public String getV5Name()
	{
		if(v5Name != null)
		{
			return v5Name;
		}
		
		return getName();
	}

	public synchronized void setV5Name(String name)
	{
		this.v5Name = name;
	}
	
	/**
	 * Wraps the given identifier with member name markers.
	 */
	public static String wrapNamePart(String identifier)
	{
		// Example: "X" becomes "___X__MEMBER_".
		StringBuilder sb = new StringBuilder(identifier);
		sb.insert(0, "___"); //$NON-NLS$1
		sb.append("__MEMBER_"); //$NON-NLS$1
		
		return sb.toString();
	}
	
	public String toString()
	{
		return getUniqueName();
	}

	public boolean isDMR()
	{
		return true;
	}

	public String getNativeMUN()
	{
		return this.nativeMUN;
	}

	public String getNativePUN()
	{
		return this.nativePUN;
	}
	
	public boolean equals(Object other)
	{
		// Equality is identity only; two members with the same name and key are still unequal.
		if (this == other)
		{
			return true;
		}
		return false;
	}

	public int hashCode()
	{
		// The long member id is truncated to int.
		return (int) getMemberId();
	}

	/**
	 * Non-DMRMember arguments always sort after; members of one dimension order by member id,
	 * otherwise by dimension index. Example: ids 5 and 9 in one dimension give -1.
	 */
	public int compareTo(Object o)
	{
		if (!(o instanceof DMRMember))
		{
			return -1;
		}
		if (this.equals(o))
		{
			return 0;
		}
		DMRMember other = (DMRMember) o;
		if (this.getDimension() == other.getDimension())
		{
			return compareInt((int) this.getMemberId(), 
					(int) other.getMemberId());
			
		}
		// now compare Dimension
		return compareInt(this.getDimension().getIndex(), other
				.getDimension().getIndex());
	}



	private int compareInt(int a, int b)
	{
		if (a == b)
		{
			return 0;
		}
		// Uses comparison rather than subtraction, so large values cannot overflow the result.
		return (a > b)?1:-1;
	}
	
	public boolean hasProperty(String propertyName)
	{
		// Reads only the base store, without the field mapping or level loading that getProperty
		// performs.
		Object property = super.getProperty(propertyName);
		return property != null;
	}
	
	public void addMemberToChildrenOrderedMap(IMember childMember)
	{
		super.addMemberToChildrenOrderedMap(childMember);
		((DMRMember)childMember).setParentLevelNumber(getLevel().getIndex());
	}
	
	@Override
	public String getUniqueName()
	{
		// Filler members keep the base-class naming.
		if(isFillerMember())
		{
			return super.getUniqueName();
		}
		// Cached after first use. A root appends its name to the hierarchy's unique name, and any
		// other member appends it to its parent's, which recurses up the chain. It uses getName,
		// not the V5 name.
		if (this.uniqueName == null)
		{
			IMember parent = getParent();
			
			if(parent == null)
			{
				this.uniqueName = UniqueNameGenerator.appendUniqueName(
						this.getHierarchy().getUniqueName(),
						this.getName()
						);
			}
			else
			{
				this.uniqueName = UniqueNameGenerator.appendUniqueName(
						parent.getUniqueName(),
						this.getName()
						);
			}			
		}
		return this.uniqueName;
	}
	
	public IMember getMemberFromDynamicProperty(String dynamicPropName)
	{
		DMRLevel theDMRLevel = (DMRLevel) getLevel();
		// Loads the level's dynamic properties first, then falls back to the level's null member
		// from the secondary level when this member has no value.
		theDMRLevel.loadDynamicProperty();
		IMember rt = (IMember)getExistingPropertyValue(dynamicPropName);
		if(rt == null)
		{
			rt = theDMRLevel.returnNullMemberFromSecondaryLevel(dynamicPropName);	
		}
		return rt;
	}
	

	public byte getHierarchyMemberType()
	{
		return hierarchyMemberType;
	}

	public void setHierarchyMemberType(byte t)
	{
		hierarchyMemberType = t;
	}
	
	public void setIndexInParentsChildren(int index)
	{
		indexInParentsChildrenList = index;
	}
}
