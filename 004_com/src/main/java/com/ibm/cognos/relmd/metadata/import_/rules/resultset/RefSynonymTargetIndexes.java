/*
 * Combines external-schema indexes with a nested SqlObjectIndexes for the synonym target.
 */
package com.ibm.cognos.relmd.metadata.import_.rules.resultset;

public interface RefSynonymTargetIndexes extends RefExternalSchemaIndexes {

  SqlObjectIndexes refTargetObjectIndexes();

}
