/*
 * Models a value that is a table or a view; choice returns an EChoice constant matching one of the
 * two accessors.
 */
package com.ibm.norbevia.relmd.metadata._schema._handlers.elements;

import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;

public interface  TableView {

  public static enum  EChoice { table, view };

  public abstract EChoice choice();

  public abstract Table table();
  public abstract View view();
}
