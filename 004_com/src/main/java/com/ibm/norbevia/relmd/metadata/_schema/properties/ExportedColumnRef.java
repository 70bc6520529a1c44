/*
 * Column reference listed by a foreign key, also a metadata element.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;

public interface ExportedColumnRef extends ColumnRef, MetadataElement
{
}
