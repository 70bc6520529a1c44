/*
 * Single callback for View elements, also inherited through TableViewHandler.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.View;

public interface  ViewHandler {
  public void handleView(View view);
}
