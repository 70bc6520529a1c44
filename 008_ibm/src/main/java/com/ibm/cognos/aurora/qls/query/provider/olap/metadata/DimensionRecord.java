/*
 * Presents a dimension metadata record as typed accessors over the keyed field store inherited
 * from MetadataRecord, with getType fixed to MD_DIMENSION. Getters fetch one named field through
 * getFieldValue and convert it to a String, int, long or EDimensionType. When no value comes back,
 * they return a fallback: null for strings, 0 for numbers and UNKNOWN for the type. Setters wrap
 * the argument in a matching value object (StringValue, IntegerValue, LongValue or ObjectValue)
 * and hand it to setFieldValue under the same key.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.metadata;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.IntegerValue;
import com.ibm.cognos.aurora.api.model.value.LongValue;
import com.ibm.cognos.aurora.api.model.value.ObjectValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.dim.EDimensionType;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

public class DimensionRecord extends MetadataRecord implements IDimensionRecord {

    /**
     * Create a new record.
     */
    public DimensionRecord() {
    }
    
    /**
     * Create a new record with the given field schema.
     */
    public DimensionRecord(FieldIndex schema) {
        super(schema);
    }

    @Override
    public EMetadataRecordType getType() {
        return EMetadataRecordType.MD_DIMENSION;
    }


    public String getCatalogName() {
        // Together with CUBE_NAME, this places the dimension inside a cube; both keys match those
        // CubeRecord reads.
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


    public String getCubeName() {
        IValue v = getFieldValue("CUBE_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setCubeName(String cubeName) {
        StringValue v = new StringValue();
        v.set(cubeName);
        setFieldValue("CUBE_NAME", v);
    }

    @Override
    public String getName() {
        IValue v = getFieldValue("DIMENSION_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setName(String name) {
        StringValue v = new StringValue();
        v.set(name);
        setFieldValue("DIMENSION_NAME", v);
    }


    @Override
    public String getUniqueName() {
        // DIMENSION_UNIQUE_NAME is also the key that HierarchyRecord, LevelRecord and
        // MeasureRecord read in getDimensionUniqueName. A child record's value can therefore be
        // compared directly with this one to find its dimension.
        IValue v = getFieldValue("DIMENSION_UNIQUE_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setUniqueName(String uniqueName) {
        StringValue v = new StringValue();
        v.set(uniqueName);
        setFieldValue("DIMENSION_UNIQUE_NAME", v);
    }

    @Override
    public String getCaption() {
        IValue v = getFieldValue("DIMENSION_CAPTION");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setCaption(String caption) {
        StringValue v = new StringValue();
        v.set(caption);
        setFieldValue("DIMENSION_CAPTION", v);
    }

    
    @Override
    public int getOrdinal() {
        // An unset ordinal reads as 0, the same as an ordinal explicitly set to 0.
        IValue v = getFieldValue("DIMENSION_ORDINAL");
        if (null == v) {
            return 0;
        }
        return v.intValue();
    }
    
    public void setOrdinal(int ordinal) {
        IntegerValue v = new IntegerValue();
        v.set(ordinal);
        setFieldValue("DIMENSION_ORDINAL", v);
    }
    
    @Override
    public long getCardinality() {
        // Stored as a LongValue, so counts beyond the int range fit; an unset cardinality reads as
        // 0.
        IValue v = getFieldValue("DIMENSION_CARDINALITY");
        if (null == v) {
            return 0;
        }
        return v.longValue();
    }
    
    public void setCardinality(long cardinality) {
        LongValue v = new LongValue();
        v.set(cardinality);
        setFieldValue("DIMENSION_CARDINALITY", v);
    }
    
    @Override
    public EDimensionType getDimensionType() {
        // Returns EDimensionType.UNKNOWN when unset. Otherwise it casts objectValue, so the field
        // must hold an EDimensionType, as setDimensionType stores, or the cast throws
        // ClassCastException.
        IValue v = getFieldValue("DIMENSION_TYPE");
        if (null == v) {
            return EDimensionType.UNKNOWN;
        }
        return (EDimensionType)v.objectValue();
    }

    public void setDimensionType(EDimensionType dimType) {
        ObjectValue v = new ObjectValue();
        v.set(dimType);
        setFieldValue("DIMENSION_TYPE", v);
    }

    @Override
    public String getDefaultHierarchy() {
        // DEFAULT_HIERARCHY is a plain string; this class does not check it against any
        // HierarchyRecord.
        IValue v = getFieldValue("DEFAULT_HIERARCHY");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setDefaultHierarchy(String defaultHier) {
        StringValue v = new StringValue();
        v.set(defaultHier);
        setFieldValue("DEFAULT_HIERARCHY", v);
    }
}
