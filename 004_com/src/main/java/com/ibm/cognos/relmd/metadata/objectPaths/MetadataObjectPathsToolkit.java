package com.ibm.cognos.relmd.metadata.objectPaths;

import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.TableView;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.SqlObjectPath;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.VendorRules;
import com.ibm.cognos.relmd.xmlapi.Handler;

/**
 * <p>This toolkit provides methods for building and interpreting metadata object paths.</p>
 */
public interface MetadataObjectPathsToolkit {

  // ============ General Utilities ==============

  /**
   * <p> Catalog and schema path identifier. </p>
   * @param catalogName name of the parent catalog
   * @param schemaName name of the schema
   */
  SchemaPath schemaPath(Database.ECatalogSupport catalogSupport, final String catalogName, final String schemaName);

  /**
   * @param catalog Catalog reference.
   * @param schema Schema reference.
   */
  SchemaPath schemaPath(Database.ECatalogSupport catalogSupport, final Referenceable catalog, final Referenceable schema);

  // ================================================================ //
  // ============ sqlObjectQueryPath ============
  // ================================================================ //

  /**
   * @param schemaPath path of the parent schema
   * @param objectName unqualified name of the SQL object
   * @return a path used to query the named SQL object
   */
  SqlObjectQueryPath sqlObjectQueryPath(SchemaPath schemaPath, final String objectName);

  /**
   * @see #sqlObjectQueryPath( SchemaPath, String )
   */
  SqlObjectQueryPath sqlObjectQueryPath(Database.ECatalogSupport catalog, final String catalogName, final String schemaName, final String objectName);

  // ================================================================ //
  // ============ SqlObjectPath ============
  // ================================================================ //

  /**
   * @param schemaPath path of the parent schema
   * @param sqlObject reference to the SQL object
   * @return a path referring to the SQL object
   */
  SqlObjectPath sqlObjectPath(SchemaPath schemaPath, Referenceable sqlObject);

  /**
   * Schema parent path built with no catalog name.
   */
  SchemaPath schemaParentPath();

  /**
   * Schema parent path under the named catalog.
   */
  SchemaPath schemaParentPath(String catalogName);

  // ============ SchemaPath (String) ============

  /**
   * <p>{@link SchemaPath}</p>
   *
   * @see #schemaPath(Database.ECatalogSupport, String, String)
   */
  @Deprecated
  SchemaPath schemaPath(String catalogName, String schemaName);

  /**
   * <p>{@link SchemaPath}</p>
   *
   * @see #schemaPath(String, String)
   */
  @Deprecated
  SchemaPath schemaPath(String schemaName);

  /**
   * Superseded by the overloads that take catalog support in place of vendor rules.
   */
  @Deprecated
  SqlObjectQueryPath sqlObjectQueryPath(VendorRules vendorRules, String catalogName, String schemaName, String objectName);

  /**
   * <p> Path to the parent object of a column. </p>
   */
  ColumnParentPath columnParentPath(String catalogName, String schemaName, String viewName);

  /**
   * Column parent path built with no catalog name.
   */
  ColumnParentPath columnParentPath(String schemaName, String viewName);

  /**
   * Path to a named object within the given schema.
   */
  SchemaObjectPath schemaObjectPath(SchemaPath schema, String sqlObjectName);

  /**
   * Superseded by the overloads that take catalog support; rules only shape the query path.
   */
  @Deprecated
  SqlObjectQueryPath sqlObjectQueryPath(SessionQueryRules rules, String catalogName, String schemaName, String sqlObjectName);

  /**
   * Superseded by sqlObjectQueryPath(SchemaPath, String).
   */
  @Deprecated
  SqlObjectQueryPath sqlObjectQueryPath(SessionQueryRules rules, SchemaPath schemaPath, String objectName);

  /**
   * Schema path taken from an accessible catalog reference.
   */
  SchemaPath schemaPath(AccessibleCatalogRef catalogRefContainer);

  /**
   * Retrieve a handler that will dispatch to one of the 2 specialized handlers provided, depending
   * of the type of object located by the object path.
   *
   * @param catalogHandler
   *          the handler that should be invoked for catalogs
   * @param schemaHandler
   *          the handler that should be invoked for schemas
   * @return the handler useful for dispatching on the proper type of handler
   */
  Handler<SchemaPath> schemaPathHandler(Handler<Catalog> catalogHandler, Handler<Schema> schemaHandler);

  /**
   * Retrieve a handler that will dispatch to one of the 2 specialized handlers provided, depending
   * of the type of object located by the object path.
   *
   * @param tableHandler
   *          the handler that should be invoked for tables
   * @param viewHandler
   *          the handler that should be invoked for views
   * @return the handler useful for dispatching on the proper type of handler
   */
  Handler<TableView> tableViewHandler(Handler<Table> tableHandler, Handler<View> viewHandler);

  /**
   * Return true if both paths point to the same object.
   *
   * @param left
   *          the first path
   * @param right
   *          the second path
   * @return true if the 2 paths point to the same object, false otherwise
   */
  boolean match(SchemaPath left, SchemaPath right);

}
