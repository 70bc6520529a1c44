package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.BusinessKeyType;
import com.norbevia.xqe.data.types.CurrencyCodeType;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.data.types.HierarchyUniqueNameType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelLabelType;
import com.norbevia.xqe.data.types.LevelNumberType;
import com.norbevia.xqe.data.types.LevelUniqueNameType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.data.types.MemberDescriptionType;
import com.norbevia.xqe.data.types.MemberRollupType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.ParentLevelNumberType;
import com.norbevia.xqe.data.types.ParentUniqueNameType;
import com.norbevia.xqe.data.types.QueryItemModelIDType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.transformation.rsapi.RSAPIUtilities;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqe.xqejapi.IRSAPIColumn;

import java.util.List;
import java.util.Set;

/**
 * A RSAPIColumn has a one-one correspondence with the columns returned from rsAPI as columnInfo.
 * A columnInfo is not reflective completely of what the column contains. For example, include a
 * memberUniqueName value column, the columnInfo will indicate this returns a member type. From the
 * RSAPIColumn, identify that the datatype is actually a memberuniquename and the datatype is an
 * intrinsic property.
 */

public class RSAPIColumn implements IRSAPIColumn
{

	/**
	 * Attribute names written by toXMLString. "cclDatatype" is only emitted when both XQE and CCL
	 * type names are requested.
	 */
	private static final String CONST_STRING_DATATYPE = "datatype"; //$NON-NLS-1$
	private static final String CONST_STRING_CCL_DATATYPE = "cclDatatype"; //$NON-NLS-1$
	/**
	 * RSAPIDataItem associated with this column.
	 */
	private RSAPIDataItem mRefDataItem;

	/**
	 * XQE datatype associated with this column. If included when column is a property column this
	 * will be different than the datatype of the dataItem
	 */
	private IDataType mDataType = null;

	/**
	 * When set to true, the Column has a datatype that represents a property of an intrinsic type
	 * like memberUniqueName, parentLevelNumber.
	 */
	private boolean mIsCanonicalProperty;

	/**
	 * columnRepresentsDataItemValue is true if ths columnInfo is a simple column of values
	 * requested by rsapi.
	 */
	private boolean mColumnRepresentsDataItemValue;

	/**
	 * If this is a property of a member (custom or not), this property will represent the name of
	 * that property. Not necessarily the canonical form of its datatype if the property is
	 * canonical
	 */
	private String mPropertyName;

	/**
	 * Valid values include: SIMPLE_VALUE, MEMBER, INTRINSIC_PROPERTY, etc.
	 */
	private ValueTypeEnum mValueType;

	/**
	 * Rowset that owns this column.
	 */
	RSAPIRowset ownerRowset = null;

	/**
	 * Separator between the data item name and a property's type name in a column name, for
	 * example "Item" + "/_" + type name.
	 */
	private static final String STRING_SLASH_UNDERSCORE = "/_"; //$NON-NLS-1$
	/**
	 * Joins the crosstab edge rowset name to the data item name, for example rowset "R" and item
	 * "Y" give "R_Y".
	 */
	private static final String STRING_UNDERSCORE = "_"; //$NON-NLS-1$

	/**
	 * @return Return an object to the RSAPIRowset with which this column is associated.
	 */
	public RSAPIRowset getOwnerRowset()
	{
		return ownerRowset;
	}

	/**
	 * Constructor.
	 * 
	 * @param aRowset
	 *            Parent rowset.
	 */
	public RSAPIColumn(RSAPIRowset aRowset)
	{
		ownerRowset = aRowset;
	}

	@Override
	public IDataType getDatatype()
	{
		// Canonical (non-value) columns always report the datatype fixed in setRefDataItem, never
		// the data item's property datatype.
		if (getIsCanonicalProperty())
		{
			return mDataType;
		}

		RSAPIDataItem referencedDataItem = getBaseRefDataItem();

		// For a custom property, the data item's property datatype wins when present; otherwise
		// fall back to the stored datatype.
		if (getIsCustomMemberProperty())
		{
			IDataType dataType = referencedDataItem.getPropertyDataType();
			if (dataType != null)
			{
				return referencedDataItem.getPropertyDataType();
			}
		}

		return mDataType;
	}

	public boolean getIsCustomMemberProperty()
	{
		return (getValueType() == ValueTypeEnum.CUSTOM_PROPERTY);
	}

