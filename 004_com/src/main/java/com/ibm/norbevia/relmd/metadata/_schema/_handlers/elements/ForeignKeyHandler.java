/*
 * Pairs a ForeignKey callback with getParentTable, so an implementation must also supply a Table.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.elements.ForeignKey;

public interface ForeignKeyHandler {

  public Table getParentTable();

  public void handleForeignKey(ForeignKey key);

}
