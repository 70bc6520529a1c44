/*
 * EType marks a column type as either native or JDBC. That marker comes alongside a set of int
 * indexes, one per column attribute, such as datatype, size, precision and nullability.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

public interface SqlColumnsIndexes {

  public static enum EType {
      nativeType,
      jdbcType;
  }

  EType sqlColumnType();

  int datatypeRecordIndex();

  int datatypeRecordNameIndex();

  int sizeRecordIndex();

  int precisionRecordIndex();

  int scaleRecordIndex();

  int nullableFlagRecordIndex();

  int defaultValueRecordIndex();

  int collationSequenceRecordIndex();

}
