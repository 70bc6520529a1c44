/*
 * Index accessors for a database object's name and description, both plain ints.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

public interface DatabaseObjectIndexes {

  int nameRecordIndex();

  int descriptionRecordIndex();

}
