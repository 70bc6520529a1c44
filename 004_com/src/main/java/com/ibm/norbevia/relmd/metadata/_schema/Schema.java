/*
 * Declares a schema node that groups its tables, views, synonyms, stored procedures and
 * user-defined functions, each in its own ReferenceableSet typed to that element.
 */
package com.ibm.norbevia.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;

/**
 * Class that represents the "schema" element within the Metadata Definition
 * Model
 */
public interface  Schema
    extends Referenceable, MetadataElement {

  /**
   * Tables and views are kept in separate sets, not one mixed set.
   */
  public ReferenceableSet<Table> tablesSet();
  public  ReferenceableSet<View> viewsSet();
  public ReferenceableSet<Synonym> synonymsSet();
  public ReferenceableSet<StoredProcedure> storedProcedureSet();
  public ReferenceableSet<UserDefinedFunction>
      userDefinedFunctionSet();
}
