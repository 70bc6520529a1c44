/*
 * Turns one query context, either a member or a plain value, into the column values of a result
 * row and writes those values as XML. The constructor sizes the row's value slots, the coercion
 * cache and the column definitions to the rowset's column count, and all three are indexed by the
 * same ordinal. transferValues fills the listed columns. It sends intrinsic-property columns to
 * transferIntrinsicProperty, which may resolve a DMR member to its original member or use per-cube
 * names while ROLAPContext holds the cube name of a shareable dimension. Other columns go to
 * obtainSourceValue or to the member's custom properties. valueToXMLString writes one value with
 * its state, format, currency, precision and scale attributes.
 */
package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.ast.v5.utils.V5NodeFormatResolver;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.BusinessKeyType;
import com.norbevia.xqe.data.types.CurrencyCodeType;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.ExactNumericType;
import com.norbevia.xqe.data.types.FloatType;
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
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.ExactNumericValue;
import com.norbevia.xqe.data.values.IMemberPropertyValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.MemberRSAPIValue;
import com.norbevia.xqe.data.values.MemberStringPropertyValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.data.values.VariantValueMethodNotImplementedException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.resultsets.ContextBase;
import com.norbevia.xqe.resultsets.ContextMember;
import com.norbevia.xqe.resultsets.ContextMemberWrapper;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.IDMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.IDMRMemberForOLAP;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ShareableROLAPDimension;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqe.xqejapi.IRSAPIValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The <code>RSAPIValue</code> class is a generic class in which specific base classes derive.
 */
