/*
 * Adds an SQL object type index to the name and description indexes it inherits.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

public interface SqlObjectIndexes extends DatabaseObjectIndexes {

  int sqlObjectTypeIndex();

}
