/*
 * Presents a hierarchy metadata record as typed accessors over the keyed field store inherited
 * from MetadataRecord, with getType fixed to MD_HIERARCHY. Strings, an int ordinal and a long
 * cardinality are read with getFieldValue, with null or 0 returned when unset. They are written by
 * wrapping the argument in a new value object for setFieldValue. One int field, STRUCTURE, packs
 * three flags. Each boolean getter masks one bit, and each boolean setter rewrites STRUCTURE
 * through getStructure and setStructure so the other bits survive.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.metadata;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.IntegerValue;
import com.ibm.cognos.aurora.api.model.value.LongValue;
import com.ibm.cognos.aurora.api.model.value.StringValue;
import com.ibm.cognos.aurora.api.query.provider.EMetadataRecordType;
import com.ibm.cognos.aurora.api.query.provider.dim.IHierarchyRecord;
import com.ibm.cognos.aurora.qls.query.provider.FieldIndex;
import com.ibm.cognos.aurora.qls.query.provider.MetadataRecord;

public class HierarchyRecord extends MetadataRecord implements IHierarchyRecord {

    /**
     * Create a new record.
     */
    public HierarchyRecord() {
    }
    
    /**
     * Create a new record with the given field schema.
     */
    public HierarchyRecord(FieldIndex schema) {
        super(schema);
    }

    @Override
    public EMetadataRecordType getType() {
        return EMetadataRecordType.MD_HIERARCHY;
    }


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

    
    /**
     * Reads the same DIMENSION_UNIQUE_NAME key that DimensionRecord.getUniqueName reads, which is
     * how a hierarchy points at its dimension.
     */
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

    @Override
    public String getName() {
        IValue v = getFieldValue("HIERARCHY_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setName(String name) {
        StringValue v = new StringValue();
        v.set(name);
        setFieldValue("HIERARCHY_NAME", v);
    }


    @Override
    public String getUniqueName() {
        // HIERARCHY_UNIQUE_NAME is also the key LevelRecord and MeasureRecord read in
        // getHierarchyUniqueName.
        IValue v = getFieldValue("HIERARCHY_UNIQUE_NAME");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setUniqueName(String hun) {
        StringValue v = new StringValue();
        v.set(hun);
        setFieldValue("HIERARCHY_UNIQUE_NAME", v);
    }

    @Override
    public String getCaption() {
        IValue v = getFieldValue("HIERARCHY_CAPTION");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setCaption(String caption) {
        StringValue v = new StringValue();
        v.set(caption);
        setFieldValue("HIERARCHY_CAPTION", v);
    }

    
    @Override
    public int getOrdinal() {
        // An unset ordinal reads as 0, the same as an explicit 0.
        IValue v = getFieldValue("HIERARCHY_ORDINAL");
        if (null == v) {
            return 0;
        }
        return v.intValue();
    }
    
    public void setOrdinal(int ordinal) {
        IntegerValue v = new IntegerValue();
        v.set(ordinal);
        setFieldValue("HIERARCHY_ORDINAL", v);
    }
    
    @Override
    public long getCardinality() {
        IValue v = getFieldValue("HIERARCHY_CARDINALITY");
        if (null == v) {
            return 0;
        }
        return v.longValue();
    }
    
    public void setCardinality(long card) {
        LongValue v = new LongValue();
        v.set(card);
        setFieldValue("HIERARCHY_CARDINALITY", v);
    }
    
    @Override
    public String getDefaultMember() {
        IValue v = getFieldValue("DEFAULT_MEMBER");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setDefaultMember(String defaultMember) {
        StringValue v = new StringValue();
        v.set(defaultMember);
        setFieldValue("DEFAULT_MEMBER", v);
    }
    
    @Override
    public String getAllMember() {
        IValue v = getFieldValue("ALL_MEMBER");
        if (null == v) {
            return null;
        }
        return v.stringValue();
    }
    
    public void setAllMember(String allMember) {
        StringValue v = new StringValue();
        v.set(allMember);
        setFieldValue("ALL_MEMBER", v);
    }

    
    /**
     * Structure bit flags: 1 parent-child, 2 ragged, 4 balanced.
     */
    public int getStructure() {
        // An unset STRUCTURE reads as 0, so on a fresh record isParentChild, isRagged and
        // isBalanced all return false.
        IValue v = getFieldValue("STRUCTURE");
        if (null == v) {
            return 0;
        }
        return v.intValue();
    }
    
    public void setStructure(int structure) {
        IntegerValue v = new IntegerValue();
        v.set(structure);
        setFieldValue("STRUCTURE", v);
    }
    
    @Override
    public boolean isParentChild() {
        // Masks bit 1. For example, structure 5 (1|4) gives 5&1 = 1, so the result is true.
        return (0 != (1 & getStructure()));
    }
    
    public void setParentChild(boolean parentChild) {
        if (parentChild) {
            // Read-modify-write keeps the other bits. From 4, setting gives 4|1 = 5; clearing from
            // 5 gives 5&~1 = 4. An unset field starts from 0.
            setStructure(getStructure() | 1);
        }
        else {
            setStructure(getStructure() & ~1);            
        }
    }
    
    @Override
    public boolean isRagged() {
        // Masks bit 2. For example, structure 5 gives 5&2 = 0, so the result is false.
        return (0 != (2 & getStructure()));
    }
    
    public void setRagged(boolean ragged) {
        if (ragged) {
            // For example, setting from 1 gives 1|2 = 3, and clearing from 3 gives 3&~2 = 1.
            setStructure(getStructure() | 2);
        }
        else {
            setStructure(getStructure() & ~2);            
        }
    }
    
    @Override
    public boolean isBalanced() {
        // Masks bit 4. For example, structure 5 gives 5&4 = 4, so the result is true.
        return (0 != (4 & getStructure()));
    }
    
    public void setBalanced(boolean balanced) {
        // The flags are not exclusive: calling setRagged(true) and setBalanced(true) leaves
        // structure 6, and both getters then return true.
        if (balanced) {
            setStructure(getStructure() | 4);
        }
        else {
            setStructure(getStructure() & ~4);            
        }
    }

}
