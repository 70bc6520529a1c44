/*
 * Marks an object that ReferenceableSet can hold; it adds nothing to Labeled.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

public interface Referenceable extends Labeled
{
}
