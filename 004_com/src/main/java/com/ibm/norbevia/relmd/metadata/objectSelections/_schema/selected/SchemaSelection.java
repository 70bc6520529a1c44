/*
 * Entry type for one chosen schema. It carries the five object-kind choices from
 * ObjectSelectionsContainer, a SystemObjectSelections child with its own presence check, and five
 * boolean import flags with matching setters. The ATTRIBUTE_ constants hold names that pair
 * one-to-one with those flags.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected;

import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface SchemaSelection
	extends
		SelectedObject,
		ObjectSelectionsContainer,
		ApiElement
{
	// --------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------
	public static final String TAGNAME = "schemaSelection";
	
	/**
	 * Each constant here pairs with one bImport getter and one set setter below; keep all three in
	 * step when adding or renaming a flag.
	 */
	public static final String ATTRIBUTE_IMPORTCOLUMNS = "importColumns";
	public static final String ATTRIBUTE_IMPORT_PRIMARYKEYS = "importPrimaryKeys";
	public static final String ATTRIBUTE_IMPORT_FOREIGNKEYS = "importForeignKeys";
	public static final String ATTRIBUTE_IMPORTINDEXES = "importIndexes";
	public static final String ATTRIBUTE_IMPORT_FOREIGNKEYS_USINGGENERICMETHOD = "importForeignKeysUsingGenericMethod";
	
	// --------------------------------------------------------------------------------------
	// Children
	// --------------------------------------------------------------------------------------
	public SystemObjectSelections systemObjectSelections();
	/**
	 * Separate presence test for the systemObjectSelections() child, so callers can check for it
	 * before reading it.
	 */
	public boolean hasSystemObjectSelections();
	
	// --------------------------------------------------------------------------------------
	// Attributes
	// --------------------------------------------------------------------------------------
	public boolean bImportColumns();
	public boolean bImportPrimaryKeys();
	/**
	 * Foreign keys have two flags, bImportForeignKeys and bImportForeignKeysUsingGenericMethod;
	 * each is read on its own here.
	 */
	public boolean bImportForeignKeys();
	public boolean bImportIndexes();
	public boolean bImportForeignKeysUsingGenericMethod();
	
	// --------------------------------------------------------------------------------------
	// Setters
	// --------------------------------------------------------------------------------------
	public void setSystemObjectSelections(SystemObjectSelections value);
	/**
	 * The flag setters take primitive booleans, so the flags have no null state. Only
	 * setSystemObjectSelections takes an object and replaces that child.
	 */
	public void setImportColumns(boolean value);
	public void setImportPrimaryKeys(boolean value);
	public void setImportForeignKeys(boolean value);
	public void setImportIndexes(boolean value);
	public void setImportForeignKeysUsingGenericMethod(boolean value);
	
}
