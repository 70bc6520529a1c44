/*
 * Single callback for Table elements, inherited by TableViewHandler and MetadataObjectHandler.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.Table;

public interface  TableHandler {
  public void handleTable(Table table);
}
