/*
 * Redeclares schemaPath from SchemaObjectPath with Override, so the compiler checks it still
 * matches the parent method.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

import com.ibm.cognos.relmd.metadata.objectPaths.SchemaObjectPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;

public interface SqlObjectPath extends SchemaObjectPath
{

    // Overridden getters
    @Override
    public SchemaPath schemaPath();
}
