/*
 * Presents a level metadata record as typed accessors over the keyed field store inherited from
 * MetadataRecord, with getType fixed to MD_LEVEL. The catalog, cube, dimension and hierarchy
 * fields locate the level by name inside those parents. The level's own name, unique name,
 * caption, number and cardinality describe it. Getters fetch one field through getFieldValue and
 * return null or 0 when nothing comes back. Setters wrap the argument in a StringValue,
 * IntegerValue or LongValue and pass it to setFieldValue under the same key.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.metadata;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.IntegerValue;
import com.ibm.cognos.aurora.api.model.value.LongValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.dim.ILevelRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

public class LevelRecord extends MetadataRecord implements ILevelRecord {

    /**
     * Create a new record.
     */
    public LevelRecord() {
    }
    
    /**
     * Create a new record with the given field schema.
     */
    public LevelRecord(FieldIndex schema) {
        super(schema);
    }

    @Override
    public EMetadataRecordType getType() {
        return EMetadataRecordType.MD_LEVEL;
    }


    public String getCatalogName() {
        // CATALOG_NAME and CUBE_NAME match CubeRecord's keys. The DIMENSION_UNIQUE_NAME and
        // HIERARCHY_UNIQUE_NAME fields below match the keys DimensionRecord and HierarchyRecord
        // read for their own unique names.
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

    @Override
    public String getName() {
        IValue v = getFieldValue("LEVEL_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setName(String name) {
        StringValue v = new StringValue();
        v.set(name);
        setFieldValue("LEVEL_NAME", v);
    }


    @Override
    public String getUniqueName() {
        // LEVEL_UNIQUE_NAME is also the key MeasureRecord reads in getLevelUniqueName.
        IValue v = getFieldValue("LEVEL_UNIQUE_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setUniqueName(String lun) {
        StringValue v = new StringValue();
        v.set(lun);
        setFieldValue("LEVEL_UNIQUE_NAME", v);
    }

    @Override
    public String getCaption() {
        IValue v = getFieldValue("LEVEL_CAPTION");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setCaption(String caption) {
        StringValue v = new StringValue();
        v.set(caption);
        setFieldValue("LEVEL_CAPTION", v);
    }

    
    @Override
    public int getLevelNumber() {
        // An unset level number reads as 0, so 0 here can mean either unset or level 0.
        // MeasureRecord reads the same key but returns -1 when unset.
        IValue v = getFieldValue("LEVEL_NUMBER");
        if (null == v) {
            return 0;
        }
        return v.intValue();
    }
    
    public void setLevelNumber(int levelNum) {
        IntegerValue v = new IntegerValue();
        v.set(levelNum);
        setFieldValue("LEVEL_NUMBER", v);
    }
    
    @Override
    public long getCardinality() {
        // Stored as a LongValue; an unset cardinality reads as 0.
        IValue v = getFieldValue("LEVEL_CARDINALITY");
        if (null == v) {
            return 0;
        }
        return v.longValue();
    }
    
    public void setCardinality(long card) {
        LongValue v = new LongValue();
        v.set(card);
        setFieldValue("LEVEL_CARDINALITY", v);
    }

}
