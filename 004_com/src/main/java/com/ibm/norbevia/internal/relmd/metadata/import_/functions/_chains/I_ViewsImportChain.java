/*
 * Mirrors the tables chain for views, with the views import, a has-check for columns and an
 * optional synonyms import. Its shared declarations match the tables chain's, so a type
 * implementing both supplies each method once.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains;

import com.ibm.norbevia.relmd.metadata.import_.functions.SynonymsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ViewsImport;

//-------------------------------------------------------------
public interface I_ViewsImportChain extends I_ColumnsImportChain {

	public abstract ViewsImport getViewsImport();

	public abstract boolean hasColumnsImport();

	public abstract boolean hasSynonymsImport();
	public abstract SynonymsImport getSynonymsImport();

} //end-I_ViewsImportChain
