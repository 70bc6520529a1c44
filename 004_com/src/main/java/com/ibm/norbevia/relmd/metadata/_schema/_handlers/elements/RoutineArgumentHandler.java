/*
 * Extends RoutineHandler with callbacks for a routine's Signature, its Argument elements and its
 * NestedArgument elements. An implementation must therefore also handle stored procedures and
 * user-defined functions.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.elements.Argument;
import com.ibm.norbevia.relmd.metadata._schema.elements.NestedArgument;
import com.ibm.norbevia.relmd.metadata._schema.elements.Signature;

public interface  RoutineArgumentHandler extends RoutineHandler {
  public void handleRoutineSignature(Signature signature);
  public void handleRoutineArgument(Argument routineArgument);
  public void handleNestedRoutineArgument(NestedArgument nestedRoutineArgument);
}
