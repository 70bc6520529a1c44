/*
 * Factory and helper contract for building MetadataObjectSelections trees. Catalogs, schemas,
 * tables, views, synonyms, procedures and functions each get a by-name factory and an all-objects
 * factory. Columns get only the by-name one, and system objects get a single no-argument factory.
 * The void select-all helpers and addSchemaObject act on a container or schema selection that the
 * caller already holds, since they return nothing. The anySelected and allSelected checks read
 * selections back. metadataImportSelectionsChoice turns either a whole selection tree or one query
 * path into an import choice.
 */
package com.ibm.cognos.relmd.metadata.objectSelections;

import com.ibm.norbevia.relmd.metadata._schema.elements.DefaultSchema;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSynonymsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.SelectedAllObjects;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ColumnSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.FunctionSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ObjectSelectionsContainer;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ProcedureSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SelectedObject;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SynonymSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SystemObjectSelections;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ViewSelection;
import com.ibm.cognos.relmd.session._schema.AccessibleCatalogRef;

/**
 * <p>Toolkit for building {@link MetadataObjectSelections}.</p>
 */
public interface MetadataObjectSelectionsToolkit {

  /**
   * Starting point of a tree; the catalog and schema selections built by the factories below are
   * the kinds of node it holds.
   */
  MetadataObjectSelections metadataObjectSelections();

  CatalogSelection catalogSelection(String catalogName);

  /**
   * Deprecated; the overload above takes only the catalog name, without a DefaultSchema.
   */
  @Deprecated
  CatalogSelection catalogSelection(String catalogName, DefaultSchema defaultSchema);

  /**
   * The other all-objects factories take no argument; only this one and allSchemasSelection take a
   * boolean flag.
   */
  AllCatalogsSelection allCatalogsSelection(boolean onlyDefault);

  SchemaSelection schemaSelection(String schemaName);

  /**
   * Deprecated counterpart of schemaSelection(String) that also takes a DefaultSchema.
   */
  @Deprecated
  SchemaSelection schemaSelection(String schemaName, DefaultSchema defaultSchema);

  AllSchemasSelection allSchemasSelection(boolean onlyCurrent);

  AllTablesSelection allTablesSelection();

  TableSelection tableSelection(String tableName);

  ViewSelection viewSelection(String viewName);

  AllViewsSelection allViewsSelection();

  SynonymSelection synonymSelection(String tableName);

  AllSynonymsSelection allSynonymsSelection();

  ProcedureSelection procedureSelection(String procedureName);

  AllProceduresSelection allProceduresSelection();

  FunctionSelection functionSelection(String functionName);

  AllFunctionsSelection allFunctionsSelection();

  // ============ ColumnSelection ============

  ColumnSelection columnSelection(String columnName);

  // ============ SystemObjectSelections ============

  SystemObjectSelections systemObjectSelections();

  // ============ Utility ===========

  <T extends SelectionChoice<? extends SelectedObject, ? extends SelectedAllObjects>> boolean anySelected(T selectionChoice);

  <T extends SelectionChoice<? extends SelectedObject, ? extends SelectedAllObjects>> boolean allSelected(T selectionChoice);

  /**
   * Container overload of allSelected; the generic overloads above test a single SelectionChoice
   * instead.
   */
  boolean allSelected(ObjectSelectionsContainer selections);

  /**
   * Works on the given container in place, since the void return gives no other way to hand back a
   * result. The per-kind helpers below do the same for one object kind each.
   */
  void selectAllChildren(ObjectSelectionsContainer selections);

  void selectAllTables(ObjectSelectionsContainer selections);

  void selectAllViews(ObjectSelectionsContainer selections);

  void selectAllSynonyms(ObjectSelectionsContainer selections);

  void selectAllProcedures(ObjectSelectionsContainer selections);

  void selectAllFunctions(ObjectSelectionsContainer selections);

  /**
   * <p>Convenience method that adds a named object to a schema selection.</p>
   *
   * @param schemaSelection the schema selection to add to
   * @param sqlObjectName the name of the object to add
   */
  void addSchemaObject(SchemaSelection schemaSelection, String sqlObjectName);

  /**
   * Builds a catalog selection from an AccessibleCatalogRef rather than a name, matching the path
   * toolkit's schemaPath overload for the same type.
   */
  CatalogSelection catalogSelection(AccessibleCatalogRef catalogRefContainer);

  /**
   * Turns a whole selection tree into an import choice; the overload below does the same for a
   * single SqlObjectQueryPath.
   */
  MetadataImportSelectionsChoice metadataImportSelectionsChoice(MetadataObjectSelections selections);

  MetadataImportSelectionsChoice metadataImportSelectionsChoice(SqlObjectQueryPath queryPath);

}
