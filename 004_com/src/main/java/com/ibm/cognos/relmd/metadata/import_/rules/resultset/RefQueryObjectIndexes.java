/*
 * Adds a referenced query-object index on top of the referenced catalog and schema indexes.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

public interface RefQueryObjectIndexes extends RefSchemaIndexes {

  int refQueryObjectRecordIndex();

}
