/*
 * Receives the enclosing table or view as one String reference.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.containment;

public interface  ParentTableViewHandler {
  public void handleParentTableViewReference(String parentTableViewRef);
}
