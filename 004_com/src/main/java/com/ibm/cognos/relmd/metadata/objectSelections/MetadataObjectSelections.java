/*
 * Root of an object-selection tree. It holds schema selections directly, as a
 * SchemaSelectionsContainer. Through catalogSelections it also holds a choice between specific
 * CatalogSelection entries and one AllCatalogsSelection. It is also an ApiElement, and TAGNAME
 * gives its tag name.
 */
package com.ibm.cognos.relmd.metadata.objectSelections;

import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelectionsContainer;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface MetadataObjectSelections extends SchemaSelectionsContainer, ApiElement {
  
  static final String TAGNAME = "metadataObjectSelections";
  
  SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections();

}
