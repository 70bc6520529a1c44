/*
 * Single callback for a Column; TargetColumnsHandler exposes one through columnHandler.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.elements.Column;

public interface ColumnHandler {

  public void handleColumn(Column column);

}
