/*
 * Single accessor giving an int index for a referenced catalog.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

public interface RefCatalogIndexes {

  int refCatalogRecordIndex();

}