	public ValueTypeEnum getValueType()
	{

		return mValueType;
	}

	protected IDataType getUnadjustedDataType()
	{

		return mDataType;
	}

	/**
	 * @see IRSAPIColumn#getUsage
	 */
	@Override
	public RSAPIUsage getUsage()
	{
		return mRefDataItem.getUsage();
	}

	/**
	 * True when the engine changed the data item's usage after it was first set (the original
	 * usage), so the usage the column reports was computed rather than requested.
	 */
	public boolean getUsageIsComputed()
	{
		return mRefDataItem.getUsage() != mRefDataItem.getOrgUsage();
	}

	/**
	 * Column names are the refDataItem.getName() if the datatype is a member. Otherwise,
	 * dataItemName/typeName is the name of the column.
	 * 
	 * @see IRSAPIColumn#getName
	 */
	@Override
	public String getName()
	{
		StringBuilder nameBuilder = new StringBuilder();
		// The rowset name is prefixed only for edge rowsets that belong to a crosstab space. A
		// null space type is treated the same as NOT.
		if (getOwnerRowset() instanceof RSAPIEdgeRowset)
		{
			if ((((RSAPIEdgeRowset) getOwnerRowset()).isCrosstabSpace() != null)
					&& ((RSAPIEdgeRowset) getOwnerRowset()).isCrosstabSpace() != RSAPIEdgeRowset.CrosstabSpaceType.NOT)
			{
				nameBuilder.append(getOwnerRowset().getName());
				nameBuilder.append(STRING_UNDERSCORE);
			}
		}

		nameBuilder.append(mRefDataItem.getName());

		// Member columns are named after the data item alone, with no type suffix.
		if (getDatatype() == MemberType.MEMBERTYPE)
		{
			return nameBuilder.toString();
		}

		if (getIsCustomMemberProperty())
		{
			boolean columnIsDataItemValue = getColumnRepresentsDataItemValue();
			// A custom property requested as the item's own value keeps the bare name. Otherwise
			// the unadjusted type name is appended, so several property columns of one item get
			// distinct names.
			if (columnIsDataItemValue)
			{
				return nameBuilder.toString();
			}

			nameBuilder.append(STRING_SLASH_UNDERSCORE);
			nameBuilder.append(getUnadjustedDataType().getTypeName());
			return nameBuilder.toString();
		}

		// Facts keep the bare name. Property columns of any usage get "/_" plus the unadjusted
		// type name.
		if ((getUsage() == RSAPIUsage.FACT) && !getIsCanonicalProperty())
		{
			return nameBuilder.toString();
		}
		else if (getIsCanonicalProperty())
		{
			nameBuilder.append(STRING_SLASH_UNDERSCORE);
			nameBuilder.append(getUnadjustedDataType().getTypeName());
			return nameBuilder.toString();
		}

		return nameBuilder.toString();
	}

	/**
	 * @see IRSAPIColumn#getNullsOK
	 */
	@Override
	public boolean getNullsOK()
	{
		// Non-property columns take nullability from the data item. Property columns decide it
		// from their value type and datatype.
		if (!getIsCanonicalProperty())
		{
			return mRefDataItem.getNullable();
		}

		// RETURN_NULL_STRING columns have no source data, so they must always allow nulls.
		if (mValueType == ValueTypeEnum.RETURN_NULL_STRING)
		{
			return true;
		}

		// Treat memberUniqueName, etc as getting default values and having
		// nullsOK = true.

		return (getDatatype() == MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE)
				|| (getDatatype() == ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE)
				|| (getDatatype() == LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE)
				|| (getDatatype() == LevelLabelType.DEFAULTLEVELLABELTYPE)
				|| (getDatatype() == CurrencyCodeType.DEFAULTCURRENCYCODETYPE)
				|| (getDatatype() == MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE)
				|| (getDatatype() == QueryItemModelIDType.DEFAULTQUERYITEMMODELIDTYPE)
				|| (getIsCustomMemberProperty());
	}

	/**
	 * @see IRSAPIColumn#getLength
	 */
	@Override
	public int getLength()
	{
		// Property columns report the storage size of their own type rather than the CCL length of
		// the resolved datatype.
		if (getIsCanonicalProperty())
		{
			return mDataType.sizeOf();
		}

		return getDatatype().getCCLLength();
	}

