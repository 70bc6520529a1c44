/*
 * Declares handleStoredProcedure exactly as RoutineHandler does, so one method satisfies both.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.StoredProcedure;

public interface ProcedureHandler {
  public void handleStoredProcedure(StoredProcedure procedure);
}
