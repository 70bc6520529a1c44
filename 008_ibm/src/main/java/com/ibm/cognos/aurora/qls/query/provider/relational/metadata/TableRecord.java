/*
 * Presents one table or view's metadata as typed accessors over named fields in the MetadataRecord
 * base, typed as REL_TABLE. Each setter stores its argument in a fresh StringValue under a fixed
 * field name, replacing what was there. The matching getter reads that name and returns its string
 * form, or null when the field is empty. The catalog, schema and table names use the same field
 * names as PrimaryKeyRecord, so both record kinds describing one table can be matched on them.
 */
package com.ibm.cognos.aurora.qls.query.provider.relational.metadata;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.tabular.ITableRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

/**
 * Metadata describing each table/view
 */
public class TableRecord extends MetadataRecord implements ITableRecord {
	
	public TableRecord() { super(); }
	public TableRecord(FieldIndex index) { super(index); }
	
	@Override
	public EMetadataRecordType getType() {
		return EMetadataRecordType.REL_TABLE;
	}
	
	@Override
	public String getCatalogName() {
		IValue v = this.getFieldValue("TABLE_CAT");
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
	public String getTableType() {
		// TABLE_TYPE is kept as free text, and nothing here limits it to a set of table kinds.
		IValue v = this.getFieldValue("TABLE_TYPE");
		if(null == v) return null;
		return v.stringValue();
	}
	public void setTableType(String tableType) {
		StringValue v = new StringValue();
		v.set(tableType);
		this.setFieldValue("TABLE_TYPE", v);
	}
	@Override
	public String getRemarks() {
		// Remarks are optional, so null here is an ordinary result, not an error.
		IValue v = this.getFieldValue("REMARKS");
		if(null == v) return null;
		return v.stringValue();
	}
	public void setRemarks(String remarks) {
		StringValue v = new StringValue();
		v.set(remarks);
		this.setFieldValue("REMARKS", v);
	}

}
