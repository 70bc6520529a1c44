/*
 * Entry type with TAGNAME catalogSelection. As a SelectedObject it can sit in a ReferenceableSet,
 * and through SchemaSelectionsContainer it holds its own all-or-selected choice of schemas.
 */
package com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected;

import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface CatalogSelection
	extends
		SchemaSelectionsContainer,
		SelectedObject,
		ApiElement
{
	// --------------------------------------------------------------------------------------
	// Fields
	// --------------------------------------------------------------------------------------
	public static final String TAGNAME = "catalogSelection"; 
}
