/*
 * Optional parent catalog: a presence flag, the catalog name and its attribute key.
 */
package com.ibm.cognos.relmd.metadata.objectPaths;

public interface SchemaParentPath {

  static final String ATTRIBUTE_PARENTCATALOGNAME="parentCatalogName";
  
  boolean hasParentCatalog();

  String parentCatalogName();

}
