/*
 * Declares the database node of the schema model. It reports which vendor the database comes from
 * and exposes its catalogs as a referenceable set. It shares the SchemaParent role with Catalog.
 */
package com.ibm.norbevia.relmd.metadata._schema;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.norbevia.relmd.metadata._schema.properties.CmDataSource;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata._schema.properties.SchemaParent;

/**
 * Class that represents the "database" element within the Metadata Definition
 * Model
 */
public interface  Database
    extends SchemaParent, CmDataSource, MetadataElement, Referenceable {

  public EVendorType vendorType();
  public ReferenceableSet
      <Catalog> catalogsSet();


  /**
   * Each constant's ordinal() value follows declaration order, so inserting a constant in the
   * middle shifts the ordinals of all constants after it.
   */
  public static enum EVendorType {
    db2,
    oracle,
    sqlserver,
    teradata,
    netezza,
    spss,
    generic,
    genericSFDC,
    genericSAP,
    genericSiebel,
    genericHive,
    informix,
    local
  } // end EVendorType enumeration type

  public static enum ECatalogSupport {
    catalogsSupported,
    catalogsNotSupported
  } // end ECatalogSupport enumeration
}
