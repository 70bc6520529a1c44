/*
 * Declares handleUserDefinedFunction with the same signature as RoutineHandler, so one
 * implementation serves both.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.UserDefinedFunction;

public interface FunctionHandler {
  public void
      handleUserDefinedFunction(UserDefinedFunction userDefinedFunction);
}
