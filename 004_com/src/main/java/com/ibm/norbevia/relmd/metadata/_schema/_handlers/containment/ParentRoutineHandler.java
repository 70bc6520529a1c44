/*
 * Receives the enclosing routine only as a String reference.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.containment;

public interface  ParentRoutineHandler {
  public void handleParentRoutineReference(String parentRoutineRef);
}
