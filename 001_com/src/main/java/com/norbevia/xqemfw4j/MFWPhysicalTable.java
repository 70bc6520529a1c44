/*
 * Exposes a physical table's columns and external name, each fetched on first use and cached in a
 * field. Name, schema and catalog come from the inherited physical-metadata lookups.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IPhysicalColumn;
import com.norbevia.xqe.metadata.IPhysicalIndex;
import com.norbevia.xqe.metadata.IPhysicalTable;
import com.norbevia.xqe.util.CollectionCast;

import java.util.Collections;
import java.util.List;

/** 
 * 
 * Helper class for building a model.
 *
 */
class MFWPhysicalTable extends MFWPhysicalMetadata 
	implements IPhysicalTable {

    
    private String externalName;

    /**
     * Constructor
     */
    MFWPhysicalTable(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles) {
		super(mfwConnection, mfwHandles);
	}
    
    /**
     * Null until the first getColumns call, then holds a read-only list of the column membership
     * query results cast to IPhysicalColumn.
     */
    private List<IPhysicalColumn> columns = null;
    public List<IPhysicalColumn> getColumns() {
        if (columns == null) {
            List<IPhysicalColumn> cols = Collections.unmodifiableList(CollectionCast.downcast(
                                         getConnection().queryMetadata(getHandle(), MFWModelRes.getInstance().RID_column, new short[]{}), IMetadata.class, IPhysicalColumn.class));
            columns = cols;
        }
        return columns;
    }

    public String getExternalName() {
        if ( externalName == null ) {
            // A null property result is stored as null, so each later call queries again until a
            // value comes back.
            externalName = (String)getProperty("externalName");
        }
        return externalName;
    }
    
    /**
     * Returns null rather than an empty list, so callers must check for null.
     */
    @Override
    public List<IPhysicalIndex> getIndexes() {
        // TODO See if we need this
        return null;
    }
    
}
