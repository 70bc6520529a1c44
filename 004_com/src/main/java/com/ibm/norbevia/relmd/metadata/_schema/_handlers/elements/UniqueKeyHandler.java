/*
 * Single callback for UniqueKey elements, the type that Table.uniqueKeysSet holds.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.elements.UniqueKey;

public interface  UniqueKeyHandler {
  public void handleUniqueKey(UniqueKey key);
}
