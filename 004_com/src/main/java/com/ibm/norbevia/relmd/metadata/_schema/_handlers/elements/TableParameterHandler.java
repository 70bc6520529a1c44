/*
 * Single callback for TableParameter elements, one of the nested-element callbacks in
 * MetadataElementHandler.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;

public interface  TableParameterHandler {
  public void handleTableParameter(TableParameter tableParameter);
}
