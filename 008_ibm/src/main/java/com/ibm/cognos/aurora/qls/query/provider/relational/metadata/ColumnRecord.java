/*
 * Wraps one column description row and reads catalog, schema, table and column names, the SQL type
 * code, type name, decimal digits, nullability and remarks from the stored field values. The data
 * type is held apart from the fields and set from outside.
 */
package com.ibm.cognos.aurora.qls.query.provider.relational.metadata;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.tabular.IColumnRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

/**
 * Metadata describing a column of a table/view. Field names follow the JDBC getColumns column
 * labels; the data type is the one the provider derives from DATA_TYPE, COLUMN_SIZE and
 * DECIMAL_DIGITS.
 */
public class ColumnRecord extends MetadataRecord implements IColumnRecord {

	/**
	 * Not read from the fields; it stays unknown until setDataType is called.
	 */
	private IDataType mDataType = DataTypes.getUnknownType();

	public ColumnRecord() { super(); }
	public ColumnRecord(FieldIndex index) { super(index); }

	@Override
	public EMetadataRecordType getType() {
		return EMetadataRecordType.REL_COLUMN;
	}

	private String getString(String name) {
		IValue v = this.getFieldValue(name);
		if(null == v) return null;
		return v.stringValue();
	}

	/**
	 * A missing field reads as 0, so getSQLDataType and getDecimalDigits cannot tell an absent
	 * value from a real 0.
	 */
	private int getInt(String name) {
		IValue v = this.getFieldValue(name);
		if(null == v) return 0;
		return v.intValue();
	}

	@Override
	public String getCatalogName() {
		return getString("TABLE_CAT");
	}
	@Override
	public String getSchemaName() {
		return getString("TABLE_SCHEM");
	}
	@Override
	public String getTableName() {
		return getString("TABLE_NAME");
	}
	@Override
	public String getColumnName() {
		return getString("COLUMN_NAME");
	}
	@Override
	public IDataType getDataType() {
		return mDataType;
	}
	public void setDataType(IDataType dataType) {
		mDataType = dataType;
	}
	@Override
	public int getSQLDataType() {
		return getInt("DATA_TYPE");
	}
	@Override
	public String getTypeName() {
		return getString("TYPE_NAME");
	}
	@Override
	public int getDecimalDigits() {
		return getInt("DECIMAL_DIGITS");
	}
	/**
	 * An absent NULLABLE reads as 2 (unknown), as JDBC's columnNullableUnknown.
	 */
	@Override
	public int getNullable() {
		// getInt is not used here because its default of 0 is JDBC's columnNoNulls, which would
		// wrongly say the column never holds nulls.
		IValue v = this.getFieldValue("NULLABLE");
		if(null == v) return 2;
		return v.intValue();
	}
	@Override
	public String getRemarks() {
		return getString("REMARKS");
	}
}
