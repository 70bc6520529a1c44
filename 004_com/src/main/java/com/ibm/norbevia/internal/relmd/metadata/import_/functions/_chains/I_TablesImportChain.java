/*
 * Extends the columns chain for tables. It adds the tables import, a has-check for the columns
 * import, and an optional synonyms import with its own has-check.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains;

import com.ibm.norbevia.relmd.metadata.import_.functions.SynonymsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.TablesImport;

public interface I_TablesImportChain extends I_ColumnsImportChain {

	public abstract TablesImport getTablesImport();

	public abstract boolean hasColumnsImport();

	public abstract boolean hasSynonymsImport();
	public abstract SynonymsImport getSynonymsImport();

} //end-I_TablesImportChain
