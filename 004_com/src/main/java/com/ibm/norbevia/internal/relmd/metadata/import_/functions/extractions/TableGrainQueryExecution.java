/*
 * Runs the vendor object-level query once for each selected catalog, schema and object
 * combination, using "%" as the wildcard where a whole schema or all schemas are wanted. run()
 * handles catalog selections first and then the schema selections made directly on the database.
 * navigateSchemaSelections() chooses between one wildcard query and a run per schema over its
 * table selections and then its view selections. runQuery() streams the rows and tells the
 * optional handlers when the catalog/schema pair or the table changes, before passing each row to
 * the result-set handler. An SQL execution error on a single named object skips only that object.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionSummary;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ParentCatalogSchema;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.SelectedAllObjects;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SelectedObject;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetHandler;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.util.Iterator;

/**
 * 
 * Run the db extraction at the table grain (for an alternative means of retrieving all related table columns).
 *
 */
public class TableGrainQueryExecution
{
  private final VendorAccessConnection m_relmdConnection;

  private final VendorAccess m_dbExtraction;

  public TableGrainQueryExecution(VendorAccessConnection relmdConnection, VendorAccess dbExtraction)
  {
    m_relmdConnection = relmdConnection;
    m_dbExtraction = dbExtraction;
  }

  
  enum EChangedState
  {
    catalog, schema, object, none
  }
  
  private void navigateSchemaSelections(ReferenceableSet<SchemaSelection> schemaSelections,
      Handler<ColumnContainerObjectRef> parentTableViewHandler, Handler<SchemaPath> catalogSchemaHandler,
      VendorAccessResultSetHandler resultSetHandler, SelectedObject catalogSelection)
  {
    // A null selection, which run() passes for database-level schemas, becomes an empty catalog
    // name in the query.
    String catalogName = null == catalogSelection ? "" : catalogSelection.objectName();
    // With no schemas selected, one query covers every schema and every object of the catalog.
    if (0 == schemaSelections.size())
    {
      runQuery(catalogName, "%", "%", resultSetHandler, parentTableViewHandler, catalogSchemaHandler);
    }
    else
    {
      Iterator<SchemaSelection> schemaSelectonsIter = schemaSelections.iterator();
      while (schemaSelectonsIter.hasNext())
      {
        SchemaSelection schemaSelection = schemaSelectonsIter.next();
        // For each schema, the tables are queried before the views, and each goes through its own
        // query or queries.
        run(parentTableViewHandler, catalogSchemaHandler, resultSetHandler, catalogName, schemaSelection, schemaSelection.tableSelections());
        run(parentTableViewHandler, catalogSchemaHandler, resultSetHandler, catalogName, schemaSelection, schemaSelection.viewSelections());
      }
    }
  }

  private void run(Handler<ColumnContainerObjectRef> parentTableViewHandler, Handler<SchemaPath> catalogSchemaHandler,
      VendorAccessResultSetHandler resultSetHandler, String catalogName, SchemaSelection schemaSelection, SelectionChoice<? extends SelectedObject, ? extends SelectedAllObjects> objectSelections)
  {
    // With the "all" choice, a single wildcard query covers the schema; no exception is caught on
    // this path, so any RelmdException reaches the caller.
    if (SelectionChoice.EChoice.all.equals(objectSelections.choice()))
    {
      String schemaName = schemaSelection.objectName();
      runQuery(catalogName, schemaName, "%", resultSetHandler, parentTableViewHandler, catalogSchemaHandler);
    }
    else
    {
      Iterator<? extends SelectedObject> objectSelectionsIter = objectSelections.selectedObjects().iterator();
      while (objectSelectionsIter.hasNext())
      {
        SelectedObject objectSelection = objectSelectionsIter.next();
        String schemaName = schemaSelection.objectName();
        String tableName = objectSelection.objectName();
        try
        {
          runQuery(catalogName, schemaName, tableName, resultSetHandler, parentTableViewHandler, catalogSchemaHandler);  
        }
        catch (RelmdException e)
        {
          // A SQL execution error skips just that object and the loop goes on; any other
          // RelmdException is rethrown to the caller.
          if (e.getErrorCode() != RelmdException.EErrorCode.sqlExecutionError)
          {
            // only SQL execution errors let the remaining objects be queried
            throw e;
          }
        }
      }
    }
  }

