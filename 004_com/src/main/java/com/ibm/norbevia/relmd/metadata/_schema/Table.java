/*
 * Declares the table node, which inherits the same roles as View. It adds access to the table's
 * unique keys, foreign keys and indexes.
 */
package com.ibm.norbevia.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.elements.ForeignKey;
import com.ibm.norbevia.relmd.metadata._schema.elements.Index;
import com.ibm.norbevia.relmd.metadata._schema.elements.UniqueKey;
import com.ibm.norbevia.relmd.metadata._schema.properties.Aliasable;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainer;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.DatabaseObject;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;

import java.util.Collection;

/**
 * Class that represents the "table" element within the Metadata Definition
 * Model
 */
public interface  Table
    extends ColumnContainerObjectRef, ColumnContainer, DatabaseObject,
    MetadataElement, Aliasable {

  /**
   * Unique keys come in a ReferenceableSet, while the foreign keys and indexes below are plain
   * Collections.
   */
  public ReferenceableSet<UniqueKey> uniqueKeysSet();
  /**
   * ForeignKeyHandler.getParentTable returns this Table type, which ties foreign-key handling back
   * to a table.
   */
  public Collection<ForeignKey> foreignKeysCollection();
  public Collection<Index> indexesCollection();
}
