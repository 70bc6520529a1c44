/*
 * Returns sub-handlers for tables or views, synonyms and columns rather than handling elements
 * itself.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

public interface TargetColumnsHandler {

  public TableViewHandler tableViewHandler();

  public SynonymHandler synonymHandler();

  public ColumnHandler columnHandler();

}