  private void runQuery(String catalogName, String schemaName, String objectName, VendorAccessResultSetHandler resultSetHandler, Handler<ColumnContainerObjectRef> parentTableViewHandler, Handler<SchemaPath> catalogSchemaHandler)
  {
    // Gets a result set for one catalog, schema and object-name pattern, which may be "%".
    VendorAccessResultSet resultSet = m_dbExtraction.runObjectLevel(m_relmdConnection, catalogName, schemaName, objectName);
    
    // These trackers are reset for each query, so change detection never carries over from an
    // earlier query's rows.
    String prevCatalog="";
    String prevSchema="";
    String prevTable="";
    VendorAccessResultSetIterator iterator = resultSet.iterator();
    while (iterator.next()) 
    {
      boolean bContextChanged=false;
      VendorAccessResultSetValues resultSetValues = resultSet.values();  
      // Columns are read by 1-based position: 1 holds the catalog and 2 the schema, and column 3
      // is read below as the table.
      String retrievedCatalog = resultSetValues.stringValue(1);
      String retrievedSchema = resultSetValues.stringValue(2);
      
      Relmd relmd = RelmdGateway.relmd();
      MetadataToolkit mtk = relmd.metadataToolkit();
      if (!prevCatalog.equals(retrievedCatalog))
      {
        bContextChanged=true;
        prevCatalog = retrievedCatalog;
      }
      // A catalog change also counts as a schema change, so the same schema name under a new
      // catalog is still announced. For example, after a row (C1, S), a row (C2, S) sets the flag
      // at the catalog check, updates prevSchema, and sends (C2, S) to the handler.
      if (bContextChanged || !prevSchema.equals(retrievedSchema))
      {
        bContextChanged=true;
        prevSchema = retrievedSchema;
      }
      // The catalog/schema handler is optional and is called once for each run of rows that share
      // a catalog/schema pair.
      if(bContextChanged && (null != catalogSchemaHandler))
      {
        ParentCatalogSchema parentCatalogSchema = mtk.parentCatalogSchema(retrievedCatalog, retrievedSchema);
        catalogSchemaHandler.handle(parentCatalogSchema);
      }
      if (null != parentTableViewHandler)
      {
        final String retrievedTable = resultSetValues.stringValue(3);        
        // The table is announced when the context changed or the name differs from the last row.
        // For example, rows (C, S, T1), (C, S, T1), (C, S, T2) produce handler calls for T1 and
        // then T2. prevTable is updated only when a table handler is present.
        if (bContextChanged || !prevTable.equals(retrievedTable))
        {
          // The anonymous reference captures the final local variable, so each reference keeps its
          // own row's table name.
          ColumnContainerObjectRef columnContainerObjectRef = new ColumnContainerObjectRef()
          {
            @Override
            public String objectName()
            {
              return retrievedTable;
            }
          };
          parentTableViewHandler.handle(columnContainerObjectRef);
          prevTable = retrievedTable;
        }
      }
      
      // The row reaches the result-set handler only after any parent catalog/schema and table
      // notifications for it.
      VendorAccessResultSetValues resultSetValueRetrieval = resultSet.values();
      resultSetHandler.handleResultSetRecord(resultSetValueRetrieval);
    }
  }

  public ImportSummary run(MetadataObjectSelections databaseObjectSelections, VendorAccessResultSetHandler resultSetHandler,
      Handler<ColumnContainerObjectRef> parentTableViewHandler, Handler<SchemaPath> catalogSchemaHandler)
  {
    // Only explicitly selected catalogs are walked here; each one hands its own schema selections
    // on with the catalog's name.
    ReferenceableSet<CatalogSelection> catalogSelections = databaseObjectSelections.catalogSelections().selectedObjects();
    Iterator<CatalogSelection> catalogSelectionsIterator = catalogSelections.iterator();
    while(catalogSelectionsIterator.hasNext())
    {
      CatalogSelection catalogSelection = catalogSelectionsIterator.next();
      ReferenceableSet<SchemaSelection> schemaSelections = catalogSelection.schemaSelections().selectedObjects();
      navigateSchemaSelections(schemaSelections, parentTableViewHandler, catalogSchemaHandler, resultSetHandler, catalogSelection);
    }
    ReferenceableSet<SchemaSelection> databaseSchemaSelections = databaseObjectSelections.schemaSelections().selectedObjects();
    // Schemas selected directly on the database are queried after all catalog selections, with no
    // catalog name.
    navigateSchemaSelections(databaseSchemaSelections, parentTableViewHandler, catalogSchemaHandler, resultSetHandler, null);
    
    ExtractionSummary extractionSummary = new ExtractionSummary("TableGrainQueryExecution");
    
    return extractionSummary;
  }

}
