package com.ibm.norbevia.relmd.metadata._schema.properties;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;

/**
 * Column reference listed by a unique key, also a metadata element.
 */
public interface UniqueKeyColumnRef extends ColumnRef, MetadataElement
{
}
