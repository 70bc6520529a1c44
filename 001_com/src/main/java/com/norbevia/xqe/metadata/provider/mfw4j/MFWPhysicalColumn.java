/*
 * Turns a physical column's model properties into an IDataType. The datatype name picks a default
 * type from a fixed table, and then the precision and scale read from the model refine it for
 * decimal, integer, interval and character types. Both the data type and nullability are read once
 * on first use and cached on the instance. The static constructDatatype can also be called
 * directly with values from elsewhere.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.BinaryType;
import com.norbevia.xqe.data.types.BlobType;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.ClobType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.data.types.HierarchyUniqueNameType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.data.types.LevelLabelType;
import com.norbevia.xqe.data.types.LevelNumberType;
import com.norbevia.xqe.data.types.LevelUniqueNameType;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.data.types.MeasureType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.NCharType;
import com.norbevia.xqe.data.types.NVarcharType;
import com.norbevia.xqe.data.types.ParentLevelNumberType;
import com.norbevia.xqe.data.types.ParentUniqueNameType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimeWithTZType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.types.TimestampWithTZType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.data.types.XmlType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IPhysicalMetadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MFWPhysicalColumn extends MFWPhysicalMetadata implements
		IPhysicalMetadata {
	/**
	 * Cached result of getDataTypeFromModel; null means it has not been read yet.
	 */
	protected IDataType dataType = null;
	private boolean mNullable = true;
	/**
	 * Separate flag because mNullable has no unread state; once it is set, isNullable never
	 * queries the model again.
	 */
	private boolean mNullableReadFromModel = false;

	public MFWPhysicalColumn(MFWMetadataConnection mfwConnection,
			MFWMultiRequestHandle[] mfwHandles) {
		super(mfwConnection, mfwHandles);
	}

	public IDataType getDataType() {
		if (dataType == null) {
			dataType = getDataTypeFromModel();
		}
		return dataType;
	}

	/**
	 * Reads datatype, precision and scale from the model. A missing precision or scale counts as
	 * 0, and the literal "zero" is also mapped to 0 before any parsing.
	 */
	protected IDataType getDataTypeFromModel() {
		IDataType datatype = null;
		String mfwPhysicalDatatype = queryValue(MFWModelRes.getInstance().RID_datatype);
		String mfwPhysicalPrecision = queryValue(MFWModelRes.getInstance().RID_precision);
		int precision = 0;
		if (mfwPhysicalPrecision != null) {
			if ("zero".equals(mfwPhysicalPrecision)) {
				precision = 0;
			} else {
				// Integer.valueOf parses numeric text such as "10" to 10, but any other
				// non-numeric text throws NumberFormatException.
				precision = Integer.valueOf(mfwPhysicalPrecision);
			}
		}
		String mfwPhysicalScale = queryValue(MFWModelRes.getInstance().RID_scale);
		int scale = 0;
		if (mfwPhysicalScale != null) {
			if ("zero".equals(mfwPhysicalScale)) {
				scale = 0;
			} else {
				scale = Integer.valueOf(mfwPhysicalScale);
			}
		}

		datatype = constructDatatype(mfwPhysicalDatatype, scale, precision);

		return datatype;
	}

	/**
	 * Looks up the default type for physicalType, then swaps it for a sized type chosen by
	 * identity with the default singletons. For example, "cclDTypeDecimal" with precision 10 and
	 * scale 2 yields getDecimalType(10, 2), while "cclDTypeString" with precision 0 keeps the
	 * default varchar type.
	 */
	public static IDataType constructDatatype(String physicalType, int scale,
			int precision) {

		// The lookup is case-sensitive, and a null name also finds nothing because HashMap allows
		// a lookup with a null key.
		IDataType dataType = DATA_TYPE_MAP.get(physicalType);

		// Unknown datatype names fail here instead of falling back to a variant type.
		if (dataType == null) {
			throw new XQERuntimeException();
		}

		// The == tests rely on the map holding these exact default instances; a new type that
		// needs sizing must be added both to the map and to this chain.
		if (dataType == DecimalType.DEFAULT_DECIMALTYPE) {
			dataType = DataTypeFactory.getDecimalType(precision, scale);
		} else if (dataType == SmallintType.SMALLINTTYPE) {
			// The integer kinds pass only scale to the factory; precision is ignored for them.
			dataType = DataTypeFactory.getSmallintType(scale);
		} else if (dataType == IntegerType.INTEGERTYPE) {
			dataType = DataTypeFactory.getIntegerType(scale);
		} else if (dataType == LongType.LONGTYPE) {
			dataType = DataTypeFactory.getLongType(scale);
		} else if (dataType == IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE) {
			// For intervals the precision value selects the interval qualifier rather than a
			// length.
			IntervalQualifier qualifier = IntervalYearMonthType
					.getQualifier(precision);
			dataType = DataTypeFactory.getIntervalYearMonthType(qualifier);
		} else if (dataType == IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE) {
			IntervalQualifier qualifier = IntervalDayTimeType
					.getQualifier(precision);
			dataType = DataTypeFactory.getIntervalDayTimeType(qualifier);
		} else if (dataType == NVarcharType.DEFAULTNVARCHARTYPE) {
			// A zero precision keeps the unsized default, since 0 is also what a missing precision
			// becomes.
			if (precision != 0) {
				dataType = DataTypeFactory.getNVarcharType(precision);
			}
		} else if (dataType == NCharType.DEFAULTNCHARTYPE) {
			if (precision != 0) {
				dataType = DataTypeFactory.getNCharType(precision);
			}
		} else if (dataType == VarcharType.DEFAULTVARCHARTYPE) {
			if (precision != 0) {
				dataType = DataTypeFactory.getVarcharType(precision);
			}
		}

		return dataType;
	}

	/**
	 * Maps model datatype names to default type instances in one unmodifiable table shared by
	 * every instance. Several names map to the same type, such as the two binary names, or the
	 * date-time and timestamp names.
	 */
	private static final Map<String, IDataType> DATA_TYPE_MAP = Collections
			.unmodifiableMap(new HashMap<String, IDataType>() {
				{
					put("cclDTypeBinary", BinaryType.BINARYTYPE);
					put("cclDTypeVarBinary", BinaryType.BINARYTYPE);
					put("cclDTypeString",
							VarcharType.DEFAULTVARCHARTYPE);
					put("cclDTypeBlob", BlobType.BLOBTYPE);
					put("cclDTypeTextBlob", ClobType.CLOBTYPE);
					put("cclDTypeBoolean", BooleanType.BOOLEANTYPE);
					put("cclDTypeDecimal",
							DecimalType.DEFAULT_DECIMALTYPE);
					put("cclDTypeFloat", FloatType.FLOATTYPE);
					put("cclDTypeDouble", DoubleType.DOUBLETYPE);
					put("cclDTypeInt16", SmallintType.SMALLINTTYPE);
					put("cclDTypeInt32", IntegerType.INTEGERTYPE);
					put("cclDTypeInt64", LongType.LONGTYPE);
					put("cclDTypeNChar", NCharType.DEFAULTNCHARTYPE);
					put("cclDTypeNVarChar",
							NVarcharType.DEFAULTNVARCHARTYPE);
					put("cclDTypeDate2", DateType.DATETYPE);
					put("cclDTypeTime2", TimeType.TIMETYPE);
					put("cclDTypeDateTime", TimestampType.TIMESTAMPTYPE);
					put("cclDTypeInterval2",
							IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE);
					put("cclDTypeYMInterval",
							IntervalYearMonthType.DEFAULT_INTERVALYEARMONTHTYPE);
					put("cclDTypeTimestamp2",
							TimestampType.TIMESTAMPTYPE);
					put("cclDTypeTimestampTZ",
							TimestampWithTZType.TIMESTAMPWITHTZTYPE);
					put("cclDTypeTimeTZ", TimeWithTZType.TIMEWITHTZTYPE);

					// Virtual Types
					put("cclDTypeVariant", VariantType.VARIANT);
					// An unknown model type maps to the same variant type as a declared variant.
					put("cclDTypeUnknown", VariantType.VARIANT);
					put("cclDTypeMemberUniqueName",
							MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE);
					put(
							"cclDTypeDimensionUniqueName",
							DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE);
					put("cclDTypeParentUniqueName",
							ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE);
					put(
							"cclDTypeHierarchyUniqueName",
							HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE);
					put("cclDTypeLevelUniqueName",
							LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE);
					put("cclDTypeMemberCaption",
							MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE);
					put("cclDTypeMemberType", MemberType.MEMBERTYPE);
					put("cclDTypeParentLevel",
							ParentLevelNumberType.DEFAULTPARENTLEVELNUMBERTYPE);
					put("cclDTypeLevelNumber",
							LevelNumberType.LEVELNUMBERTYPE);
					put("cclDTypeLevelLabel",
							LevelLabelType.DEFAULTLEVELLABELTYPE);
					put("cclDTypeMeasureItem",
							MeasureType.MEASURETYPE);

					// Special Types
					put("CCLDTYPEXML", XmlType.XMLTYPE);
					put("CCLDTYPEROW", RowType.ROWTYPE);
				}
			});

	/**
	 * Only the exact string "true" makes the column nullable; null or any other value gives false,
	 * and the answer is cached after the first query.
	 */
	public boolean isNullable() {
		if (!mNullableReadFromModel) {
			mNullable = "true".equals(queryValue(
					MFWConstant.RID_PHYSICAL_ISNULLABLE, new short[] {}));
			mNullableReadFromModel = true;
		}

		return mNullable;
	}
}