public abstract class RSAPIValue extends RowValue
implements IRSAPIValue
{
	/**
	 * Marks the absence of a comparison column.
	 */
	static final int NO_COMPARISON_COLUMN_OFFSET = -1;

	/**
	 * Equals the -1 that the constructor stores in mAncestorRowsetId, which stays there until
	 * setAncestorRowsetId is called.
	 */
	public static final int NO_ANCESTOR_ROWSET_ID = -1;

	/**
	 * Returned by getRowNumber and written only by setRowNumber, so it holds Java's default 0
	 * until a subclass sets it.
	 */
	private int mRowNumber;
	/**
	 * Starts at 0, the same value as NON_DETAIL_ROW_NUMBER, and is changed only through
	 * setDetailRowNumber.
	 */
	private int mDetailRowNumber;
	/**
	 * Together with mAncestorRowNumber, names the row in another rowset that this row belongs
	 * under.
	 */
	private int mAncestorRowsetId;
	private int mAncestorRowNumber;
	/**
	 * Column definitions from the rowset, indexed by the same ordinal as rowData and
	 * mCoercedColumnValues; transferValues reads value types and data types from them.
	 */
	RSAPIColumn[] mColumns;

	private RSAPIRowset mRowset;

	/**
	 * The array passed to RowValue is new, so its slots start as nulls. Every setColumnValue
	 * variant casts its slot to Value, so setColumnType must install a Value object in each column
	 * before any value is written.
	 */
	protected RSAPIValue(RSAPIRowset rowset)
	{
		super(new IValue[rowset.getNumColumns()]);
		// 0 equals NON_DETAIL_ROW_NUMBER.
		mDetailRowNumber = 0;
		// -1 equals NO_ANCESTOR_ROWSET_ID.
		mAncestorRowsetId = -1;
		mCoercedColumnValues = new IValue[rowset.getNumColumns()];
		// Store the column definitions.
		mColumns = rowset.getColumns();
		mRowset = rowset;
	}

	public int getDetailRowNumber()
	{
		return mDetailRowNumber;
	}

	/**
	 * <em>override ancestor getRowNumber</em>
	 */
	public int getRowNumber()
	{
		return mRowNumber;
	}

	/**
	 * Taken from the owning rowset rather than stored per row, so all rows of one rowset report
	 * the same id.
	 */
	public int getRowsetId()
	{
		return this.getRowset().getRowsetId();
	}

	protected void setDetailRowNumber(int detailRowNumber)
	{
		mDetailRowNumber = detailRowNumber;
	}

	protected void setRowNumber(int rowNumber)
	{
		mRowNumber = rowNumber;
	}

	protected void setAncestorRowNumber(int rowNumber)
	{
		mAncestorRowNumber = rowNumber;
	}

	protected void setAncestorRowsetId(int id)
	{
		mAncestorRowsetId = id;
	}

	public int getAncestorRowNumber()
	{
		return mAncestorRowNumber;
	}

	public int getAncestorRowsetId()
	{
		return mAncestorRowsetId;
	}

	/**
	 * This function states whether the value is a primitive.
	 *
	 * @return <code>false</code>
	 */
	public boolean isPrimitive()
	{
		return false;
	}

	public boolean isMetadata()
	{
		return false;
	}

	public boolean isResultSet()
	{
		return false;
	}

	public RSAPIRowset getRowset()
	{
		return mRowset;
	}

	/**
	 * An IValue source is forwarded to the IValue overload, so it is copied according to its kind.
	 * Any other object goes to Value.set, and null becomes a NULL state instead of being passed
	 * on.
	 */
	protected void assignColumnValue(IValue tValue,
	                                 Object object)
	{
		if (object instanceof IValue)
		{
			assignColumnValue(tValue, (IValue) object);
		}
		else
		{
			// The slot is cast to Value, so each column must already hold a Value subclass
			// installed by setColumnType.
			Value target = (Value) tValue;
			// A missing object sets the column value to null
			if (object == null)
			{
				target.setState(ValueState.NULL);
			}
			else
			{
				target.set(object);
			}
		}
	}

	/**
	 * A Value source is copied with copyFrom. Any other IValue is handed to set, and a null source
	 * only changes the state to NULL.
	 */
	protected void assignColumnValue(IValue tValue,
	                                 IValue sValue)
	{
		Value target = (Value) tValue;
		if (sValue == null)
		{
			target.setState(ValueState.NULL);
		}
		else
		{
			if (sValue instanceof Value)
			{
				target.copyFrom(sValue);
			}
			else
			{
				target.set(sValue);
			}
		}
	}

	/**
	 * Every row in this hierarchy reports the shared row type, whatever its columns hold.
	 */
	public IDataType getDataType()
	{
		return RowType.ROWTYPE;
	}

    /**
     * A row has no format of its own, so this throws. valueToXMLString reads formats from each
     * column value instead.
     */
    public FormatId getFormatId()
    {
		throw new XQERuntimeException((com.norbevia.xqe.exception.IMessageKey) XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL, new Object[]
		{
				this.getClass().getName() + ".getFormatId()"
		});
	}

	/**
	 * NON_DETAIL_COORDINATE is what getCellCoordinate returns in this class.
	 */
	public static final int NON_DETAIL_ROW_NUMBER = 0;
	public static final int NON_DETAIL_COORDINATE = -1;

	/**
	 * Attribute names that valueToXMLString uses for the format id and the format string.
	 */
	public static final String FORMATID = "formatId";
	public static final String FORMAT = "format";

	/**
	 * Fills only the columns whose ordinals are listed, in list order, from one context. An ERROR
	 * value marks every listed column as an error. A NOT_APPLICABLE value or a not-applicable
	 * group body marks them N/A. Otherwise the column's value type chooses the path: the whole
	 * member, a null, an intrinsic property, a custom property, or obtainSourceValue.
	 */
	protected void transferValues(final RSAPIDataset dataset, final RSAPIDataItem dataItem, final ArrayList<Integer> ordinals, final ContextBase value)
	{
		IValue sourceValue = null;

		// Stays OK for member contexts; only a value context replaces it with its value's state.
		ValueState valueState = ValueState.OK;
		ContextMember contextMember;

		if (value.contextIsAValue())
		{
			contextMember = value.getContextMember();
			Value v = (Value) ((ContextValue) value).getValue();
			// A member property value carries its member. A ContextMember is built from it so that
			// custom-property and intrinsic columns can still look up member data.
			if (contextMember == null && v instanceof IMemberPropertyValue)
			{
				// We need the ContextMember for searching properties
				contextMember = new ContextMember();
				contextMember.setMember(((IMemberPropertyValue) v).getMember());
			}
			valueState = v.getState();
		}
		else
		{
			// A null member context is turned into a Java null, so every later branch needs only
			// the one null test.
			contextMember = (ContextMember) value;
			if (contextMember.isNull())
			{
				contextMember = null;
			}
		}

		String cubeName = null;
		boolean needToRemoveCubeName = false;
		// Only members of shareable dimensions set a cube name. The flag returned here goes to
		// removeCurrentCubeName in the finally block, so the setting is cleared even when a column
		// throws.
		if (contextMember != null && contextMember.getDimension() != null && contextMember.getDimension().isShareable())
		{
			cubeName = contextMember.getCubeNameFromDataSourceProperties();
			needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cubeName);
		}

		// Column definitions indexed by ordinal; each listed ordinal must be less than the row's
		// column count.
		RSAPIColumn[] columnInfo = getColumnInfo();
		try
		{
			for (int i = 0; i < ordinals.size(); i++)
			{
				int ordinal = ordinals.get(i).intValue();
				// An error or not-applicable state is copied into the column
				// instead of the actual value.
				if (valueState == ValueState.ERROR)
				{
					setColumnValueToError(ordinal);
				}
				else if (dataItem.isNotApplicableGroupbody() || valueState == ValueState.NOT_APPLICABLE)
				{
					setColumnValueToNA(ordinal);
				}
				else
				{
					IDataType dType = columnInfo[ordinal].getUnadjustedDataType();
					RSAPIColumn.ValueTypeEnum valueType = columnInfo[ordinal].getValueType();

					// A MEMBER column whose slot holds a MemberRSAPIValue takes the whole member.
					// A MEMBER column with any other slot falls to the intrinsic-property branch
					// below and is treated by its data type.
					if (valueType == RSAPIColumn.ValueTypeEnum.MEMBER && rowData[ordinal] instanceof MemberRSAPIValue)
					{
						rowData[ordinal].copyFrom(contextMember);
					}
					else if (valueType == RSAPIColumn.ValueTypeEnum.RETURN_NULL_STRING)
					{
						setColumnValueToNull(ordinal);
					}
					else if (valueType == RSAPIColumn.ValueTypeEnum.INTRINSIC_PROPERTY || valueType == RSAPIColumn.ValueTypeEnum.MEMBER)
					{
						transferIntrinsicProperty(dataset, dataItem, value, columnInfo[ordinal], contextMember, ordinal, dType);
					}
					else
					{
						// With no member, even a CUSTOM_PROPERTY column falls back to
						// obtainSourceValue, because there is no member to ask for the property.
						if (contextMember == null || valueType != RSAPIColumn.ValueTypeEnum.CUSTOM_PROPERTY)
						{
							sourceValue = obtainSourceValue(dataset, dataItem, ordinal, value);

							setColumn(ordinal, sourceValue);
						}
						else
						{
							// Copy the member's custom property into the column
							String propertyName = columnInfo[ordinal].getBaseRefDataItem().getPropertyName();
							// The property name comes from the column's base data item. A property
							// the member lacks leaves the column null.
							Object propertyValue = contextMember.getProperty(propertyName);

							if (propertyValue == null)
							{
								setColumnValueToNull(ordinal);
							}
							else
							{
								try
								{
									// A variant value that cannot be set is rethrown as a runtime
									// error that names the data item.
									setColumnValue(ordinal, getPropertyValue(ordinal, dataset, propertyName, propertyValue));
								}
								catch (VariantValueMethodNotImplementedException e)
								{
									throw new XQERuntimeException(XQEMessageKeys.RSA_InvalidDataTypeVariant, e, dataItem.getName());
								}
							}
						}
					}
				}
			}
		}
		finally
		{
			ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
		}
	}

	/**
	 * Writes one intrinsic-property column. The branch is chosen by identity: the column's
	 * unadjusted data type is compared with the default singleton of each property type. Most
	 * branches write null for query calculations or when there is no member. Qualifying DMR
	 * members take names from their original member. A data type that matches no branch leaves the
	 * column as it was.
	 */
	private void transferIntrinsicProperty(final RSAPIDataset dataset, final RSAPIDataItem dataItem, final ContextBase value, RSAPIColumn column, ContextMember contextMember, int ordinal, IDataType dType)
	{
		String cubeName = null;
		boolean needToRemoveCubeName = false;

		// Set the current cube name before any processing because the lookups below use it.
		if (contextMember != null && contextMember.getDimension() != null && contextMember.getDimension().isShareable())
		{
			// cubeName is also passed to the set…V5UniqueName helpers, which switch to per-cube
			// names when it is non-null.
			cubeName = contextMember.getCubeNameFromDataSourceProperties();
			needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cubeName);
		}

		try
		{
			// Caption and member columns share this branch. The order is: data item name for a
			// query calculation; the measure context itself when there is no member; extended
			// calculated caption; calculated caption (original caption for ROLAP); plain caption.
			if (dType == MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE || dType == MemberType.MEMBERTYPE)
			{
				if (value.isQueryCalculation())
				{
					// A query calculation uses the name of the data item as its caption.
					setColumnValue(ordinal, dataItem.getName());
				}
				else
				{
					if (contextMember == null && dataItem.isGroupbodyMeasure())
					{
						// Measure should just return the caption of itself
						setColumnValue(ordinal, value);
					}
					else if (contextMember == null)
					{
						setColumnValueToNull(ordinal);
					}
					else
					{
						if (contextMember.isExtendedCalculatedMember())
						{
							setColumnValue(ordinal, contextMember.getExtendedCalculatedMemberCaption());
						}
						else if (contextMember.isCalculatedMember())
						{
							if (contextMember.isROLAP())
							{
								setColumnValue(ordinal, contextMember.getOriginalMemberCaption());
							}
							else
							{
								setColumnValue(ordinal, contextMember.getCaption());
							}
						}
						else
						{
							setColumnValue(ordinal, contextMember.getCaption());
						}
					}
				}
			}
			else if (dType == CurrencyCodeType.DEFAULTCURRENCYCODETYPE)
			{
				// The currency code column is always null in this path.
				setColumnValueToNull(ordinal);
			}
			else if (dType == DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE)
			{
				// Relational crosstab datasets also get null here. The level and member
				// unique-name branches below have no such test.
				if (value.isQueryCalculation() || contextMember == null || dataset.forXtabRelational())
				{
					// The dimension unique name is null for query calculations.
					setColumnValueToNull(ordinal);
				}
				else
				{
					// When useResolveDMRMember is true but getResolvedDMRMember finds no original
					// member (for example, a DMR measure that is not an IDMRMemberForOLAP), the
					// column becomes null.
					if (useResolveDMRMember(contextMember))
					{
						IMember origMember = getResolvedDMRMember(contextMember);
						if (origMember != null)
						{
							String v5DimensionUniqueName = origMember.getLevel().getHierarchy().getDimension().getV5UniqueName();
							setColumnValue(ordinal, v5DimensionUniqueName);
						}
						else
						{
							setColumnValueToNull(ordinal);
						}
					}
					else
					{
						// A relational measure's dimension name is derived from its own unique
						// name by CubeWrapper. Any other member takes it from its level's
						// hierarchy, per cube when a cube name is set.
						if (contextMember.isRelational() && contextMember.isMeasure() && contextMember.getV5UniqueName() != null)
						{
							String memberDimensionV5UN = contextMember.getV5UniqueName();
							String measureDimensionV5UN = null;
							if (memberDimensionV5UN != null)
							{
								measureDimensionV5UN = CubeWrapper.getMeasureDimensionV5UniqueName(memberDimensionV5UN);
							}

							setColumnValue(ordinal, measureDimensionV5UN);
						}
						else
						{
							setDimensionV5UniqueName(contextMember, ordinal, cubeName);
						}
					}
				}
			}
			else if (dType == HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE)
			{
				if (value.isQueryCalculation() || contextMember == null || dataset.forXtabRelational())
				{
					// The hierarchy unique name is null for query calculations.
					setColumnValueToNull(ordinal);
				}
				else
				{
					if (useResolveDMRMember(contextMember))
					{
						IMember origMember = getResolvedDMRMember(contextMember);
						if (origMember != null)
						{
							String v5HierarchyUniqueName = origMember.getLevel().getHierarchy().getV5UniqueName();
							setColumnValue(ordinal, v5HierarchyUniqueName);
						}
						else
						{
							setColumnValueToNull(ordinal);
						}
					}
					else if ((contextMember.isRelational() && contextMember.isMeasure() && contextMember.getV5UniqueName() != null) || (cubeName == null && contextMember.getLevel() != null && contextMember.getLevel().getHierarchy().getV5UniqueName() == null))
					{
						if (contextMember.getV5UniqueName() == null && contextMember.getLevel().getHierarchy().getV5UniqueName() == null)
						{
							setDimensionV5UniqueName(contextMember, ordinal, cubeName);
						}
						else
						{
							String memberDimensionV5UN = contextMember.getV5UniqueName();
							String measureDimensionV5UN = null;
							if (memberDimensionV5UN != null)
							{
								measureDimensionV5UN = CubeWrapper.getMeasureDimensionV5UniqueName(memberDimensionV5UN);
							}

							setColumnValue(ordinal, measureDimensionV5UN);
						}
					}
					else
					{
						setHierarchyV5UniqueName(contextMember, ordinal, cubeName);
					}
				}
			}
			else if (dType == LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE)
			{
				if (value.isQueryCalculation() || contextMember == null)
				{
					// The level unique name is null for query calculations.
					setColumnValueToNull(ordinal);
				}
				else
				{
					if (useResolveDMRMember(contextMember))
					{
						IMember origMember = getResolvedDMRMember(contextMember);
						if (origMember != null)
						{
							setLevelV5UniqueName(origMember, ordinal, null);
						}
						else
						{
							setColumnValueToNull(ordinal);
						}
					}
					else if (((contextMember.getHierarchy() != null) && contextMember.getHierarchy().isParentChild()) || (contextMember.isCalculatedMember() && (!CalculatedMember.getQSReturnCalculatedMemberLUN() || !contextMember.isROLAPCalculatedMember())) || (contextMember.isRelational() && contextMember.isMeasure()))
					{
						setColumnValueToNull(ordinal);
					}
					else
					{
						setLevelV5UniqueName(contextMember, ordinal, cubeName);
					}
				}
			}
			else if (dType == MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE)
			{
				if (value.isQueryCalculation() || contextMember == null)
				{
					// The member unique name is null for query calculations.
					setColumnValueToNull(ordinal);
				}
				else
				{
					if (useResolveDMRMember(contextMember))
					{
						IMember origMember = getResolvedDMRMember(contextMember);
						if (origMember != null)
						{
							setColumnValue(ordinal, origMember);
						}
						else
						{
							setColumnValueToNull(ordinal);
						}
					}
					else
					{
						setColumnValue(ordinal, (Object) contextMember);
					}
				}
			}
			else if (dType == LevelLabelType.DEFAULTLEVELLABELTYPE)
			{
				// Null also for parent-child hierarchies. This test calls getHierarchy() on the
				// member directly.
				if (value.isQueryCalculation() || contextMember == null || contextMember.getHierarchy().isParentChild())
				{
					// The level label is null for query calculations and parent-child hierarchies.
					setColumnValueToNull(ordinal);
				}
				else
				{
					// Members backed by an IDMRMember read the level's V5 name through a DMRLevel
					// cast. All others use the level caption.
					IMember refMember = contextMember.getMember();
					if (refMember != null && refMember instanceof IDMRMember)
					{
						setColumnValue(ordinal, ((DMRLevel) contextMember.getLevel()).getV5Name());
					}
					else
					{
						setColumnValue(ordinal, contextMember.getLevel().getCaption());
					}
				}
			}
			else if (dType == LevelNumberType.LEVELNUMBERTYPE)
			{
				if (value.isQueryCalculation() || contextMember == null)
				{
					// The level number is null for query calculations.
					setColumnValueToNull(ordinal);
				}
				else
				{
					// For calculated members: null when the setting is on and the hierarchy is
					// parent-child. The level index is used for extended calculated members, ROLAP
					// calculated members with the setting on, or relational crosstab datasets.
					// Otherwise null.
					if (contextMember.isCalculatedMember())
					{
						boolean bQSReturnCalculatedMemberLUN = CalculatedMember.getQSReturnCalculatedMemberLUN();
						if (bQSReturnCalculatedMemberLUN && contextMember.getHierarchy() != null && contextMember.getHierarchy().isParentChild())
						{
							setColumnValueToNull(ordinal);
						}
						else
						{
							if (contextMember.isExtendedCalculatedMember() || (bQSReturnCalculatedMemberLUN && contextMember.isROLAPCalculatedMember()) || dataset.forXtabRelational())
							{
								setColumnValue(ordinal, contextMember.getLevel().getIndex());
							}
							else
							{
								setColumnValueToNull(ordinal);
							}
						}
					}
					else
					{
						// A non-calculated member without a level leaves the column as it was.
						if (contextMember.getLevel() != null)
						{
							setColumnValue(ordinal, contextMember.getLevel().getIndex());
						}
					}
				}
			}
			else if (dType == ParentLevelNumberType.DEFAULTPARENTLEVELNUMBERTYPE)
			{
				if (value.isQueryCalculation() || contextMember == null)
				{
					// The parent level number is null for query calculations.
					setColumnValueToNull(ordinal);
				}
				else
				{
					// Holds the member object, not a number. It is the resolved original member
					// for qualifying DMR members, null for relational measures, and the context
					// member otherwise. A null here writes a null column.
					Object columnValue = null;
					if (useResolveDMRMember(contextMember))
					{
						columnValue = getResolvedDMRMember(contextMember);
					}
					else if (contextMember.isRelational() && contextMember.isMeasure())
					{
						columnValue = null;
					}
					else
					{
						columnValue = contextMember;
					}
					if (columnValue == null)
					{
						setColumnValueToNull(ordinal);
					}
					else
					{
						setColumnValue(ordinal, columnValue);
					}
				}
			}
			else if (dType == MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE)
			{
				if (value.isQueryCalculation() || contextMember == null)
				{
					// The member description is null for query calculations.
					setColumnValueToNull(ordinal);
				}
				else
				{
					setColumnValue(ordinal, (Object) contextMember);
				}
			}
			else if (dType == ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE)
			{
				if (value.isQueryCalculation() || contextMember == null)
				{
					// The parent unique name is null for query calculations.
					setColumnValueToNull(ordinal);
				}
				else
				{
					Object columnValue = null;
					if (useResolveDMRMember(contextMember))
					{
						columnValue = getResolvedDMRMember(contextMember);
					}
					else if (contextMember.isRelational() && contextMember.isMeasure())
					{
						columnValue = null;
					}
					else
					{
						columnValue = contextMember;
					}
					if (columnValue == null)
					{
						setColumnValueToNull(ordinal);
					}
					else
					{
						setColumnValue(ordinal, columnValue);
					}
				}
			}
			else if (dType == QueryItemModelIDType.DEFAULTQUERYITEMMODELIDTYPE)
			{
				// Taken from the column's metadata rather than the context, so it is filled even
				// for query calculations. Without a metadata reference the column is left as it
				// was.
				IMetadata metadataRef = column.getMetadataReference();

				if (metadataRef != null)
				{
					setColumnValue(ordinal, metadataRef.toString());
				}
			}
			else if (dType == BusinessKeyType.DEFAULTBUSINESSKEYTYPE)
			{
				// The business key is read from the member; query calculations and missing members
				// give null.
				if (value.isQueryCalculation() || contextMember == null)
				{
					setColumnValueToNull(ordinal);
				}
				else
				{
					setColumnValue(ordinal, contextMember.getBusinessKeyValue());
				}
			}
			else if (dType == MemberRollupType.DEFAULTMEMBERROLLUPTYPE)
			{
				// Measures and missing members get null. "Computed" is written for a query
				// calculation or a member context that is calculated, and "Rollup" otherwise. A
				// member obtained from a property value is not a member context, so it gets
				// "Rollup".
				if (contextMember == null || contextMember.isMeasure())
				{
					setColumnValueToNull(ordinal);
				}
				else
				{
					boolean isCalculated = false;
					if (value.isQueryCalculation())
					{
						isCalculated = true;
					}
					else if (value.contextIsAMember())
					{
						if (((ContextMember) value).isCalculatedMember())
						{
							isCalculated = true;
						}
					}
					if (isCalculated)
					{
						setColumnValue(ordinal, "Computed");
					}
					else
					{
						setColumnValue(ordinal, "Rollup");
					}
				}
			}
		}
		finally
		{
			ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
		}
	}

	/**
	 * With a cube name, the level must be an IROLAPLevel and its per-cube name is used. Without
	 * one, a missing member or level passes a null string to the column's set.
	 */
	private void setLevelV5UniqueName(IMember member, int ordinal, String cubeName)
	{
		String levelV5UniqueName = null;
		if (cubeName != null)
		{
			levelV5UniqueName = ((IROLAPLevel) member.getLevel()).getV5UniqueName(cubeName);
		}
		else if (member != null && member.getLevel() != null)
		{
			levelV5UniqueName = member.getLevel().getV5UniqueName();
		}
		setColumnValue(ordinal, levelV5UniqueName);
	}

	/**
	 * Starts from an empty string, so a member without a level writes "" here, unlike the level
	 * helper, which writes null. With a cube name the hierarchy must be an IROLAPHierarchy.
	 */
	private void setHierarchyV5UniqueName(IMember member, int ordinal, String cubeName)
	{
		String v5HierarchyName = "";
		if (cubeName != null)
		{
			v5HierarchyName = ((IROLAPHierarchy) member.getLevel().getHierarchy()).getV5UniqueName(cubeName);
		}
		else if (member.getLevel() != null)
		{
			v5HierarchyName = member.getLevel().getHierarchy().getV5UniqueName();
		}
		setColumnValue(ordinal, v5HierarchyName);
	}

	/**
	 * Same pattern as the hierarchy helper: the dimension must be a ShareableROLAPDimension when a
	 * cube name is given, and a member without a level writes an empty string.
	 */
	private void setDimensionV5UniqueName(IMember member, int ordinal, String cubeName)
	{
		String dimV5UniqueName = "";
		if (cubeName != null)
		{
			dimV5UniqueName = ((ShareableROLAPDimension) member.getLevel().getHierarchy().getDimension()).getV5UniqueName(cubeName);
		}
		else if (member.getLevel() != null)
		{
			dimV5UniqueName = member.getLevel().getHierarchy().getDimension().getV5UniqueName();
		}
		setColumnValue(ordinal, dimV5UniqueName);
	}

	private Object getPropertyValue(int ordinal, final RSAPIDataset dataset, String propertyName, Object propertyValue) {
		// Only the business-key property named below is rewritten from a member unique name by
		// UniqueNameGenerator. This happens for date columns, or for any column when the dataset
		// does not use the unique name as the business key. The value must then be a String. All
		// other properties are returned unchanged.
		IDataType columnDataType = getColumn(ordinal).getDataType();
		// Convert the MUN of a date level to the SAP business key
		if ("SAP_BUSINESS_KEY".equals(propertyName) && columnDataType.isDate())
		{
			propertyValue = UniqueNameGenerator.getSAPBusinessKeyFromMUN((String)propertyValue);
		}
		else if( "SAP_BUSINESS_KEY".equals(propertyName) && !dataset.isUseSAPMUNAsBusinessKey() ) //not SAP source
		{
			propertyValue = UniqueNameGenerator.getSAPBusinessKeyFromMUN((String)propertyValue);
		}
		return propertyValue;
	}

	/**
	 * A member context yields its caption: a wrapper's changed caption, the data item name, a DMR
	 * raw caption value, or the base or member caption. A value context yields its own value. When
	 * the value's type differs from the data item's type but is compatible, it is coerced into a
	 * cached per-column object.
	 */
	private IValue obtainSourceValue(RSAPIDataset dataset, final RSAPIDataItem dataItem, int ordinal, final ContextBase contextBase)
	{
		IValue value = null;
		if (contextBase instanceof ContextMember)
		{
			// A member yields its caption as a string value
			value = DataValueFactory.createStringValue();

			if (contextBase instanceof ContextMemberWrapper)
			{
				ContextMemberWrapper wrapper = (ContextMemberWrapper) contextBase;
				// A changed caption on a wrapper wins over every other rule and returns at once.
				if (wrapper.getChangedMemberCaption() != null)
				{
					((StringValue) value).set(wrapper.getCaption());
					return value;
				}
			}

			if (contextBase.isQueryCalculation() || getReturnDataItemNameInPartialDataset(dataset, contextBase))
			{
				((StringValue) value).set(dataItem.getName());
			}
			else
			{
				final IMember baseMember = ((ContextMember) contextBase).getBaseMember();
				// A DMR level that asks for raw data returns the caption value in its own type
				// instead of turning it into a string.
				if (baseMember != null && baseMember instanceof DMRMember && ((DMRLevel) ((DMRMember) baseMember).getLevel()).needReturnRawData())
				{
					final Value capVal = ((DMRMember) baseMember).getCaptionValue();
					return (IValue) capVal.copy();
				}
				else
				{
					final ContextMember member = (ContextMember) contextBase;
					// ROLAP members use the base member's caption, not the context member's
					// caption.
					if (member.isROLAP())
					{
						// for ROLAP, use the actual member's caption instead of its caption property
						((StringValue) value).set(member.getBaseMember().getCaption());
					}
					else
					{
						((StringValue) value).set(((ContextMember) contextBase).getCaption());
					}
				}
			}
		}
		else
		{
			// A value whose type differs from the data item's type is coerced
			// into the column's cached value object when the types are compatible.
			ContextValue contextValue = (ContextValue) contextBase;
			// The cached column object is returned in a null state. Because the object is shared
			// by later calls for this ordinal, the next coercion overwrites that state.
			if (contextValue == null)
			{
				value = getValueObjectForColumn(ordinal);
				value.setNull();
			}
			else
			{
				// A null context or a Value not in OK state passes through unconverted, so its
				// state reaches the column.
				boolean isOk = !contextValue.isNull();
				if (isOk && contextValue.getValue() instanceof Value)
				{
					isOk = ((Value) contextValue.getValue()).isOK();
				}
				// Types are compared by identity. A different but compatible type is copied into
				// the column's cached object of the data item's type, provided the column
				// references a data item.
				if (isOk && dataItem.getDataType() != contextValue.getValue().getDataType())
				{
					if (getColumnRefDIDataType(ordinal) != null && DataTypeComparator.areCompatibleDataTypes(contextValue.getValue().getDataType(), dataItem.getDataType()))
					{
						value = getValueObjectForColumn(ordinal);
						IValue contextActualValue = contextValue.getValue();
						// When the cached object is a member string property and the source is
						// not, the source is returned directly instead of copied.
						if (value instanceof MemberStringPropertyValue && !(contextActualValue instanceof MemberStringPropertyValue))
						{
							value = contextActualValue;
						}
						else
						{
							try
							{
								// If the conversion fails, the unconverted source is used and the
								// error is not raised.
								value.copyFrom(contextActualValue);
							}
							catch (ValueConversionException e)
							{
								value = contextActualValue;
							}
						}
					}
					else
					{
						// Incompatible types, or a column with no referenced data item, keep the
						// source value unchanged.
						value = contextValue.getValue();
					}
				}
				else
				{
					value = contextValue.getValue();
				}
			}
		}
		return value;
	}

	public boolean isNumeric()
	{
		return false;
	}

	/**
	 * XML output is left to each subclass's toXMLString.
	 */
	public void toXML(XMLWriter xmlWriter)
	{
		toXMLString(xmlWriter);
	}

	public abstract void toXMLString(XMLWriter xmlWriter);

	/**
	 * Rows cannot be copied through this method; copyColumnValues copies column by column instead.
	 */
	public void copyFrom(IValue dValue) throws ValueMethodNotImplementedException
	{
		throw new ValueMethodNotImplementedException(this.getClass().getName() + ".copyFrom(Value dValue)");
	}

	/**
	 * Rows of this hierarchy are not read from or written to a stream here. Both directions throw
	 * an IOException that names the concrete class.
	 */
	public void decode(XDataContext context, DataInput iStream) throws IOException
	{
		throw new IOException("Reading unknown type:" + this.getClass().getName());
	}

	public void encode(XDataContext context, DataOutput oStream) throws IOException
	{
		throw new IOException("Writing unknown type:" + this.getClass().getName());
	}

	/**
	 * Returns whether this data set or its embedded data sets contain list reports.
	 */
	public abstract boolean isListReport();

	/**
	 * Nulls every column. Each slot must already hold a Value.
	 */
	protected void setColumnsNull()
	{
		for (int i = getNumColumns() - 1; i >= 0; i--)
		{
			setColumnValueToNull(i);
		}
	}

	/**
	 * Replaces the value object held for a column rather than its content, so later setColumnValue
	 * calls write into this object.
	 */
	protected void setColumnType(int ordinal, // IN parameter.
	                             IValue value // IN parameter.
	)
	{
		rowData[ordinal] = value;
	}

	/**
	 * The int overload is used for level indexes.
	 */
	protected void setColumnValue(int ordinal, // IN parameter.
	                              int object // IN parameter.
	)
	{
		((Value) rowData[ordinal]).set(object);
	}

	/**
	 * Assignment follows the rules in assignColumnValue for IValue sources.
	 */
	protected void setColumnValue(int ordinal, // IN parameter.
	                              IValue value // IN parameter.
	)
	{
		assignColumnValue(rowData[ordinal], value);
	}

	protected void setColumnValue(int ordinal, // IN parameter.
								  Object object // IN parameter.
												)
	{
		assignColumnValue(rowData[ordinal], object);
	}

	/**
	 * Copies all column values from another row.
	 *
	 * @param row The row to be copied.
	 */
	protected void copyColumnValues(RSAPIRow row)
	{
		// Loops over this row's column count, so the source row must have at least as many
		// columns.
		for (int i = 0; i < getNumColumns(); i++)
		{
			assignColumnValue(rowData[i], row.getColumn(i));
		}
	}

	/**
	 * Sets only the state of the existing object; the object stays in place for reuse.
	 */
	protected void setColumnValueToNull(int ordinal // IN parameter.
	)
	{
		((Value) rowData[ordinal]).setNull();
	}

	protected void setColumnValueToNA(int ordinal) // IN parameter.
	{
		((Value) rowData[ordinal]).setState(ValueState.NOT_APPLICABLE);
	}

	protected void setColumnValueToError(int ordinal) // IN parameter.
	{
		((Value) rowData[ordinal]).setState(ValueState.ERROR);
	}

	/**
	 * Returns the number of columns in the row value.
	 *
	 * @return int The number of columns.
	 */
	public int getNumColumns()
	{
		// Returns 0 when the column array is null.
		if (rowData == null)
		{
			return 0;
		}
		return rowData.length;
	}

	/**
	 * Compares this row to another row column by column.
	 *
	 * @param object An object of the RowValue class.
	 * @return int The result of the first non-equal column comparison, 0 if all columns are equal,
	 *         or -1 if the rows have a different number of columns.
	 */
	public int compareTo(Object object) throws XQERuntimeException
	{
		// Returns the first non-zero column comparison. For example, rows (1, "a") and (1, "b")
		// tie on column 0 and return column 1's result. Rows of different lengths return -1
		// whichever row is longer.
		int result = 0;
		// The argument must be a RowValue; the cast fails for anything else.
		IValue[] iValues = ((RowValue) object).getColumns();

		if (rowData.length != iValues.length)
		{
			// If the two RSAPIValues have different number of columns,
			// return -1
			return -1;
		}

		for (int i = 0; i < rowData.length; i++)
		{
			result = rowData[i].compareTo(iValues[i]);
			if (result != 0)
			{
				break;
			}
		}

		return result;

	}

	/**
	 * Returns the live column object held by the row.
	 */
	public IValue getColumn(int i)
	{
		return rowData[i];
	}

	/**
	 * Returns the internal array itself, so changes made by a caller change this row.
	 */
	public IValue[] getColumns()
	{
		return rowData;
	}

	/**
	 * A null string goes straight to Value.set and skips the NULL-state handling in
	 * assignColumnValue.
	 */
	protected void setColumnValue(int ordinal, // IN parameter.
	                              String object // IN parameter.
	)
	{
		((Value) rowData[ordinal]).set(object);
	}

	/**
	 * Per-column coercion targets of each column's data item type. They are created on first use
	 * by getValueObjectForColumn and reused on later calls.
	 */
	IValue[] mCoercedColumnValues;

	/**
	 * Indicates whether this RSAPIValue is a detail row
	 *
	 * @return <code>true</code> for detail rows and <code>false</code> otherwise.
	 */
	protected abstract boolean isDetailRow();

	/**
	 * Indicates whether this RSAPIValue is a row
	 *
	 * @return <code>true</code> for rows and <code>false</code> otherwise.
	 */
	protected abstract boolean isRow();

	/**
	 * Indicates whether this RSAPIValue is a cell
	 *
	 * @return <code>true</code> for cells and <code>false</code> otherwise.
	 */
	protected abstract boolean isCell();

	/**
	 * Returns the cell coordinate. This base implementation returns -1.
	 *
	 * @return <code>int</code> The coordinate for a cell value, otherwise -1.
	 */
	public int getCellCoordinate()
	{
		// Rows return NON_DETAIL_COORDINATE; cell subclasses supply a real coordinate.
		return NON_DETAIL_COORDINATE;
	}

	/**
	 * Writes a Value as a <code>value</code> XML element.
	 *
	 * @param value The value from which to extract the attributes.
	 * @param columnInfo	The column information, may be null.
	 * @param writer The writer for the output.
	 */
	protected void valueToXMLString(Value value, RSAPIColumn columnInfo, XMLWriter writer)
	{
		// Writes the element without the datatype attribute.
		valueToXMLString(value, columnInfo, writer, false);
	}

	/**
	 * Writes a Value as a <code>value</code> XML element. A valid value gets the attribute v plus
	 * optional attributes qItemModelRef, formatId, format, datatype, currency, unitOfMeasure, p and s.
	 * An invalid value gets its state and, where applicable, its format.
	 *
	 * @param value The value from which to extract the attributes.
	 * @param columnInfo	The column information, may be null.
	 * @param writer The writer for the output.
	 * @param valueInfo If true, the name of the data type is written for the value
	 */
	protected void valueToXMLString(Value value, RSAPIColumn columnInfo, XMLWriter writer, boolean valueInfo)
	{
		// Opens one value element, resolves the format, and then writes either the state path or
		// the full value path; each path closes the element.
		String valueString;
		String formatString = null;
		String formatStringId = null;

		writer.beginElement("value", -1);

		FormatService formatService = FormatService.getInstance();

		// The value's own format wins. An absent, invalid or empty format id falls back to the
		// column's format when columnInfo is given.
		if ((null != formatService))
		{
			FormatId id = value.getFormatId();
			formatString = formatService.retrieveFormatString(id);
			formatStringId = formatService.getFormatStringId(id);
			if ((id == null || id.equals(FormatId.INVALID_FORMAT_FID) || id.equals(FormatId.EMPTY_FORMAT_FID)))
			{
				if (columnInfo != null)
				{
					formatString = columnInfo.getFormat();
					formatStringId = columnInfo.getFormatIDString();
				}
			}
		}

		// A value that is not OK is written as its state plus, where applicable, its format.
		if (!value.isOK())
		{
			// The state is written as the element's content marker.
			value.getState().writeRSAPIValueState(writer);
			// A null value only gets a format when the format handles missing values.
			if (!value.isNull() || (formatString != null && formatString.contains("whenMissing")))
			{
				// A null value gets format attributes only when its format string contains
				// whenMissing. A format id of "0" is not written in this path, though the
				// valid-value path below writes any non-null id.
				if ((formatStringId != null) && (!formatStringId.equals("0")))
				{
					writer.attribute(FORMATID, formatStringId);
					writer.attribute(FORMAT, formatString);
				}
			}
			writer.endElement();
		}
		else
		{
			IDataType dataType = value.getDataType();

			// Exact numerics that are not floating-point decimals are written with
			// getUnscaledString. The scale goes out separately in the s attribute when it is
			// non-zero.
			if (dataType instanceof ExactNumericType && !dataType.isFloatingPointDecimal())
			{
				valueString = ((ExactNumericValue) value).getUnscaledString();
			}
			else
			{
				valueString = value.toString(writer);
			}

			// Output the value attribute.
			writer.attribute("v", valueString);
			// Output the query item reference attribute.
			if (columnInfo != null && columnInfo.getQueryItemModelId() != null)
			{
				// Links the value to its query item model when the column knows one.
				writer.attribute("qItemModelRef", columnInfo.getQueryItemModelId());
			}

			if (formatString != null)
			{
				// Output the optional format information.
				if ((formatStringId != null))
				{
					writer.attribute(FORMATID, formatStringId);
				}
				writer.attribute(FORMAT, formatString);
			}
			if (valueInfo)
			{
				writer.attribute("datatype", dataType.getTypeName());
			}

			// For numeric values, output the currency when the format is empty or a currency format.
			if ((null != formatService) && (dataType.getSubType() == DataSubType.NUMERICTYPE))
			{
				// The currency is written only when the format is missing, empty or a currency
				// format. A unit of measure is written whenever the format service returns one.
				FormatId id = value.getFormatId();
				String currencyCode = formatService.getCurrencyCode(id);
				String unitOfMeasure = formatService.getUnitOfMeasure(id);

				// Example: a numeric value with a currency code and a percent-style format that
				// isCurrencyFormat rejects gets no currency attribute.
				if ((currencyCode != null) && ((formatString == null) || (0 == formatString.length()) || (formatString != null && V5NodeFormatResolver.isCurrencyFormat(formatString))))
				{
					writer.attribute("currency", currencyCode);
				}
				if (unitOfMeasure != null)
				{
					writer.attribute("unitOfMeasure", unitOfMeasure);
				}
			}
			if (dataType.hasPrecision())
			{
				// the dataType has precision
				boolean tracePrecision = false;
				// Precision is written for a double unless it is 15, for a float unless it is 7,
				// and always for the default decimal type. For any other type with precision, such
				// as a double precision of 15, nothing is written.
				if (dataType == DoubleType.DOUBLETYPE)
				{
					// don't print out precision for double when it is the default of 15
					if (dataType.getPrecision() != 15) // default precision
					{
						tracePrecision = true;
					}
				}
				else if (dataType == FloatType.FLOATTYPE)
				{
					// don't print out precision for float when it is the default of 7
					if (dataType.getPrecision() != 7) // default precision
					{
						tracePrecision = true;
					}
				}
				else if (dataType == DecimalType.DEFAULT_DECIMALTYPE)
				{
					tracePrecision = true;
				}
				if (tracePrecision)
				{
					writer.attribute("p", dataType.getPrecision());
				}
			}
			// A scale of 0 is omitted, so an exact numeric without s has no decimal places.
			if (dataType.hasScale())
			{
				// the dataType has scale
				if (dataType.getScale() != 0)
				{
					writer.attribute("s", dataType.getScale());
				}
			}
			writer.endElement();
		}
	}

	/**
	 * Creates the cached object on first use from the column's data item type, so the column must
	 * reference a data item.
	 */
	private IValue getValueObjectForColumn(int ordinal)
	{
		if (mCoercedColumnValues[ordinal] != null)
		{
			return mCoercedColumnValues[ordinal];
		}
		mCoercedColumnValues[ordinal] = mColumns[ordinal].getBaseRefDataItem().getDataType().createValue();
		return mCoercedColumnValues[ordinal];
	}

	private RSAPIColumn[] getColumnInfo()
	{
		return mColumns;
	}

	/**
	 * Returns the original member only for a non-calculated, non-query-calculation
	 * IDMRMemberForOLAP. Otherwise it returns null, and callers write a null column.
	 */
	private IMember getResolvedDMRMember(ContextMember contextMember)
	{
		IMember member = contextMember.getMember();
		if ((member != null) && !contextMember.isCalculatedMember() && !contextMember.isQueryCalculation() && (member instanceof IDMRMemberForOLAP))
		{
			return ((IDMRMemberForOLAP) member).getOriginalMember();
		}
		return null;
	}

	// Decides whether unique names come from the original member behind a DMR member
	private boolean useResolveDMRMember(ContextMember contextMember)
	{
		// True for non-calculated DMR members that are measures using native V5 names, that are
		// IDMRMemberForOLAP, or that sit on a DMRLevel acting as a V5 level wrapper.
		IMember member = contextMember.getMember();
		if (member != null && member.isDMR() && !contextMember.isCalculatedMember() && !contextMember.isQueryCalculation())
		{
			if (member instanceof DMRMeasure)
			{
				DMRMeasure dmrMeasure = (DMRMeasure) member;
				if (dmrMeasure.useNativeV5Name())
				{
					return true;
				}
			}
			else if (member instanceof IDMRMemberForOLAP)
			{
				return true;
			}
			else
			{
				ILevel level = member.getLevel();
				if (level instanceof DMRLevel)
				{
					DMRLevel dmrLevel = (DMRLevel) level;
					if (dmrLevel.isV5LevelWrapper() == true)
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	private IDataType getColumnRefDIDataType(int ordinal)
	{
		// Null when the column references no data item, which stops obtainSourceValue from
		// coercing.
		RSAPIDataItem refDataItem = mColumns[ordinal].getBaseRefDataItem();
		if (null == refDataItem)
		{
			return null;
		}

		return refDataItem.getDataType();
	}

	private static boolean getReturnDataItemNameInPartialDataset(RSAPIDataset dataset, final ContextBase contextBase)
	{
		// True only for an OLAP query on a DMR report that has an empty edge and fewer than 3
		// edges, where the member is a DMRMeasure and the dataset asks for the data item name. The
		// context must be a ContextMember.
		return dataset.isForOLAPQuery() && dataset.forDMRReport() && dataset.hasEmptyEdge() && (dataset.getNumEdges() < 3) && (((ContextMember) contextBase).getMember() instanceof DMRMeasure) && dataset.getReturnDataItemNameInPartialDataset();
	}
}
