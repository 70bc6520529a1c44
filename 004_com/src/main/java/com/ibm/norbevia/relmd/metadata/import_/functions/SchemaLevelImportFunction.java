/*
 * Fixes the path type of ImportFunction to SchemaPath, for functions that run per catalog.schema.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;

public interface SchemaLevelImportFunction<T> extends ImportFunction<T, SchemaPath> {

}
