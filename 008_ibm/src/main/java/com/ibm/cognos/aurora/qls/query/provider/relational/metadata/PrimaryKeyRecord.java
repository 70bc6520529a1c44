/*
 * Exposes one primary-key column's metadata as typed getters and setters over named fields held by
 * the MetadataRecord base, and reports its record type as REL_PRIMARY_KEY. Each setter wraps its
 * argument in a new StringValue or IntegerValue and stores it under a fixed field name. Each
 * getter reads the same name back and converts it. Absent fields read back as null for strings and
 * as 0 for the key sequence.
 */
package com.ibm.cognos.aurora.qls.query.provider.relational.metadata;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.IntegerValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.tabular.IPrimaryKeyRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

/**
 * Metadata describing the columns of a primary key
 */
public class PrimaryKeyRecord extends MetadataRecord implements IPrimaryKeyRecord {
	
	/**
	 * Either constructor defers entirely to MetadataRecord, and the FieldIndex variant passes its
	 * index through unchanged.
	 */
	public PrimaryKeyRecord() {
		super();
	}
	
	public PrimaryKeyRecord(FieldIndex index) {
		super(index);
	}
	
	@Override
	public EMetadataRecordType getType() {
		return EMetadataRecordType.REL_PRIMARY_KEY;
	}
	
	@Override
	public String getCatalogName() {
		IValue v = this.getFieldValue("TABLE_CAT");
		// A null field value, as when nothing was stored under this name, yields null here instead
		// of an exception.
		if(null == v) return null;
		return v.stringValue();
	}
	public void setCatalogName(String catalogName) {
		StringValue v = new StringValue();
		v.set(catalogName);
		this.setFieldValue("TABLE_CAT", v);
	}
	
	
	@Override
	public String getSchemaName() {
		IValue v = this.getFieldValue("TABLE_SCHEM");
		if(null == v) return null;
		return v.stringValue();
	}
	public void setSchemaName(String schemaName) {
		StringValue v = new StringValue();
		v.set(schemaName);
		this.setFieldValue("TABLE_SCHEM", v);
	}
	@Override
	public String getTableName() {
		IValue v = this.getFieldValue("TABLE_NAME");
		if(null == v) return null;
		return v.stringValue();
	}
	public void setTableName(String tableName) {
		StringValue v = new StringValue();
		v.set(tableName);
		this.setFieldValue("TABLE_NAME", v);
	}
	@Override
	public String getColumnName() {
		IValue v = this.getFieldValue("COLUMN_NAME");
		if(null == v) return null;
		return v.stringValue();
	}
	public void setColumnName(String columnName) {
		StringValue v = new StringValue();
		v.set(columnName);
		this.setFieldValue("COLUMN_NAME", v);
	}
	@Override
	public short getKeySequenceNumber() {
		IValue v = this.getFieldValue("KEY_SEQ");
		// An unset key sequence reads as 0, and the int is narrowed to short, so a value outside
		// the short range wraps when cast.
		if(null == v) return 0;
		return (short) v.intValue();
	}
	public void setKeySequenceNumber(short keySeq) {
		// The short is widened into an IntegerValue, so getKeySequenceNumber narrows it back
		// without loss.
		IntegerValue v = new IntegerValue();
		v.set(keySeq);
		this.setFieldValue("KEY_SEQ", v);
	}
	@Override
	public String getPKName() {
		IValue v = this.getFieldValue("PK_NAME");
		if(null == v) return null;
		return v.stringValue();
	}
	public void setPKName(String pkName) {
		StringValue v = new StringValue();
		v.set(pkName);
		this.setFieldValue("PK_NAME", v);
	}

}
