/*
 * Adds a query-object name index to the inherited parent catalog and schema indexes.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

public interface QueryObjectChildIndexes extends SchemaChildIndexes {

  int queryObjectNameRecordIndex();

}
