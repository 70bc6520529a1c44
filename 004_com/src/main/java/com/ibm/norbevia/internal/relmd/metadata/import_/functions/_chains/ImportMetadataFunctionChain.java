/*
 * Joins the tables, views and routines chains into one type and adds a has-check for each of those
 * three top-level imports.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions._chains;

public interface ImportMetadataFunctionChain
							extends  I_TablesImportChain
									, I_ViewsImportChain
              , I_RoutinesImportChain{

	boolean hasTablesImport();
	boolean hasViewsImport();
	boolean hasRoutinesImport();


} //end-ImportMetadataFunctionChain
