/*
 * Extends the referenced query-object indexes with column name and sequence indexes; the two
 * string constants are type labels matching those accessors.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

public interface RefColumnIndexes extends RefQueryObjectIndexes {

  static final String RECORDINDEXTYPE_REFCOLUMNNAME="refColumnName";
  static final String RECORDINDEXTYPE_REFCOLUMNSEQUENCE="refColumnSequence";

  int refColumnNameRecordIndex();

  int refColumnSequenceRecordIndex();

}
