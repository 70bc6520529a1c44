/*
 * Exposes one foreign-key column pair read from a metadata record's named fields and reports its
 * type as a relational cross reference. The string getters read their JDBC getCrossReference
 * column through getString, so an absent field yields null.
 */
package com.ibm.cognos.aurora.qls.query.provider.relational.metadata;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.tabular.ICrossReferenceRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

/**
 * Metadata describing one column pair of a foreign key. Field names follow the JDBC
 * getCrossReference column labels.
 */
public class CrossReferenceRecord extends MetadataRecord implements ICrossReferenceRecord {

	public CrossReferenceRecord() { super(); }
	public CrossReferenceRecord(FieldIndex index) { super(index); }

	@Override
	public EMetadataRecordType getType() {
		return EMetadataRecordType.REL_CROSS_REFERENCE;
	}

	/**
	 * Used by the string getters, so a field missing from the record gives null instead of calling
	 * stringValue on null.
	 */
	private String getString(String name) {
		IValue v = this.getFieldValue(name);
		if(null == v) return null;
		return v.stringValue();
	}

	@Override
	public String getPKCatalogName() {
		return getString("PKTABLE_CAT");
	}
	@Override
	public String getPKSchemaName() {
		return getString("PKTABLE_SCHEM");
	}
	@Override
	public String getPKTableName() {
		return getString("PKTABLE_NAME");
	}
	@Override
	public String getPKColumnName() {
		return getString("PKCOLUMN_NAME");
	}
	@Override
	public String getFKCatalogName() {
		return getString("FKTABLE_CAT");
	}
	@Override
	public String getFKSchemaName() {
		return getString("FKTABLE_SCHEM");
	}
	@Override
	public String getFKTableName() {
		return getString("FKTABLE_NAME");
	}
	@Override
	public String getFKColumnName() {
		return getString("FKCOLUMN_NAME");
	}
	/**
	 * An absent KEY_SEQ reads as 0.
	 */
	@Override
	public short getKeySequenceNumber() {
		IValue v = this.getFieldValue("KEY_SEQ");
		if(null == v) return 0;
		// The cast keeps only the low 16 bits of intValue. JDBC key sequence numbers are small
		// positions starting at 1, so values such as 1, 2 and 3 pass through unchanged.
		return (short) v.intValue();
	}
	@Override
	public String getFKName() {
		return getString("FK_NAME");
	}
	@Override
	public String getPKName() {
		return getString("PK_NAME");
	}
}
