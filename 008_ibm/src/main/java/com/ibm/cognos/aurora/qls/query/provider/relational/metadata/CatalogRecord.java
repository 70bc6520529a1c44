/*
 * Wraps one row that names a database catalog and reads its name from the stored field values.
 */
package com.ibm.cognos.aurora.qls.query.provider.relational.metadata;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.tabular.ICatalogRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

/**
 * Metadata describing a database catalog. The field name follows the JDBC getCatalogs column label.
 */
public class CatalogRecord extends MetadataRecord implements ICatalogRecord {

	public CatalogRecord() { super(); }
	public CatalogRecord(FieldIndex index) { super(index); }

	@Override
	public EMetadataRecordType getType() {
		return EMetadataRecordType.MD_CATALOG;
	}

	@Override
	public String getCatalogName() {
		IValue v = this.getFieldValue("TABLE_CAT");
		// A missing field gives a null name instead of an error.
		if(null == v) return null;
		return v.stringValue();
	}
}
