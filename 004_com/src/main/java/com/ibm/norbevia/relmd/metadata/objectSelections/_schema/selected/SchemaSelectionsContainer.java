/*
 * Supplies one all-or-selected choice of schemas, made of SchemaSelection entries or one
 * AllSchemasSelection. CatalogSelection extends it, so schema choices nest under catalog entries.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected;

import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;

public interface SchemaSelectionsContainer {
	
	// --------------------------------------------------------------------------------------
	// Children
	// --------------------------------------------------------------------------------------
	public SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections();
	
}
