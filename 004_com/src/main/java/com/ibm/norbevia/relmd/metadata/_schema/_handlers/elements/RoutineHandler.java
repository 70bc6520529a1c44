/*
 * Covers both routine kinds in one interface; ProcedureHandler and FunctionHandler each declare
 * one of these same two methods.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.StoredProcedure;
import com.ibm.norbevia.relmd.metadata._schema.UserDefinedFunction;

public interface  RoutineHandler {
  public void handleStoredProcedure(StoredProcedure procedure);
  public void
      handleUserDefinedFunction(UserDefinedFunction userDefinedFunction);
}
