/*
 * Describes a table column by joining SQL type data, a description, a name, alternate names and
 * the metadata element base. It adds no members of its own.
 */
package com.ibm.norbevia.relmd.metadata._schema.elements;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.Aliasable;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlColumn;

public interface Column extends DatabaseObject, Referenceable, MetadataElement, Aliasable, SqlColumn
{
}
