/*
 * Describes a chain built around a columns import. The columns import is fetched directly, while
 * the unique keys, foreign keys and indexes imports each have a has-method that reports whether
 * that optional step is present.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains;

import com.ibm.norbevia.relmd.metadata.import_.functions.ColumnsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ForeignKeysImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.IndexesImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.UniqueKeysImport;

//-------------------------------------------------------------
public interface I_ColumnsImportChain {

	ColumnsImport getColumnsImport();

	boolean hasUniqueKeysImport();
	UniqueKeysImport getUniqueKeysImport();

	boolean hasForeignKeysImport();
	ForeignKeysImport getForeignKeysImport();

	boolean hasIndexesImport();
	IndexesImport getIndexesImport();
} //end-I_ColumnsImportChain
