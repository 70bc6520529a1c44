package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.cognos.relmd.metadata.objectPaths.SchemaObjectPath;

/**
 * Certain import Functions or Queries must be performed at the Schema Child Level. 
 * An example is TablesImport, as a Schema level function, it is required to get all the Tables for the Catalog->Schema
 * An example is ColumnsImport, as a Schema Child level function, it is required to get Columns for a particular Table
 * or View
 */
public interface SchemaChildLevelImportFunction<T> extends ImportFunction<T,SchemaObjectPath> {

}
