/*
 * Receives the enclosing table only as a String reference.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.containment;

public interface  ParentTableHandler {
   public void handleParentTableReference(String parentTableRef);
}
