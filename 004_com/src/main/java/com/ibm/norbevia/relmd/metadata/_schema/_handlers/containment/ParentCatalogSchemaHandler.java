/*
 * Receives the parent catalog and parent schema as plain String references rather than typed
 * objects.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.containment;

public interface  ParentCatalogSchemaHandler {

  public void handleParentCatalogReference(String parentCatalogRef);

  public void handleParentSchemaReference(String parentSchemaRef);
}
