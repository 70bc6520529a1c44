/*
 * Single callback for a Catalog; CatalogSchemaHandler extends it with schemas.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.Catalog;

public interface  CatalogHandler {

  public void handleCatalog(Catalog catalog);

}
