/*
 * Adds nothing to SchemaLevelObjectRef; it only names a narrower kind of reference.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

public interface ColumnContainerObjectRef extends SchemaLevelObjectRef
{
}
