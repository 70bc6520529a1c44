/*
 * Single callback for Index elements, the type that Table.indexesCollection holds.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.elements.Index;

public interface IndexHandler {

  public void handleIndex(Index index);

}
