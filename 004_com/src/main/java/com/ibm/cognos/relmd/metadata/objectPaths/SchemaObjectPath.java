/*
 * Referenceable object that can also report the SchemaPath of its containing schema.
 */
package com.ibm.cognos.relmd.metadata.objectPaths;

import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;

public interface SchemaObjectPath extends Referenceable {

  SchemaPath schemaPath();

}