	/**
	 * @see IRSAPIColumn#getPrecision
	 */
	@Override
	public int getPrecision()
	{
		IDataType dType;

		// Precision comes from the property datatype when there is one, else from the column
		// datatype. It is 0 when no type is set or the type has no precision.
		if (getDatatype() == null)
			return 0;

		if (getPropertyDataType() == null)
			dType = getDatatype();
		else
			dType = getPropertyDataType();

		if (dType != null && dType.hasPrecision())
		{

			return dType.getPrecision();
		}

		return 0;
	}

	/**
	 * @see IRSAPIColumn#getScale
	 */
	@Override
	public int getScale()
	{

		// Same fallback order as getPrecision. This guard tests the stored type directly, not
		// getDatatype().
		if (mDataType == null)
		{
			return 0;
		}

		IDataType dType;

		if (getPropertyDataType() == null)
			dType = getDatatype();
		else
			dType = getPropertyDataType();

		if (dType != null && dType.hasScale())
		{

			return dType.getScale();
		}

		return 0;
	}

	/**
	 * @see IRSAPIColumn#getCurrencyCode
	 */
	@Override
	public String getCurrencyCode()
	{
		// Property columns carry no currency, format or format id of their own. The data item's
		// values apply only to value columns.
		if (getIsCanonicalProperty())
			return null;

		return mRefDataItem.getCurrencyCode();
	}

	/**
	 * @see IRSAPIColumn#getLabel
	 */
	@Override
	public String getLabel()
	{

		return mRefDataItem.getLabel();
	}

	/**
	 * @see IRSAPIColumn#getFormat
	 */
	@Override
	public String getFormat()
	{
		if (getIsCanonicalProperty())
			return null;

		return mRefDataItem.getFormat();
	}

	/**
	 * @see IRSAPIColumn#getFormatID
	 */
	@Override
	public FormatId getFormatID()
	{
		if (getIsCanonicalProperty())
		{
			return null;
		}

		return mRefDataItem.getFormatId();
	}

	/**
	 * @see IRSAPIColumn#getFormatIDString
	 */
	@Override
	public String getFormatIDString()
	{
		// Columns that return a null string also have no format id string.
		if (getIsCanonicalProperty() || mValueType == ValueTypeEnum.RETURN_NULL_STRING)
		{
			return null;
		}

		return FormatService.getInstance().getFormatStringId(mRefDataItem.getFormatId());
	}

	/**
	 * This method is used to set up the property item when the column does not have an associated
	 * dataItem.
	 * 
	 * @param propertyDataType
	 * @param pName
	 */
	public void setPropertyDataTypeAndName(IDataType propertyDataType, String pName)
	{

		// Marks the column as a custom property without touching mRefDataItem. Methods that read
		// the data item therefore depend on it having been set elsewhere.
		mDataType = propertyDataType;
		mPropertyName = pName;

		mValueType = ValueTypeEnum.CUSTOM_PROPERTY;

	}

	/**
	 * This method is used to create the simple, member, and property columns of the member sets of
	 * the rowset.
	 * 
	 * @param refDataItem
	 * @param propertyDataType
	 * @param isDataItemValue
	 */

