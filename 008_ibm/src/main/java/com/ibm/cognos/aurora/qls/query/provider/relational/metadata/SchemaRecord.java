/*
 * Holds a schema's metadata as named fields on the MetadataRecord base, typed as REL_SCHEMA, with
 * a string getter and setter each for the schema and catalog names. Getters return null when the
 * field holds no value.
 */
package com.ibm.cognos.aurora.qls.query.provider.relational.metadata;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.tabular.ISchemaRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

/**
 * Metadata describing schemas
 */
public class SchemaRecord extends MetadataRecord implements ISchemaRecord {
	
	public SchemaRecord() {
		super();
	}
	public SchemaRecord(FieldIndex index) {
		super(index);
	}
	
	@Override
	public EMetadataRecordType getType() {
		return EMetadataRecordType.REL_SCHEMA;
	}
	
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
	public String getCatalogName() {
		// The catalog lives under TABLE_CATALOG here, not TABLE_CAT as in the table and
		// primary-key records, so field names cannot be shared across these record kinds.
		IValue v = this.getFieldValue("TABLE_CATALOG");
		if(null == v) return null;
		return v.stringValue();
	}
	public void setCatalogName(String catalogName) {
		StringValue v = new StringValue();
		v.set(catalogName);
		this.setFieldValue("TABLE_CATALOG", v);
	}

}
