package com.ibm.bi.platform.datasetutils.metadata;

import com.ibm.bi.platform.datasetutils.metadata.types.Type;

/**
 * Name, type and nullability of one dataset column.
 */
public interface ColumnMetadata
{
    /**
     * Unique within a TabularRowSchema, compared case-sensitively.
     */
    String getName();

    boolean isNullable();

    Type getType();
}