	protected void setRefDataItem(RSAPIDataItem refDataItem, IDataType propertyDataType, boolean isDataItemValue)
	{
		// The order matters: mDataType must be final before the value type is chosen, and the
		// RETURN_NULL_STRING branches overwrite it with the default string type.
		mRefDataItem = refDataItem;

		// the datatype is the dataType from the dataItem or based on the
		// property name
		if (propertyDataType == null)
		{
			// With no explicit property type, the column takes the data item's type, or VARIANT
			// when the item has none.
			mDataType = mRefDataItem.getDataType();
			if (mDataType == null)
			{
				// no datatype on the dataItem, fall back to variant
				mDataType = VariantType.VARIANT;
			}
		}
		else
		{
			mDataType = propertyDataType;
			// The property name is taken only when an explicit property datatype is given.
			// Otherwise it stays unset until getPropertyNameOfRole fills it.
			mPropertyName = refDataItem.getPropertyName();
		}

		mColumnRepresentsDataItemValue = isDataItemValue;

		mIsCanonicalProperty = false; // gets set below

		if (mDataType == MemberType.MEMBERTYPE)
		{
			mValueType = ValueTypeEnum.MEMBER;
		}
		else if (RSAPIColumn.dataTypeIsCanonicalProperty(mDataType))
		{
			mValueType = ValueTypeEnum.INTRINSIC_PROPERTY;
		}
		else if (mColumnRepresentsDataItemValue && refDataItem.isCustomProperty())
		{

			if (propertyDataType == null)
			{
				mValueType = ValueTypeEnum.RETURN_NULL_STRING;
				mDataType = StringType.DEFAULTSTRINGTYPE;
			}
			else
			{
				mValueType = ValueTypeEnum.CUSTOM_PROPERTY;
			}
		}
		else if (!mColumnRepresentsDataItemValue)
		{
			mValueType = ValueTypeEnum.RETURN_NULL_STRING;
			mDataType = StringType.DEFAULTSTRINGTYPE;
		}
		else
		{
			// Otherwise, we got a simple value.
			mValueType = ValueTypeEnum.SIMPLE_VALUE;
		}

		// Set last and solely from isDataItemValue. Every non-value column counts as a canonical
		// property whatever value type was chosen above. Value columns never do.
		mIsCanonicalProperty = !mColumnRepresentsDataItemValue;
	}

	protected static boolean dataTypeIsCanonicalProperty(IDataType dataType)
	{
		return RSAPIUtilities.isCanonicalProperty(dataType);

	}

