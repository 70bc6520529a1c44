/*
 * Turns OData simple types into records that hold a type name, a category, precision, scale, size
 * and nullability. For properties, the MaxLength, Precision and Scale facets are read, with
 * defaults of -1, 256 and 0. Function parameters always use those defaults. Both paths end in
 * getDataTypeInfo, which matches the simple type by identity against a fixed list.
 */
package com.norbevia.mfwa4j.adaptorOData;

import org.odata4j.edm.EdmFunctionParameter;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;

/**
 * Maps OData simple types to MFW data type information.
 */
final class SimpleDataTypeConverter {

	/**
	 * Category codes. getDataTypeInfo produces only Numeric, String, Binary, Boolean and DateTime,
	 * and the loader tests only Numeric, to choose fact usage.
	 */
	public static final byte kOperandTypeUnknown = 0;
	public static final byte kOperandTypeUnsupported = 1;
	public static final byte kOperandTypeUnspecified = 2;
	public static final byte kOperandTypeBinary = 3;
	public static final byte kOperandTypeBlob = 4;
	public static final byte kOperandTypeBoolean = 5;
	public static final byte kOperandTypeDatabaseKey = 6;
	public static final byte kOperandTypeDate = 7;
	public static final byte kOperandTypeDateTime = 8;
	public static final byte kOperandTypeNull = 9;
	public static final byte kOperandTypeNumeric = 10;
	public static final byte kOperandTypeString = 11;
	public static final byte kOperandTypeTime = 12;
	public static final byte kOperandTypeTimeInterval = 13;
	public static final byte kOperandTypeTuple = 14;
	public static final byte kOperandTypeYMDInterval = 15;

	/**
	 * Result of one mapping. Its fields have no setters and are assigned only in the constructor.
	 */
	public static final class DataTypeInfo {
		private String mMFWType;
		private byte category;
		private int precision;
		private int scale;
		private int size;
		private boolean nullable;

		DataTypeInfo(String mfwType, byte typeCategory, int thePrecision, int theScale, int theSize, boolean isNullable) {
			mMFWType = mfwType;
			category = typeCategory;
			precision = thePrecision;
			scale = theScale;
			size = theSize;
			nullable = isNullable;
		}

		public String getTypeName() {
			return mMFWType;
		}

		public byte getTypeCategory() {
			return category;
		}

		public int getDefaultPrecision() {
			return precision;
		}

		public int getDefaultScale() {
			return scale;
		}

		public int getDefaultSize() {
			return size;
		}

		public boolean isNullable() {
			return nullable;
		}
	}

	/**
	 * The property's fully qualified type name is looked up as a simple type. A missing facet
	 * keeps its default: an Edm.String without MaxLength keeps -1, and an Edm.Decimal without
	 * Precision keeps 256.
	 */
	public static DataTypeInfo getMappingInfo(EdmProperty eProperty) {
		EdmType eType = eProperty.getType();
		String typeName = eType.getFullyQualifiedTypeName();
		EdmSimpleType<?> sType = EdmType.getSimple(typeName);

		int maxLength = -1;
		int precision = 256;
		int scale = 0;
		Integer maxLengthObj = eProperty.getMaxLength();

		if (maxLengthObj != null) {
			maxLength = maxLengthObj;
		}

		Integer precisionObj = eProperty.getPrecision();

		if (precisionObj != null) {
			precision = precisionObj;
		}

		Integer scaleObj = eProperty.getScale();

		if (scaleObj != null) {
			scale = scaleObj;
		}

		return getDataTypeInfo(sType, maxLength, precision, scale, eProperty.isNullable());
	}

	public static DataTypeInfo getMappingInfo(EdmFunctionParameter parameter) {
		EdmType eType = parameter.getType();
		Boolean isNullable = parameter.isNullable();

		// Parameters pass no facets, so strings get length -1 and decimals get precision 256. A
		// null nullable flag counts as not nullable.
		return getDataTypeInfo(EdmType.getSimple(eType.getFullyQualifiedTypeName()), -1, 256, 0, isNullable != null && isNullable);
	}

	private static DataTypeInfo getDataTypeInfo(EdmSimpleType<?> sType, int maxLength, int precision, int scale, boolean isNullable) {
		DataTypeInfo dtInfo = null;

		// Unmapped types yield null
		if ((sType == EdmSimpleType.INT16) || (sType == EdmSimpleType.SBYTE) || (sType == EdmSimpleType.BYTE)) {
			dtInfo = new DataTypeInfo("int16", kOperandTypeNumeric, 5, 0, 2, isNullable);
		} else if (sType == EdmSimpleType.INT32) {
			dtInfo = new DataTypeInfo("int32", kOperandTypeNumeric, 9, 0, 4, isNullable);
		} else if (sType == EdmSimpleType.INT64) {
			dtInfo = new DataTypeInfo("int64", kOperandTypeNumeric, 19, 0, 8, isNullable);
		} else if (sType == EdmSimpleType.STRING) {
			// The string length is stored as the precision, and the size is twice the length plus
			// two. MaxLength 50 gives a size of 102, and the default -1 gives 0.
			dtInfo = new DataTypeInfo("characterLength16", kOperandTypeString, maxLength, 0, (maxLength * 2) + 2, isNullable);
		} else if (sType == EdmSimpleType.BINARY) {
			dtInfo = new DataTypeInfo("binary", kOperandTypeBinary, 0, 0, maxLength, isNullable);
		} else if (sType == EdmSimpleType.BOOLEAN) {
			dtInfo = new DataTypeInfo("boolean", kOperandTypeBoolean, 0, 0, 2, isNullable);
		} else if (sType == EdmSimpleType.DECIMAL) {
			// The decimal size is half the precision, rounded down by integer division: precision
			// 18 gives 9 and the default 256 gives 128. The scale passes through unchanged.
			dtInfo = new DataTypeInfo("decimal", kOperandTypeNumeric, precision, scale, precision / 2, isNullable);
		} else if (sType == EdmSimpleType.SINGLE) {
			dtInfo = new DataTypeInfo("float32", kOperandTypeNumeric, 38, 0, 4, isNullable);
		} else if (sType == EdmSimpleType.DOUBLE) {
			dtInfo = new DataTypeInfo("float64", kOperandTypeNumeric, 38, 0, 8, isNullable);
		} else if (sType == EdmSimpleType.GUID) {
			// A GUID maps to binary with a fixed size of 16, regardless of maxLength.
			dtInfo = new DataTypeInfo("binary", kOperandTypeBinary, 0, 0, 16, isNullable);
		} else if (sType == EdmSimpleType.DATETIME) {
			dtInfo = new DataTypeInfo("dateTime", kOperandTypeDateTime, 9, 0, 12, isNullable);
		} else if (sType == EdmSimpleType.DATETIMEOFFSET) {
			// DateTimeOffset gets exactly the same mapping as DateTime. Time keeps the name time
			// but uses the DateTime category.
			dtInfo = new DataTypeInfo("dateTime", kOperandTypeDateTime, 9, 0, 12, isNullable);
		} else if (sType == EdmSimpleType.TIME) {
			dtInfo = new DataTypeInfo("time", kOperandTypeDateTime, 9, 0, 12, isNullable);
		}

		return dtInfo;
	}
}
