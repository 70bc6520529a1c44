/*
 * Marked deprecated; a single callback that receives a DefaultSchema element.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.containment;

import com.ibm.norbevia.relmd.metadata._schema.elements.DefaultSchema;

@Deprecated
public interface  DefaultSchemaHandler {
  public void handleDefaultSchema(DefaultSchema defaultSchema);
}
