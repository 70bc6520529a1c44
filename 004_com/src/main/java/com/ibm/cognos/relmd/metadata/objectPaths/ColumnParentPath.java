/*
 * Schema path extended with a parent object name; the path toolkit builds it from catalog, schema
 * and view names.
 */
package com.ibm.cognos.relmd.metadata.objectPaths;

public interface ColumnParentPath extends SchemaPath {
  
  String parentObjectName();

}
