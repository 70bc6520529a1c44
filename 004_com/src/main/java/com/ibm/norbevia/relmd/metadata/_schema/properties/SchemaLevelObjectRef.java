/*
 * A named reference that adds nothing to Referenceable beyond its own type.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

public interface SchemaLevelObjectRef extends Referenceable
{
}
