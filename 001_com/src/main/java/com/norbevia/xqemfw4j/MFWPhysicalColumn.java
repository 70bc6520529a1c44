package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IPhysicalColumn;

import java.util.List;

/** 
 * Abstraction of a physical column of a physical table derived from an
 * <tt>MFWPhysicalTable_getColumns</tt> membership element property invoke
 * on the <tt>/project/namespace/table</tt> element. It returns objects of class
 * <tt>MFWPhysicalColumn</tt>.
 */
class MFWPhysicalColumn extends MFWPhysicalMetadata 
    implements IPhysicalColumn {
    
    protected IDataType dataType = null;

    private Boolean nullable = null;
    
    MFWPhysicalColumn(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) {
        super(mfwConnection, mfwHandles);
    }

    public IDataType getDataType() {
        if (dataType == null) {
            dataType = queryDataType();
        }
        return dataType;
    }

    public boolean isNullable() {
        if (nullable == null) {
            String booleanString = queryValue(
                    MFWModelRes.getInstance().getResourceID("nullable"), new short[]{});
            // Only the exact string "true" counts; null or any other value means not nullable.
            nullable = "true".equals(booleanString);
        }
        return nullable;
    }
    
    public boolean isHidden() {
        // TODO Not really supported here
        return false;
    }

    public boolean isKey() {
        // TODO Not really supported here
        return false;
    }

    public boolean isPseudoColumn() {
        // TODO Not really supported here
        return false;
    }

    public String getDescription() {
        // TODO Not really supported here
        return null;
    }

    /**
     * Returns null, not an empty list.
     */
    public List<String> getDependentColumns() {
        return null;
    }

}
