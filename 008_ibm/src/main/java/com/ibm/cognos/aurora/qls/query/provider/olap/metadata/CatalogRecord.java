/*
 * Exposes a catalog metadata record as typed accessors over the keyed field store inherited from
 * MetadataRecord. getType reports MD_CATALOG, and the catalog name is read and written under the
 * CATALOG_NAME key, the same key the cube, dimension, hierarchy, level and measure records use.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.metadata;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.dim.ICatalogRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

public class CatalogRecord extends MetadataRecord implements ICatalogRecord {

    public CatalogRecord() {
    }
    
    /**
     * Create a new record with the given field schema.
     */
    public CatalogRecord(FieldIndex schema) {
        super(schema);
    }

    @Override
    public EMetadataRecordType getType() {
        return EMetadataRecordType.MD_CATALOG;
    }
    
    public String getCatalogName() {
        // Returns null when getFieldValue yields no value for the key; otherwise returns the
        // stored value's string form.
        IValue v = getFieldValue("CATALOG_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setCatalogName(String catalogName) {
        StringValue v = new StringValue();
        v.set(catalogName);
        setFieldValue("CATALOG_NAME", v);
    }

}
