/*
 * Presents a measure metadata record as typed accessors over the keyed field store inherited from
 * MetadataRecord, with getType fixed to MD_MEASURE. The catalog, cube, dimension, hierarchy and
 * level fields place the measure within those records. The measure's name, unique name, caption,
 * data type and aggregate type describe it. Getters fetch a field through getFieldValue and fall
 * back when nothing comes back: null for strings, -1 for the level number, and an unknown marker
 * for the two types. Setters wrap the argument in a new value object for setFieldValue.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.metadata;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.IntegerValue;
import com.ibm.cognos.aurora.api.model.value.ObjectValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.dim.EAggregateType;
import com.ibm.cognos.aurora.api.query.provider.dim.IMeasureRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

public class MeasureRecord extends MetadataRecord implements IMeasureRecord {
    
    /**
     * Create a new record.
     */
    public MeasureRecord() {
    }
    
    /**
     * Create a new record with the given field schema.
     */
    public MeasureRecord(FieldIndex schema) {
        super(schema);
    }

    @Override
    public EMetadataRecordType getType() {
        return EMetadataRecordType.MD_MEASURE;
    }

    /**
     * CATALOG_NAME and CUBE_NAME are the keys CubeRecord also reads, tying the measure to its
     * cube.
     */
    public String getCatalogName() {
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

    
    public String getDimensionUniqueName() {
        // The dimension, hierarchy and level unique-name keys are the ones DimensionRecord,
        // HierarchyRecord and LevelRecord read as their own unique names, so each can be matched
        // by string comparison.
        IValue v = getFieldValue("DIMENSION_UNIQUE_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setDimensionUniqueName(String dun) {
        StringValue v = new StringValue();
        v.set(dun);
        setFieldValue("DIMENSION_UNIQUE_NAME", v);
    }

    
    public String getHierarchyUniqueName() {
        IValue v = getFieldValue("HIERARCHY_UNIQUE_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setHierarchyUniqueName(String hun) {
        StringValue v = new StringValue();
        v.set(hun);
        setFieldValue("HIERARCHY_UNIQUE_NAME", v);
    }

    
    public String getLevelUniqueName() {
        IValue v = getFieldValue("LEVEL_UNIQUE_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setLevelUniqueName(String lun) {
        StringValue v = new StringValue();
        v.set(lun);
        setFieldValue("LEVEL_UNIQUE_NAME", v);
    }

    
    public int getLevelNumber() {
        // Returns -1 when unset, unlike LevelRecord.getLevelNumber, which returns 0. An unset
        // number is therefore distinct from a stored level 0.
        IValue v = getFieldValue("LEVEL_NUMBER");
        if (null == v) {
            return -1;
        }
        return v.intValue();
    }
    
    public void setLevelNumber(int levelNumber) {
        IntegerValue v = new IntegerValue();
        v.set(levelNumber);
        setFieldValue("LEVEL_NUMBER", v);
    }
    
    public String getName() {
        IValue v = getFieldValue("MEASURE_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setName(String name) {
        StringValue v = new StringValue();
        v.set(name);
        setFieldValue("MEASURE_NAME", v);
    }


    public String getUniqueName() {
        IValue v = getFieldValue("MEASURE_UNIQUE_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setUniqueName(String mun) {
        StringValue v = new StringValue();
        v.set(mun);
        setFieldValue("MEASURE_UNIQUE_NAME", v);
    }

    public String getCaption() {
        IValue v = getFieldValue("MEASURE_CAPTION");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setCaption(String caption) {
        StringValue v = new StringValue();
        v.set(caption);
        setFieldValue("MEASURE_CAPTION", v);
    }

    @Override
    public IDataType getDataType() {
        // Returns DataTypes.getUnknownType() when unset. Otherwise it casts objectValue, so
        // DATA_TYPE must hold an IDataType, as setDataType stores, or the cast throws
        // ClassCastException.
        IValue v = getFieldValue("DATA_TYPE");
        if (null == v) {
            return DataTypes.getUnknownType();
        }
        return (IDataType)v.objectValue();
    }
    
    public void setDataType(IDataType type) {
        ObjectValue v = new ObjectValue();
        v.set(type);
        setFieldValue("DATA_TYPE", v);
    }

    @Override
    public EAggregateType getAggregateType() {
        // Returns EAggregateType.UNKNOWN when unset. Otherwise the stored object must be an
        // EAggregateType, as setAggregateType stores, or the cast throws ClassCastException.
        IValue v = getFieldValue("AGGREGATE_TYPE");
        if (null == v) {
            return EAggregateType.UNKNOWN;
        }
        return (EAggregateType)v.objectValue();
    }
    
    public void setAggregateType(EAggregateType type) {
        ObjectValue v = new ObjectValue();
        v.set(type);
        setFieldValue("AGGREGATE_TYPE", v);
    }
}