	protected static boolean dataTypeIsCanonicalProperty(String propertyName)
	{
		// Throws NullPointerException on a null name. The names must match
		// getDataTypeOfCanonicalProperty exactly, including case.
		if (propertyName.equals("memberUniqueName") || propertyName.equals("parentUniqueName") //$NON-NLS-1$ //$NON-NLS-2$
				|| propertyName.equals("levelUniqueName") || propertyName.equals("levelNumber") //$NON-NLS-1$ //$NON-NLS-2$
				|| propertyName.equals("parentLevelNumber") || propertyName.equals("levelLabel") //$NON-NLS-1$ //$NON-NLS-2$
				|| propertyName.equals("currencyCode") || propertyName.equals("memberDescription") //$NON-NLS-1$ //$NON-NLS-2$
				|| propertyName.equals("dimensionUniqueName") || propertyName.equals("hierarchyUniqueName") //$NON-NLS-1$ //$NON-NLS-2$
				|| propertyName.equals("rollupType") || propertyName.equals("memberCaption") //$NON-NLS-1$ //$NON-NLS-2$
				|| propertyName.equals("businessKey") || propertyName.equals("queryItemModelID")) //$NON-NLS-1$ //$NON-NLS-2$
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns null for any name that is not a canonical property. Callers must check before use.
	 */
	protected static IDataType getDataTypeOfCanonicalProperty(String propertyName)
	{
		if (propertyName.equals("memberUniqueName")) //$NON-NLS-1$
		{
			return MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE;
		}

		if (propertyName.equals("parentUniqueName")) //$NON-NLS-1$
		{
			return ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE;
		}

		if (propertyName.equals("levelUniqueName")) //$NON-NLS-1$
		{
			return LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE;
		}

		if (propertyName.equals("levelNumber")) //$NON-NLS-1$
		{
			return LevelNumberType.LEVELNUMBERTYPE;
		}

		if (propertyName.equals("parentLevelNumber")) //$NON-NLS-1$
		{
			return ParentLevelNumberType.PARENTLEVELNUMBERTYPE;
		}

		if (propertyName.equals("levelLabel")) //$NON-NLS-1$
		{
			return LevelLabelType.DEFAULTLEVELLABELTYPE;
		}

		if (propertyName.equals("currencyCode")) //$NON-NLS-1$
		{
			return CurrencyCodeType.DEFAULTCURRENCYCODETYPE;
		}

		if (propertyName.equals("memberDescription")) //$NON-NLS-1$
		{
			return MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE;
		}

		if (propertyName.equals("dimensionUniqueName")) //$NON-NLS-1$
		{
			return DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE;
		}

		if (propertyName.equals("hierarchyUniqueName")) //$NON-NLS-1$
		{
			return HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE;
		}

		if (propertyName.equals("hierarchyUniqueName")) //$NON-NLS-1$
		{
			return MemberRollupType.DEFAULTMEMBERROLLUPTYPE;
		}

		if (propertyName.equals("rollupType")) //$NON-NLS-1$
		{
			return MemberRollupType.DEFAULTMEMBERROLLUPTYPE;
		}

		if (propertyName.equals("memberCaption")) //$NON-NLS-1$
		{
			return MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE;
		}

		if (propertyName.equals("businessKey")) //$NON-NLS-1$
		{
			return BusinessKeyType.DEFAULTBUSINESSKEYTYPE;
		}

		if (propertyName.equals("queryItemModelID")) //$NON-NLS-1$
		{
			return QueryItemModelIDType.DEFAULTQUERYITEMMODELIDTYPE;
		}
		return null;
	}

	public boolean getColumnRepresentsDataItemValue()
	{
		return mColumnRepresentsDataItemValue;
	}

	/**
	 * Selectors for toXMLString. Any other value writes no datatype attribute.
	 */
	public static final int RSAPICOLUMN_XQE_DATATYPES = 0;
	public static final int RSAPICOLUMN_CCL_DATATYPES = 1;
	public static final int RSAPICOLUMN_XQE_AND_CCL_DATATYPES = 2;

	/**
	 * Use internalFlag to determine whether this is used internally or served at the RSAPI
	 * boundary.
	 * <p/>
	 * 
	 * @param writer
	 *            Output string stream.
	 * @param completeDump
	 *            Complete items only if needed.
	 * @param internal
	 *            Serve at RSAPI boundary.
	 * @param datatypesToDisplay
	 *            only used internal
	 */

	public void toXMLString(XMLWriter writer, boolean completeDump, boolean internal, int datatypesToDisplay)
	{

		// Internal dumps use "column"; the RSAPI boundary uses "columnInfo".
		if (internal)
		{
			writer.beginElement("column", -1); //$NON-NLS-1$

		}
		else
		{
			writer.beginElement("columnInfo", -1); //$NON-NLS-1$
		}

		// tag should be establish regardless of disposition to render the full
		// or abbreviate contents

		String name = getName();
		// The element and its name are always written, even for abbreviated output.
		writer.attribute("name", name); //$NON-NLS-1$

		// An abbreviated dump stops after the name, so no getters beyond getName run.
		if (!completeDump)
		{
			writer.endElement();
			return;
		}

		if (internal)
		{
			// The value here is the dataItem name in the cube. This will help in differentiating
			// dataItem, MemberRollupType for e.g, if value from each is equal in certain cases
			writer.attribute("refDataItem", getBaseRefDataItem().getName()); //$NON-NLS-1$
		}

		if (getDatatype() != null)
		{

			// Mode 2 writes the XQE name under "datatype" and the CCL name under "cclDatatype".
			// Mode 1 writes the CCL name under "datatype".
			if (datatypesToDisplay == RSAPICOLUMN_XQE_DATATYPES
					|| datatypesToDisplay == RSAPICOLUMN_XQE_AND_CCL_DATATYPES)
				writer.attribute(CONST_STRING_DATATYPE, getDatatype().getTypeName());
			if (datatypesToDisplay == RSAPICOLUMN_CCL_DATATYPES)
				writer.attribute(CONST_STRING_DATATYPE, DataTypeCode.getCCLTypeName(getDatatype().getCCLTypeCode()));
			if (datatypesToDisplay == RSAPICOLUMN_XQE_AND_CCL_DATATYPES)
				writer.attribute(CONST_STRING_CCL_DATATYPE,
						DataTypeCode.getCCLTypeName(getDatatype().getCCLTypeCode()));
		}

		writer.attribute("nullsOK", getNullsOK()); //$NON-NLS-1$
		writer.attribute("length", getLength()); //$NON-NLS-1$
		writer.attribute("precision", getPrecision()); //$NON-NLS-1$
		writer.attribute("scale", getScale()); //$NON-NLS-1$
		writer.attribute("label", getLabel()); //$NON-NLS-1$
		writer.attribute("currencyCode", getCurrencyCode()); //$NON-NLS-1$
		writer.attribute("format", getFormat()); //$NON-NLS-1$
		writer.attribute("subtype", getUsage().toString()); //$NON-NLS-1$
		writer.attribute("formatIDStr", getFormatIDString()); //$NON-NLS-1$
		writer.attribute("isPropertyColumn", getIsCanonicalProperty()); //$NON-NLS-1$
		// SQL attributes appear only when a column name is known and the index is non-negative.
		if (getSqlColumnName() != null)
			writer.attribute("sqlColumnName", getSqlColumnName()); //$NON-NLS-1$
		if (getSqlColumnIndex() >= 0)
			writer.attribute("sqlColumnIndex", getSqlColumnIndex()); //$NON-NLS-1$

		writer.endElement();
		return;

	}

	public void toXMLString(XMLWriter writer, boolean completeDump, boolean internal)
	{
		toXMLString(writer, completeDump, internal, RSAPICOLUMN_XQE_DATATYPES);
	}

	/**
	 * Datatype of the property this column represents: the column's own datatype for canonical
	 * properties, otherwise the property datatype of the referenced dataItem.
	 */

	private IDataType getPropertyDataType()
	{
		// Canonical columns answer with their own datatype. Other columns defer to the data item's
		// property datatype, which may be null.
		if (getIsCanonicalProperty())
		{
			return getDatatype();
		}

		return mRefDataItem.getPropertyDataType();
	}

	public void toXMLString(XMLWriter writer)
	{
		toXMLString(writer, true, false, RSAPICOLUMN_XQE_DATATYPES);
	}

	/**
	 * This is the actual parent reference for the base dataItem ONLY if this is not a property.
	 * Note that when column is not a property column and the modelReference is non-null this must
	 * be a dataItem. It is used for both member sets and simple sets
	 */
	public IMetadata getMetadataReference()
	{
		return mRefDataItem.getModelReference();
	}

	public String getQueryItemModelId()
	{
		return mRefDataItem.getQueryItemModelId();
	}

	public RSAPIDataItem getBaseRefDataItem()
	{
		return mRefDataItem;
	}

	@Override
	public boolean getIsCanonicalProperty()
	{
		return mIsCanonicalProperty;
	}

	public boolean getIsIntrinsicProperty()
	{
		return (mValueType == ValueTypeEnum.INTRINSIC_PROPERTY);
	}

	// looks up and caches the first available member property whose name contains the role name
	public String getPropertyNameOfRole(IMember member, String roleName)
	{
		// Once mPropertyName is set, by setRefDataItem or a previous lookup, it is returned
		// without consulting the member.
		if ((member == null) || (mPropertyName != null))
			return mPropertyName;

		IMember mbr = null;

		// Context members are unwrapped to the member they hold. A wrapper with no member yields
		// null.
		if (member.isContextMember())
			mbr = ((ContextMember) member).getMember();
		else
			mbr = member;

		if (mbr == null)
			return null;

		Set<String> keys = mbr.getAvailableProperties();

		// The first key containing roleName is cached. Which key wins among several matches
		// depends on the set's iteration order. If nothing matches, null is returned and the
		// lookup repeats on the next call.
		for (String key : keys)
		{
			if (key.contains(roleName))
			{
				mPropertyName = key;
				break;
			}

		}
		return mPropertyName;
	}

	public String getPropertyName()
	{
		return mPropertyName;
	}

	public String getResolvedAggregateType()
	{
		if (mRefDataItem != null)
			return mRefDataItem.getResolvedAggregateType();
		else
			return null;
	}

	/**
	 * Chosen once in setRefDataItem or setPropertyDataTypeAndName. Naming, nullability and format
	 * reporting branch on it.
	 */
	enum ValueTypeEnum
	{
		// A simple value, not funky member functionality.
		SIMPLE_VALUE,
		// An intrinsic property (eg [Product].[Level].[Genric].[memberUniqueName])
		INTRINSIC_PROPERTY,
		// A custom member property
		CUSTOM_PROPERTY,
		// A member value
		MEMBER,
		// an invalid column that will NOT have in source data, will return null for it
		RETURN_NULL_STRING
	}

	public boolean isMemberProperty()
	{
		return this.mRefDataItem.isMemberProperty();

	}

	public int getSqlColumnIndex()
	{
		return this.mRefDataItem.getSqlColumnIndex();
	}

	public String getSqlColumnName()
	{
		return this.mRefDataItem.getSqlColumnName();
	}

	@Override
	public List<String> getDependency()
	{
		return mRefDataItem.getDependency();
	}
}
