/*
 * Adds a Schema callback to the inherited Catalog callback, covering both containers.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.Schema;

public interface  CatalogSchemaHandler extends CatalogHandler {
  public void handleSchema(Schema schema);
}
