/*
 * Sits between a column extraction and the client's handlers, buffering each table's or view's
 * columns until the next object arrives, the catalog or schema changes, or done is called, and
 * then deciding what happens to it. An object whose columns all carry a datatype is replayed to
 * the client's table/view and column handlers. An object with a missing or empty datatype is
 * instead collected into fallback object selections grouped by catalog and schema. At done the
 * last object is flushed and, if any objects were collected, a fallback extraction class named at
 * construction is loaded by reflection and run over just those objects, feeding the same column
 * handler. Catalog and schema changes must come through the wrapper handler so that each object is
 * filed under the schema it was read in.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata._schema.ColumnElem;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions.TableGrainQueryExecution;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.I_ChildElementHandler;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelectionsContainer;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ViewSelection;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetHandler;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;

public class ColumnsImportJdbcFallbackElem
        implements VendorAccessResultSetHandler,
                    Handler<ColumnContainerObjectRef>,
                    I_ChildElementHandler {
    /**
     * These are the catalog and schema of the objects now being received; the wrapper handler sets
     * them, and they decide where fallback selections are filed.
     */
    private String m_catalogName;
    private String m_schemaName;
    private final Handler<Column> m_columnHandler;
    private final Handler<ColumnContainerObjectRef> m_parentTableViewHandler;
    private final Handler<SchemaPath> m_parentCatalogSchemaHandler;
    private final String m_fallbackClassName;
    private final SessionAccess m_sessionAccess;
    private final Connection m_connection;
    /**
     * This is the table or view whose columns are being buffered. It is null before the first
     * object arrives and after a flush by handle(null).
     */
    private ColumnContainerObjectRef m_columnContainerObjectRef;
    /**
     * Holds the columns of that object, collected by handleResultSetRecord; every handle call
     * replaces it with a new list.
     */
    private ArrayList<Column> m_parentTableViewColumnsList;

    /**
     * Holds the objects that need the fallback extraction. It is created on the first flagged
     * object and run in done. The three fields after it track the current catalog selection, the
     * container that new schema selections go into, and the schema selection now being filled.
     */
    private MetadataObjectSelections m_fallbackSelections;
    private CatalogSelection m_fallbackCurrentCatalogSelection;
    private SchemaSelectionsContainer m_fallbackCurrentSchemaSelectionContainer;
    private SchemaSelection m_fallbackCurrentSchemaSelection;
    
    private ColumnsImportRules m_columnsRules;
    
    public ColumnsImportJdbcFallbackElem(SessionAccess sessionAccess,
                                   Connection connection,
                                   ColumnsImportRules columnsRules,
                                   final Handler<Column> columnHandler, 
                                   Handler<ColumnContainerObjectRef> columnContainerObjectRefHandler,
                                   final Handler<SchemaPath> parentCatalogSchemaHandler, 
                                   final String extractionFailureFallback) {
        this.m_sessionAccess = sessionAccess;
        this.m_connection = connection;
        this.m_columnsRules = columnsRules;
        this.m_columnHandler = columnHandler;
        this.m_parentTableViewHandler = columnContainerObjectRefHandler;
        // Inside the anonymous handler, this would mean the anonymous object, so the outer
        // instance is held here to call its handle.
        final Handler<ColumnContainerObjectRef> thisHandler = this;
        m_parentCatalogSchemaHandler = new Handler<SchemaPath>() {

            @Override
            public void handle(SchemaPath obj) {
                // The flush runs before the names change, so the pending object is filed under the
                // catalog and schema it was read in.
                thisHandler.handle(null); // Force last pending table ref to be flushed.
                m_catalogName = obj.parentCatalogName();
                if (parentCatalogSchemaHandler != null) {
                    parentCatalogSchemaHandler.handle(obj);
                }
                m_schemaName = obj.parentSchemaName();
            }

        };
        m_fallbackClassName = extractionFailureFallback;    
   }

    /**
     * Callers must send catalog and schema changes through this wrapper rather than the handler
     * given to the constructor, so that pending objects flush under the right names.
     */
    public Handler<SchemaPath> parentCatalogSchemaHandler() {
        return m_parentCatalogSchemaHandler;
    }

    @Override
    public void done() {
        handle(null); // Must push last pending table.

        // Nothing more runs when every object had typed columns. Otherwise the named class is
        // built with the column handler, so its rows reach the same client handler, and it must
        // implement both VendorAccess and VendorAccessResultSetHandler.
        if (null != m_fallbackSelections) {
            Relmd relmd = RelmdGateway.relmd();
            VendorToolkit vendorToolkit = relmd.vendorToolkit();
            VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();            
            VendorAccessHandler vendorAccessHandler = vendorAccessResults.vendorAccessHandler();
            SessionQueryRules sessionQueryRules =  m_sessionAccess.sessionQueryRules();            
            // The vendor connection wraps the constructor's JDBC connection together with the
            // session's access handler and query rules.
            VendorAccessConnection m_relmdConnection =
                    vendorToolkit.vendorAccessConnection(m_connection, vendorAccessHandler, sessionQueryRules);
            try {
                ClassLoader classLoader = this.getClass().getClassLoader();
                
                @SuppressWarnings("rawtypes")
                Class extractionFunctionClass = classLoader.loadClass(m_fallbackClassName);
                if (null != extractionFunctionClass) {
                    @SuppressWarnings("rawtypes")
                    Constructor extractionFunctionConstructor = extractionFunctionClass.getConstructors()[0];                
                    
                    @SuppressWarnings("unchecked")
                    Object extractionFunction = extractionFunctionConstructor.newInstance(m_columnHandler);
                    VendorAccess dbExtraction = (VendorAccess) extractionFunction;
                    TableGrainQueryExecution tableGrainQueryExecution = 
                            new TableGrainQueryExecution(m_relmdConnection, dbExtraction);
    
                    VendorAccessResultSetHandler resultSetHandler = (VendorAccessResultSetHandler) extractionFunction;
                    // The query runs over the flagged selections only, and is given the client's
                    // table/view handler and the wrapper catalog/schema handler.
                    tableGrainQueryExecution.run(m_fallbackSelections,
                                                 resultSetHandler,
                                                 m_parentTableViewHandler, 
                                                 m_parentCatalogSchemaHandler );
                    
                }
            } catch (Exception e) {
                // Any failure in loading, constructing, casting or running becomes an
                // ExecutionError carrying the exception's message and is passed to the session's
                // execution error handler.
                String message = e.getMessage();
                VendorAccessToolkit vendorAccessToolkit = vendorToolkit.vendorAccessToolkit();            
                ExecutionError executionError = vendorAccessToolkit.executionError(message);
                Handler<ExecutionError> executionErrorHandler = vendorAccessHandler.executionErrorHandler();
                executionErrorHandler.handle(executionError);
                
                // The error is reported to the handler and not rethrown.
            } 
        }
    }

    @Override
    public void handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval) {
        // This needs an earlier handle call for the object these rows belong to, because the list
        // is created there. Each row becomes a ColumnElem built under the column import rules.
        ColumnElem column = new ColumnElem(m_columnsRules, resultSetValueRetrieval);
        m_parentTableViewColumnsList.add(column);
    }

    @Override
    public void handle(ColumnContainerObjectRef columnContainerObjectRef) {
        // Each call first flushes the previous object and then starts buffering the new one;
        // passing null only flushes. Example: objects T1 then T2 arrive in catalog C and schema S.
        // When T2 arrives, a T1 whose datatypes are all set is sent to the client with its
        // columns. If one of T1's datatypes is empty, T1 is instead added as a view selection
        // under C and then S, and its buffered columns are dropped.
        if (null != m_columnContainerObjectRef) {
            boolean containsNullColumns = containsNullColumns(m_parentTableViewColumnsList);
            if (! containsNullColumns) {
                // Replay to client, 
                // this table has only valid columns.
                if (null != m_parentTableViewHandler) {
                    m_parentTableViewHandler.handle(m_columnContainerObjectRef);
                }
                for (Column column : m_parentTableViewColumnsList) {
                    m_columnHandler.handle(column);
                }
            }
            else {
                // Fallback required for this Table
                MetadataToolkit metadataToolkit = RelmdGateway.relmd().metadataToolkit();
                MetadataObjectSelectionsToolkit objectSelectionsToolkit = 
                        metadataToolkit.metadataObjectSelectionsToolkit();
                MetadataObjectSelectionsToolkit m_objectSelectionsToolkit = objectSelectionsToolkit; 
				// The selections root is created on the first flagged object and remains the
				// schema container while no catalog name is known.
				if (null == m_fallbackSelections) {
                    m_fallbackSelections = m_objectSelectionsToolkit.metadataObjectSelections();
                    m_fallbackCurrentSchemaSelectionContainer = m_fallbackSelections;
				}
                // Only a non-empty catalog name adds a catalog level; with a null or empty name,
                // schema selections go straight into the current container.
                if (null != m_catalogName && 0 < m_catalogName.length()) {
                    boolean bNewFallbackCatalogSelection = (null == m_fallbackCurrentCatalogSelection);
                    if (! bNewFallbackCatalogSelection) {
                        String fallbackCurrentCatalogSelectionName = m_fallbackCurrentCatalogSelection.objectName();
                        bNewFallbackCatalogSelection = !m_catalogName.equals(fallbackCurrentCatalogSelectionName);
                    }
                    // A catalog selection is created when none exists or the name has changed.
                    // Clearing the schema selection forces a fresh schema selection inside the new
                    // catalog, even if the schema name repeats.
                    if (bNewFallbackCatalogSelection) {
                        m_fallbackCurrentCatalogSelection = m_objectSelectionsToolkit.catalogSelection(m_catalogName);
                        m_fallbackCurrentSchemaSelectionContainer = m_fallbackCurrentCatalogSelection;
                        m_fallbackCurrentSchemaSelection = null;

                        
                        ReferenceableSet<CatalogSelection> fallbackCatalogSelections =
                                m_fallbackSelections.catalogSelections().selectedObjects();
                        fallbackCatalogSelections.add(m_fallbackCurrentCatalogSelection);
                    }                    
                    m_fallbackCurrentSchemaSelectionContainer = m_fallbackCurrentCatalogSelection;
                }                   
                // A schema selection is created when none exists or the schema name differs from
                // the current one, and it is added to the current container, so consecutive
                // flagged objects from the same schema share one schema selection.
                boolean bNewFallbackSchemaSelection = (null == m_fallbackCurrentSchemaSelection);
                if (! bNewFallbackSchemaSelection) {
                    String fallbackCurrentSchemaSelectionName = m_fallbackCurrentSchemaSelection.objectName();
                    bNewFallbackSchemaSelection = !m_schemaName.equals(fallbackCurrentSchemaSelectionName);
                }
                if (bNewFallbackSchemaSelection) {
                    m_fallbackCurrentSchemaSelection = m_objectSelectionsToolkit.schemaSelection(m_schemaName);
                    
                    ReferenceableSet<SchemaSelection> fallbackCurrentSchemaSelections = 
                            m_fallbackCurrentSchemaSelectionContainer.schemaSelections().selectedObjects();
                    fallbackCurrentSchemaSelections.add(m_fallbackCurrentSchemaSelection);
                }
                
                // Every flagged object is recorded by name as a view selection in the current
                // schema selection, whatever kind of object it is.
                ReferenceableSet<ViewSelection> fallbackObjectSelections = 
                        m_fallbackCurrentSchemaSelection.viewSelections().selectedObjects();
                String objectName = m_columnContainerObjectRef.objectName();
                ViewSelection fallbackObjectSelection =
                        m_objectSelectionsToolkit.viewSelection(objectName);
                fallbackObjectSelections.add(fallbackObjectSelection);
            }
        }
        
        // The new object and an empty column list replace the old ones whether or not the old
        // object was replayed to the client.
        m_columnContainerObjectRef = columnContainerObjectRef;
        m_parentTableViewColumnsList = new ArrayList<Column>();
    }

    @Override
    public void handleParentObjectChanged() {
      }
    
    /**
     * Stops at the first column whose datatype is null or empty. An empty list gives false, so an
     * object with no columns is replayed to the client rather than sent to the fallback.
     */
    private boolean containsNullColumns(ArrayList<Column> parentTableViewColumnsList) {
        boolean bContainsNullColumns = false;
        Iterator<Column> parentTableViewColumnsListIter = parentTableViewColumnsList.iterator();
        while (! bContainsNullColumns && parentTableViewColumnsListIter.hasNext()) {
            Column column = parentTableViewColumnsListIter.next();
            String datatype = column.datatype();
            if (null == datatype || 0 == datatype.length()) {
                bContainsNullColumns = true;
            }
        }
        return bContainsNullColumns;
    }
}
