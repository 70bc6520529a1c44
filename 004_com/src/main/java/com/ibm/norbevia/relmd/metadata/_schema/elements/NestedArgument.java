/*
 * Describes an argument nested in another argument, with type data, a name and a description but
 * no mode or position.
 */
package com.ibm.norbevia.relmd.metadata._schema.elements;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.RoutineArgumentBase;

public interface NestedArgument extends RoutineArgumentBase, DatabaseObject, MetadataElement
{
}
