/*
 * Adds the parent schema name and its attribute key to the parent catalog path.
 */
package com.ibm.cognos.relmd.metadata.objectPaths;

public interface SchemaPath extends SchemaParentPath {

  static final String ATTRIBUTE_PARENTSCHEMANAME="parentSchemaName";

  String parentSchemaName();

}
