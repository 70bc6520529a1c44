/*
 * Extends column reference indexes with an imported unique key index, and declares a fixed default
 * of 5 and a type label.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

public interface RefUniqueKeyIndexes extends RefColumnIndexes {

  static final int m_defaultUniqueKeyRecordIndex=5;
  
  static final String RECORDINDEXTYPE_IMPORTEDUNIQUEKEY ="importedUniqueKey";

  int importedUniqueKeyRefIndex();

}
