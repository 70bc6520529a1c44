/*
 * Single callback for Synonym elements; TargetColumnsHandler exposes one through synonymHandler.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.Synonym;

public interface  SynonymHandler {
  public void handleSynonym(Synonym synonym);
}
