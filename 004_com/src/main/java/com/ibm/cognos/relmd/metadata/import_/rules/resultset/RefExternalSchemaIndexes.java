/*
 * Adds an external host index to the inherited referenced catalog and schema indexes.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

public interface RefExternalSchemaIndexes extends RefSchemaIndexes {

  int externalHostRefIndex();

}
