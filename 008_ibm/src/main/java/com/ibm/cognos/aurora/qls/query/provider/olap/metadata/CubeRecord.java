/*
 * Presents a cube metadata record as typed accessors over the keyed field store inherited from
 * MetadataRecord. Each getter fetches one named field with getFieldValue and returns null when no
 * value comes back; otherwise it converts the value to a String or Date. Each setter wraps its
 * argument in a new value object and passes it to setFieldValue under the same key. The key string
 * is the only link between a getter and its setter, so renaming one side alone leaves the other
 * reading or writing a different field. getType fixes the record kind as MD_CUBE.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.metadata;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.model.value.TimestampValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.dim.ICubeRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

import java.util.Date;

public class CubeRecord extends MetadataRecord implements ICubeRecord {

    /**
     * Create a new record.
     */
    public CubeRecord() {
    }
    
    /**
     * Create a new record with the given field schema.
     */
    public CubeRecord(FieldIndex schema) {
        super(schema);
    }

    @Override
    public EMetadataRecordType getType() {
        return EMetadataRecordType.MD_CUBE;
    }

    
    @Override
    public String getCatalogName() {
        // CATALOG_NAME and CUBE_NAME are the same keys the dimension, hierarchy, level and measure
        // records use, so those records can be matched to this cube by comparing these two
        // strings.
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


    @Override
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
    public String getCaption() {
        // The caption uses its own key, CUBE_CAPTION, so an unset caption returns null even when
        // CUBE_NAME is set.
        IValue v = getFieldValue("CUBE_CAPTION");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setCaption(String caption) {
        StringValue v = new StringValue();
        v.set(caption);
        setFieldValue("CUBE_CAPTION", v);
    }

    
    public String getMeasureDimension() {
        IValue v = getFieldValue("MEASURE_DIMENSION");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setMeasureDimension(String measureDUN) {
        StringValue v = new StringValue();
        v.set(measureDUN);
        setFieldValue("MEASURE_DIMENSION", v);
    }
    
    public String getTimeDimension() {
        IValue v = getFieldValue("TIME_DIMENSION");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setTimeDimension(String timeDUN) {
        StringValue v = new StringValue();
        v.set(timeDUN);
        setFieldValue("TIME_DIMENSION", v);
    }
    
    @Override
    public Date getLastSchemaUpdate() {
        // Converts with dateValue on whatever value is stored under the key; the setters below
        // store a TimestampValue built by ValueFactory.createTimestamp.
        IValue v = getFieldValue("LAST_SCHEMA_UPDATE");
        if (null == v) {
            return null;
        }
        return v.dateValue();
    }
    
    public void setLastSchemaUpdate(Date dt) {
        TimestampValue v = ValueFactory.createTimestamp(dt);
        setFieldValue("LAST_SCHEMA_UPDATE", v);
    }
    
    @Override
    public Date getLastDataUpdate() {
        IValue v = getFieldValue("LAST_DATA_UPDATE");
        if (null == v) {
            return null;
        }
        return v.dateValue();
    }
    
    public void setLastDataUpdate(Date dt) {
        // Like setLastSchemaUpdate, this stores a TimestampValue, not a StringValue, so
        // getLastDataUpdate reads it back through dateValue.
        TimestampValue v = ValueFactory.createTimestamp(dt);
        setFieldValue("LAST_DATA_UPDATE", v);
    }

}
