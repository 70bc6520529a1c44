/*
 * Names a column within an index and adds its sort order, which may be unknown.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;

public interface IndexedColumnRef extends ColumnRef, MetadataElement
{

    public static enum ESortOrder
    {
        ascending,
        descending,
        unknown
    }

    // Getters
    public ESortOrder sortOrder();
}
