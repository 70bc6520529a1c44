/*
 * Imports the columns of tables and views from a JDBC source, turning each column row into a
 * ColumnElem for a column handler and returning an import summary. The run overloads that take a
 * VendorAccessConnection store the rules, selections, session access and handlers in fields, then
 * call run(Connection), which takes one of three paths. When the rules declare an
 * extraction-failure fallback, a fallback element receives every callback. When the vendor type
 * name contains "generic" and explicit object selections were given, the code walks those
 * selections through DatabaseMetaData. Otherwise a SchemaChildLevelExtraction runs the rules'
 * extraction query. In the generic walk, handleSchemaSelections and selectiveColumnsImport share
 * the current catalog and schema through instance fields, and setVendorType must be called before
 * run for that path to be chosen.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata._schema.ColumnElem;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions.SchemaChildLevelExtraction;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.I_ChildElementHandler;
import com.ibm.cognos.internal.relmd.utilities.EscapeObjectName;
import com.ibm.cognos.internal.relmd.utilities.QualifierList;
import com.ibm.cognos.internal.relmd.utilities.TableTypeMapper;
import com.ibm.cognos.internal.relmd.vendor.access.resultset.RelmdResultSet;
import com.ibm.cognos.jdbc.adaptor.IAdaptorDBMetadata;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentTableViewHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.ColumnHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ColumnsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.rules.ColumnsImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaObjectPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllColumnsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ColumnSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ViewSelection;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetHandler;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.vendor.access.rules.sql.ObjectSelectionsInclusion;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ColumnsImportElem extends ExtractionElement
		implements VendorAccessResultSetHandler, I_ChildElementHandler, ColumnsImport {

	/**
	 * Column 3 of a JDBC getTables result set is TABLE_NAME, so every table and view enumeration
	 * below reads the name from this index.
	 */
	private static final int TABLE_NAME_INDEX = 3;
	private ColumnsImportRules m_columnsRules;
	private Handler<Column> m_columnHandler;
	/**
	 * Created by run(Connection) only when the rules declare an extraction-failure fallback, and
	 * cleared by done.
	 */
	private ColumnsImportJdbcFallbackElem m_fallback;
	
	public static final String TAGNAME_columnsImport = "extractColumns";
	
	/**
	 * Recreated on every run(Connection). The generic path uses it in getColumnsGeneric for
	 * handleResultSet and close, so it must be assigned before runColumnsImportGeneric starts;
	 * stop cancels it.
	 */
	private SchemaChildLevelExtraction m_schemaChildLevelExtraction;
	/**
	 * Summary of the last run(Connection); the VendorAccessConnection overload returns it.
	 */
	private ImportSummary m_summary;
	
	private SessionAccess m_sessionAccess;
	private MetadataImportSelectionsChoice m_metadataImportSelectionsChoice;
	private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;
	private Handler<SchemaPath> m_schemaPathHandler;
	private Handler<ColumnContainerObjectRef> m_columnContainerObjectRefHandler;

	/**
	 * Null until the generic path takes it from the session's vendor access results; it is then
	 * handed to every RelmdResultSet built in getColumnsGeneric and stays set for later runs.
	 */
	private VendorAccessHandler m_vendorAccessHandler = null;

	/**
	 * Decides whether run(Connection) may take the generic path, and is passed to each ColumnElem
	 * and to the extraction.
	 */
	private Database.EVendorType m_vendorType;
	private Database.EVendorType m_rawVendorType;
	
	/**
	 * Current catalog and schema of the generic selection walk; they keep the last visited values
	 * after the walk ends.
	 */
	private String m_catalogName = null;
	private String m_schemaName = null;
	private String JDBC_URL_PREFIX_TERADATA = "jdbc:teradata";
	private String JDBC_URL_PREFIX_LOTUS_SunAndSon = "jdbc:domsql:";
	/**
	 * Table-type filters for getTables, filled at the start of each generic walk, either from the
	 * adaptor's own lists or from TableTypeMapper defaults.
	 */
	private String m_listofTableViewTableTypes[] = null;
	private String m_listofTableTableTypes[] = null;
	private String m_listofViewTableTypes[] = null;
	
	/**
	 * Supplied from outside through the setters. handleSchemaSelections reads
	 * m_qualifiedCatalogSchema to replace empty catalog or schema names.
	 */
	ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList = null;
	QualifierList.CatalogSchemaPath m_qualifiedCatalogSchema = null;
	
	/**
	 * Leaves every collaborator null. The VendorAccessConnection run overloads fill them in, so
	 * run(Connection) can only be called directly after rules and handlers have been bound some
	 * other way.
	 */
	public ColumnsImportElem () {
		this(null, null, null, null, null, null);
	}

	/**
	 * Stores the caller's collaborators. Fallback, extraction and summary start null because
	 * run(Connection) creates them per run.
	 */
	public ColumnsImportElem (final SessionAccess sessionAccess, MetadataImportSelectionsChoice metadataImportSelectionsChoice, ColumnsImportRules importRules, Handler<Column> columnHandler, Handler<ColumnContainerObjectRef> columnContainerObjectRefHandler, Handler<SchemaPath> schemaPathHandler) {
		super (ImportMetadataFunction.EImportFunctionType.importColumns);
		m_sessionAccess = sessionAccess;
		m_metadataImportSelectionsChoice = metadataImportSelectionsChoice;
		m_columnsRules = importRules;
		m_columnHandler = columnHandler;
		m_columnContainerObjectRefHandler = columnContainerObjectRefHandler;
		m_schemaPathHandler = schemaPathHandler;

		m_fallback = null;
		m_schemaChildLevelExtraction = null;
		m_summary = null;
	}

	/**
	 * Rebinds every collaborator from the arguments, so a single instance can be reused across
	 * runs. The column handler is wrapped as a Handler<Column>, and selections and session access
	 * are derived through the shared toolkits. Parent table or view references are reduced to
	 * their object name before they are forwarded. The method then delegates to run(Connection)
	 * and returns the summary that call stored.
	 */
	@Override 
	public ImportSummary run (final VendorAccessConnection relmdConnection, ColumnsImportRules columnsImportRules, MetadataObjectSelections objectSelections, final ColumnHandler columnHandler, final ParentTableViewHandler parentTableViewHandler, final ParentCatalogSchemaHandler parentCatalogSchemaHandlerOld) {

		m_schemaChildLevelExtraction = null;
		m_columnsRules = columnsImportRules;

		m_columnHandler = new Handler<Column> () {
			public void handle (Column obj) {
				columnHandler.handleColumn(obj);
			}
		};
		
		Relmd relmd = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		m_metadataImportSelectionsChoice = m_objectSelectionsToolkit.metadataImportSelectionsChoice(objectSelections);


		SessionToolkit sessionToolkit = relmd.sessionToolkit();
		SessionAccessToolkit sessionAccessToolkit = sessionToolkit.sessionAccessToolkit();
		m_sessionAccess = sessionAccessToolkit.sessionAccess(relmdConnection);
		m_columnContainerObjectRefHandler = new Handler<ColumnContainerObjectRef> () {
			public void handle (ColumnContainerObjectRef obj) {
				// A null parent handler is allowed, and parent references are then dropped.
				if (null != parentTableViewHandler) {
					String name = obj.objectName();
					parentTableViewHandler.handleParentTableViewReference(name);
				}
			}
		};
		// Adapts the older catalog/schema handler to the Handler<SchemaPath> form that the
		// extraction and the generic walk expect.
		m_schemaPathHandler = metadataToolkit.contextHandler(parentCatalogSchemaHandlerOld);
		
		Connection jdbcConnection = relmdConnection.jdbcConnection();
		run (jdbcConnection);
		return m_summary;
	}

	/**
	 * Uses the rules and handlers bound earlier, and always replaces m_summary with the result of
	 * the chosen path.
	 */
	@Override
	public void run (Connection jdbcConnection) {
		
		m_schemaChildLevelExtraction = null;
		// Placeholder summary; every branch below overwrites it with the summary its extraction
		// returns.
		m_summary = new ExtractionSummary ("columnsImport");
		VendorAccess extractionQuery = m_columnsRules.extractionQuery();
		Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection = m_columnsRules.objectSelectionsInclusionCollection();
		boolean hasExtractionFailureFallback = m_columnsRules.hasExtractionFailureFallback();
		// In the fallback branch the fallback element serves as container-reference handler,
		// result-set handler, child-element handler and parent-schema handler. Rows therefore
		// reach the fallback instead of this object's handleResultSetRecord.
		if (hasExtractionFailureFallback) {
			String extractionFailureFallback = m_columnsRules.extractionFailureFallback();
			m_fallback = new ColumnsImportJdbcFallbackElem (m_sessionAccess, jdbcConnection, m_columnsRules, m_columnHandler, m_columnContainerObjectRefHandler, m_schemaPathHandler, extractionFailureFallback);
			
			Handler<ColumnContainerObjectRef> fallbackColumnContainerObjectRefHandler = m_fallback;
			m_schemaChildLevelExtraction = new SchemaChildLevelExtraction(fallbackColumnContainerObjectRefHandler);
			VendorAccessResultSetHandler fallbackResultSetHandler = m_fallback;
			I_ChildElementHandler fallbackChildElementHandler = m_fallback;
			Handler<SchemaPath> fallbackParentCatalogSchemaHandler = m_fallback.parentCatalogSchemaHandler();
			m_summary = m_schemaChildLevelExtraction.run (
					jdbcConnection, m_columnsRules,
					extractionQuery,
					m_sessionAccess,
					m_metadataImportSelectionsChoice,
					objectSelectionsInclusionCollection,
					fallbackParentCatalogSchemaHandler,
					fallbackResultSetHandler,
					fallbackChildElementHandler,
					m_vendorType
			);
		}
		else {
			m_schemaChildLevelExtraction = new SchemaChildLevelExtraction(m_columnContainerObjectRefHandler);
			VendorAccessResultSetHandler resultSetHandler = this;
			I_ChildElementHandler childElementHandler = this;
			
			MetadataImportSelectionsChoice.EChoice choice = m_metadataImportSelectionsChoice.choice();
			// Matches by substring of the enum name, so any vendor type whose name contains
			// "generic" qualifies, but only when the choice is explicit object selections; any
			// other choice goes through the extraction query below.
			if ( (m_vendorType != null) && ( m_vendorType.toString().indexOf("generic") != -1 )
					&& (choice.equals(MetadataImportSelectionsChoice.EChoice.metadataObjectSelections)) ) {
				// The vendor access handler is fetched before the walk because getColumnsGeneric
				// passes it into each RelmdResultSet.
				VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
				m_vendorAccessHandler  = vendorAccessResults.vendorAccessHandler();
				m_summary = runColumnsImportGeneric(jdbcConnection, m_metadataImportSelectionsChoice,
						m_schemaPathHandler, m_columnsRules, resultSetHandler);
			} else {
			m_summary = m_schemaChildLevelExtraction.run (
					jdbcConnection, m_columnsRules,
					extractionQuery,
					m_sessionAccess,
					m_metadataImportSelectionsChoice,
					objectSelectionsInclusionCollection,
					m_schemaPathHandler,
					resultSetHandler,
					childElementHandler,
					m_vendorType
			);
			}
		}
	}

	/**
	 * First fills the three table-type filter lists, then either enumerates every schema when all
	 * catalogs are selected or hands each selected catalog's schema selections to
	 * handleSchemaSelections. An SQLException ends the walk, and the summary gathered up to that
	 * point is returned.
	 */
	private ExtractionSummary runColumnsImportGeneric(Connection jdbcConnection,
			MetadataImportSelectionsChoice metadataImportSelectionsChoice, Handler<SchemaPath> parentCatalogSchemaHandler,
			QueryObjectChildIndexes queryObjectChildRules, VendorAccessResultSetHandler resultSetHandler) {
		// Walks the user's catalog/schema/table/view selections and retrieves the columns of each object
		String className = getClass().getName();
		ExtractionSummary summary = new ExtractionSummary(className);
		// Started here and passed through every getColumnsGeneric call, each of which returns the
		// summary to keep using.
		summary.start();
		Relmd relmd = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		MetadataObjectSelections metadataObjectSelections = metadataImportSelectionsChoice.metadataObjectSelections();
		// Handle  catalogs, If present
		SelectionChoice<CatalogSelection,AllCatalogsSelection> catalogSelections = metadataObjectSelections.catalogSelections();
		boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections);

		try {
			DatabaseMetaData md = jdbcConnection.getMetaData();
			TableTypeMapper ttm = new TableTypeMapper(md);
			// Adaptor metadata lets TableTypeMapper ask the source for its own type names; any
			// other driver gets the mapper's default lists.
			if (md instanceof IAdaptorDBMetadata )
			{
				m_listofTableTableTypes =  ttm.getListOfTable_TableTypes();
				m_listofViewTableTypes = ttm.getListOfView_TableTypes();
				m_listofTableViewTableTypes = ttm.getListOfTableAndView_TableTypes();
			}
			else
			{
				m_listofTableTableTypes =  ttm.defaultTable_tableTypes;
				m_listofViewTableTypes = ttm.defaultView_tableTypes;
				m_listofTableViewTableTypes = ttm.defaultTableAndView_tableTypes; }

			if (bAllCatalogsSelected)
			{
				// The schema name is escaped only for the getTables pattern. The unescaped name
				// goes to getColumnsGeneric, which escapes it itself, so it is never escaped
				// twice.
				ResultSet rsSchemas = md.getSchemas(); 
				// When getSchemas returns nothing, the else branch makes one getColumnsGeneric
				// call with every filter null instead of looping.
				if (rsSchemas != null && rsSchemas.next()) {
					EscapeObjectName escapeObject = new EscapeObjectName(md);
					do {
						String schemaName = rsSchemas.getString(1); //getSchemas - TABLE_SCHEM
						String catalogName = rsSchemas.getString(2); // getSchemas - TABLE_CATALOG

						String escapedSchemaName = escapeObject.escape(schemaName);
						ResultSet rsTablesAndView = null;
						rsTablesAndView = md.getTables(catalogName, escapedSchemaName, null, m_listofTableViewTableTypes);
						while(rsTablesAndView!= null && rsTablesAndView.next()) {
							String tableOrViewName = rsTablesAndView.getString(TABLE_NAME_INDEX);
							// Rows without a table name are skipped rather than queried.
							if (tableOrViewName != null)
							{
								summary = getColumnsGeneric(jdbcConnection,catalogName, schemaName, tableOrViewName, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
							}
						}
						if (rsTablesAndView != null) rsTablesAndView.close();
					}while (rsSchemas.next());
				} else {
					summary = getColumnsGeneric(jdbcConnection,null, null, null, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
				}
			} 
			else {
					ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();

					// An empty catalog set means the schema selections sit at database level, so
					// they are handled with a null catalog.
					if (selectedCatalogs.isEmpty())
					{
						SelectionChoice<SchemaSelection,AllSchemasSelection> schemaSelections = metadataObjectSelections.schemaSelections();	
						handleSchemaSelections(jdbcConnection, schemaSelections, summary, parentCatalogSchemaHandler,
								queryObjectChildRules, resultSetHandler, null); // catalogName is null
					} else {
						Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
						while( catalogCollectionIter.hasNext() ) {
							CatalogSelection selectedCatalog = catalogCollectionIter.next();
							// Set for each selected catalog; handleSchemaSelections reassigns it
							// from its catalogName parameter for each schema.
							m_catalogName = selectedCatalog.objectName();
							SelectionChoice<SchemaSelection,AllSchemasSelection> schemaSelections = selectedCatalog.schemaSelections();
							handleSchemaSelections(jdbcConnection, schemaSelections, summary, parentCatalogSchemaHandler,
									queryObjectChildRules, resultSetHandler, m_catalogName);
						}
					}	
			}// end else of for bAllCatalogsSelected

		
		}catch(SQLException sqle)
		{
		}
		return summary;
	}

	/**
	 * Dispatches on whether all schemas or only selected ones are wanted. For selected schemas, it
	 * branches on the four combinations of all-tables and all-views, and each table, view or
	 * column that is reached ends in a getColumnsGeneric call. An SQLException ends the walk, and
	 * the summary built so far is returned.
	 */
	private ExtractionSummary handleSchemaSelections(Connection connection, SelectionChoice<SchemaSelection,
			AllSchemasSelection> schemaSelections, ExtractionSummary summary,
			Handler<SchemaPath> parentCatalogSchemaHandler, QueryObjectChildIndexes queryObjectChildRules,
			VendorAccessResultSetHandler resultSetHandler, String catalogName) {

		boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);

		try {
			//from the connection get metadata
			DatabaseMetaData md = connection.getMetaData();
			EscapeObjectName escapeObject = new EscapeObjectName(md);
			if (bAllSchemaSelected)
			{
				// An empty or null schema term is taken to mean the source has no schemas, so the
				// else branch fetches the catalog's columns in one call with a null schema.
				String schemaTerm = md.getSchemaTerm();
				if(schemaTerm != null && !schemaTerm.isEmpty()) // call getSchemas
				{
					ResultSet rsSchemas = null;
					// The catalog-qualified getSchemas is used only when a non-empty catalog name
					// was passed; otherwise all schemas are listed.
					if (catalogName != null && !catalogName.isEmpty()) {
						rsSchemas = md.getSchemas(catalogName, null);
					} else
						rsSchemas = md.getSchemas();
					// Get the schemas and close the RS
					ArrayList<String> schemaNames = new ArrayList<String>();
					while(rsSchemas != null && rsSchemas.next()) {
						String schemaName = rsSchemas.getString(1); //getSchemas - TABLE_SCHEM
						schemaNames.add(schemaName);
					}
					if (rsSchemas != null) rsSchemas.close();
					// Loop over all the schema names and get tables
					for (String schemaName : schemaNames) {
						String escapedSchemaName = escapeObject.escape(schemaName);
						ResultSet rsTablesAndViews = md.getTables(catalogName, escapedSchemaName, null, m_listofTableViewTableTypes);
						while(rsTablesAndViews!= null && rsTablesAndViews.next()) {
							String tableOrViewName = rsTablesAndViews.getString(TABLE_NAME_INDEX);
							if (tableOrViewName != null) 
							{
								summary = getColumnsGeneric(connection,catalogName, schemaName, tableOrViewName, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
							}
						}
						if (rsTablesAndViews != null) rsTablesAndViews.close();
					}
				} else {
					summary = getColumnsGeneric(connection,catalogName, null, null, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
				}
			} else {
					ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections.selectedObjects();
					// A null selection set imports nothing for this catalog.
					if(null != selectedSchemas)
					{
						Iterator<SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
						while( schemaCollectionIter.hasNext() ) {
							SchemaSelection selectedSchema = schemaCollectionIter.next();
							// m_schemaName and m_catalogName are instance fields, not locals,
							// because selectiveColumnsImport reads them. Both are set here for
							// each visited selection.
							m_catalogName = catalogName;
							m_schemaName = selectedSchema.objectName();

							// Empty names are filled from the qualified catalog/schema. For
							// example, a catalogName of "" and a qualified catalog of "SALES" give
							// m_catalogName "SALES"; a null name is left as is.
							QualifierList.CatalogSchemaPath cs = getQualifiedCatalogSchema();
							if ((null != m_catalogName) && (m_catalogName.isEmpty())&& (null != cs) && (null != cs.getCatalog()))
								m_catalogName = cs.getCatalog();
							if ((null != m_schemaName) && (m_schemaName.isEmpty()) && (null != cs) && (null != cs.getSchema()))
								m_schemaName = cs.getSchema();

							SelectionChoice<TableSelection,AllTablesSelection> tableSelections = selectedSchema.tableSelections();
							SelectionChoice<ViewSelection,AllViewsSelection> viewSelections = selectedSchema.viewSelections();

							boolean bAllTablesSelected = m_objectSelectionsToolkit.allSelected(tableSelections); 
							boolean bAllViewsSelected = m_objectSelectionsToolkit.allSelected(viewSelections);
							ReferenceableSet<TableSelection> selectedTables = tableSelections.selectedObjects();
							ReferenceableSet<ViewSelection> selectedViews = viewSelections.selectedObjects();
							
							// Four cases: everything in the schema, explicitly named tables and
							// views, all tables plus named views, or all views plus named tables.
							if (bAllTablesSelected && bAllViewsSelected)
							{
								// getting the Connection URL definition
								String jdbcURL = null;
								// If getURL fails, jdbcURL stays null and the per-object path is
								// used.
								try {
									jdbcURL =md.getURL();
								} catch (java.sql.SQLException e) {
								}
								if (((jdbcURL != null) && (jdbcURL.indexOf(JDBC_URL_PREFIX_TERADATA) != -1))) {
									// Teradata: fetch the columns of the whole schema in one call
									summary = getColumnsGeneric(connection,m_catalogName, m_schemaName, null, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
								} else {
									String escapedSchemaName = escapeObject.escape(m_schemaName);
									ResultSet rsTablesAndViews = md.getTables(m_catalogName, escapedSchemaName, null, m_listofTableViewTableTypes);
									// Names are gathered and the result set is closed before any
									// column query runs. A null name is still collected here and
									// skipped in the loop below.
									ArrayList<String> objectNames = new ArrayList<String>();
									while(rsTablesAndViews!= null && rsTablesAndViews.next()) {
										String tableOrViewName = rsTablesAndViews.getString(TABLE_NAME_INDEX);
										objectNames.add(tableOrViewName);
									}
									if (rsTablesAndViews != null) rsTablesAndViews.close();
									for (String tableOrViewName : objectNames) {
										if (tableOrViewName != null) {
											summary = getColumnsGeneric(connection,m_catalogName, m_schemaName, tableOrViewName, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
										}
									}
								}
							}
							else if (!bAllTablesSelected && !bAllViewsSelected) //Neither of table or view is AllSelected
							{
								if(null != selectedTables)
								{
									Iterator<TableSelection> tableCollectionIter = selectedTables.iterator();
									while( tableCollectionIter.hasNext() ) {
										TableSelection selectedTable = tableCollectionIter.next();
										String tableName = selectedTable.objectName();
										SelectionChoice<ColumnSelection, AllColumnsSelection> columnSelections=	selectedTable.columnSelections();

										// A table with at least one selected column gets one
										// getColumns call per column; otherwise all of its columns
										// are fetched.
										if(null != columnSelections && columnSelections.selectedObjects().size() > 0) {
											//selective columns imports of selectedTable object
											summary = selectiveColumnsImport(connection, columnSelections, tableName, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
										} else {
											summary = getColumnsGeneric(connection,m_catalogName, m_schemaName, tableName, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
										}
									}
								}
								if(null != selectedViews)
								{
									Iterator<ViewSelection> viewCollectionIter = selectedViews.iterator();
									while( viewCollectionIter.hasNext() ) {
										ViewSelection selectedView = viewCollectionIter.next();
										String viewName = selectedView.objectName();
										SelectionChoice<ColumnSelection, AllColumnsSelection> columnSelections = selectedView.columnSelections();
										// Same rule as for tables: named columns when any are
										// selected, otherwise every column of the view.
										if(null != columnSelections &&
												columnSelections.selectedObjects().size() > 0) 
										{
											summary = selectiveColumnsImport(connection, columnSelections, viewName, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
										} 
										else {
											summary = getColumnsGeneric(connection,m_catalogName, m_schemaName, viewName, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
										}
									}
								}
							}
							else if (bAllTablesSelected && !bAllViewsSelected) {
								String escapedSchemaName = escapeObject.escape(m_schemaName);
								ResultSet rsTables = md.getTables(m_catalogName, escapedSchemaName, null, m_listofTableTableTypes);
								while(rsTables!= null && rsTables.next()) {
									String tableName = rsTables.getString(TABLE_NAME_INDEX);
									summary = getColumnsGeneric(connection,m_catalogName, m_schemaName, tableName, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
								}
								// restrict to selectedViews
								if(null != selectedViews)
								{
									Iterator<ViewSelection> viewCollectionIter = selectedViews.iterator();
									while( viewCollectionIter.hasNext() ) {
										ViewSelection selectedView = viewCollectionIter.next();
										String viewName = selectedView.objectName();
										summary = getColumnsGeneric(connection,m_catalogName, m_schemaName, viewName, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
									}
								}
								// Closed only after the selected views are processed, so the
								// tables result set stays open during those queries.
								if (rsTables != null) rsTables.close();								
							}
							else if (bAllViewsSelected && !bAllTablesSelected) {
								String escapedSchemaName = escapeObject.escape(m_schemaName);
								ResultSet rsViews = md.getTables(m_catalogName, escapedSchemaName, null, m_listofViewTableTypes);
								while(rsViews!= null && rsViews.next()) {
									String viewName = rsViews.getString(TABLE_NAME_INDEX);
									summary = getColumnsGeneric(connection,m_catalogName, m_schemaName, viewName, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
								}
								//restrict to selectedTables
								if(null != selectedTables)
								{
									Iterator<TableSelection> tableCollectionIter = selectedTables.iterator();
									while( tableCollectionIter.hasNext() ) {
										TableSelection selectedTable = tableCollectionIter.next();
										String tableName = selectedTable.objectName();
										summary = getColumnsGeneric(connection,m_catalogName, m_schemaName, tableName, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
									}
								}
								if (rsViews != null) rsViews.close();
							}
						}
					}
			}
		}catch(SQLException sqle){

		}
		return summary;
	}

	/**
	 * Normalizes the names, escapes schema, table and column as getColumns patterns, and wraps the
	 * result with its statement in a RelmdResultSet. It passes that to the extraction with this
	 * object as child handler and the generic vendor type. If the query or handling throws, the
	 * summary passed in is returned unchanged, because the assignment happens only after
	 * handleResultSet returns.
	 */
	private ExtractionSummary getColumnsGeneric(Connection connection, String catalogName, String schemaName, String tableViewName, String columnName, ExtractionSummary summary, Handler<SchemaPath> parentCatalogSchemaHandler, QueryObjectChildIndexes queryObjectChildRules, VendorAccessResultSetHandler resultSetHandler) {
		Statement statement = null;
		ResultSet rsColumns = null;
		try 
		{
			DatabaseMetaData md = connection.getMetaData();
			// The metadata query does not run through this statement; it is handed to
			// RelmdResultSet and closed together with the result set.
			statement = connection.createStatement();

			// In JDBC an empty catalog matches only objects without a catalog, while null does not
			// narrow the search, so an empty name is turned into null.
			if(catalogName != null && catalogName.isEmpty())
				catalogName = null;

			if(schemaName != null && schemaName.isEmpty())
				schemaName = null;

			EscapeObjectName escapeObject = new EscapeObjectName(md);
			String escapedSchemaName = escapeObject.escape(schemaName);
			String escapedTableViewName = escapeObject.escape(tableViewName);
			String escapedColumnName = escapeObject.escape(columnName);
			
			// Checked again after escaping so that an empty schema pattern never reaches
			// getColumns.
			if (escapedSchemaName != null && escapedSchemaName.isEmpty())
				escapedSchemaName = null;

			rsColumns = md.getColumns(catalogName, escapedSchemaName, escapedTableViewName, escapedColumnName);

			RelmdResultSet relmdResultSet = new RelmdResultSet(statement,rsColumns, m_vendorAccessHandler);
			// Passes the fixed generic vendor type rather than m_vendorType, and this object as
			// the child-element handler.
			summary = m_schemaChildLevelExtraction.handleResultSet(parentCatalogSchemaHandler, queryObjectChildRules, summary,relmdResultSet, this, resultSetHandler, Database.EVendorType.generic);
		}
		catch(RuntimeException rte)
		{			
		}
		catch(SQLException sqle)
		{
		}
		finally
		{
			// Runs on every exit, including when the query failed and rsColumns or statement is
			// still null.
			m_schemaChildLevelExtraction.close(rsColumns,statement);
		}

		return summary;
	}

	/**
	 * Relies on m_catalogName and m_schemaName, which the caller set for the current schema. For
	 * example, two selected columns A and B on table T produce two getColumns calls, with column
	 * patterns A and B.
	 */
	private ExtractionSummary selectiveColumnsImport(Connection connection, SelectionChoice<ColumnSelection, AllColumnsSelection> columnSelections, String tableOrViewTableName, ExtractionSummary summary, Handler<SchemaPath> parentCatalogSchemaHandler, QueryObjectChildIndexes queryObjectChildRules, VendorAccessResultSetHandler resultSetHandler) {

		ReferenceableSet<ColumnSelection> selectedColumns = columnSelections.selectedObjects();
		if (null != selectedColumns) 
		{
			Iterator<ColumnSelection> columnCollectionIter = selectedColumns.iterator();
			while( columnCollectionIter.hasNext() ) {
				ColumnSelection selectedColumn = columnCollectionIter.next();	
				String columnName = selectedColumn.objectName();
				summary = getColumnsGeneric(connection, m_catalogName, m_schemaName, tableOrViewTableName, columnName, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
			}
		}
		return summary;
	}

	/**
	 * The same element handler is passed as the column, parent table/view and parent
	 * catalog/schema handler, so one object receives all three kinds of callbacks.
	 */
	@Override public ImportSummary run (VendorAccessConnection relmdConnection, MetadataImportRules metadataImportRules, MetadataObjectSelections databaseObjectSelections, MetadataElementHandler modelElementHandler) {
		ColumnsImportRules columnsImportRules = metadataImportRules.columnsImportRules();
		return run (relmdConnection, columnsImportRules, databaseObjectSelections, modelElementHandler, modelElementHandler, modelElementHandler);
	}

	@Override
	public void handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval) {
		// Called once per result row when this object is the result-set handler. The row is read
		// through the bound rules and tagged with the current vendor type.
		ColumnElem column = new ColumnElem (m_columnsRules, resultSetValueRetrieval, m_vendorType);
		m_columnHandler.handle(column);
	}

	/**
	 * Rows are forwarded one at a time without per-parent state, so there is nothing to reset.
	 */
	@Override
	public void handleParentObjectChanged() {
	}

	/**
	 * Cancelling is the same as stopping the current extraction.
	 */
	@Override public void cancel() {
		stop();
	}

	/**
	 * Drops the rules, column handler and fallback. importRules and run(Connection) then need them
	 * bound again, for example through one of the VendorAccessConnection run overloads.
	 */
	@Override public void done() {
		m_columnsRules = null;
		m_columnHandler = null;
		m_fallback = null;
	}

	@Override
	public ImportRules<Column> importRules() {
		// Returns the nested import rules held by the bound columns rules.
		return m_columnsRules.columnsImportRules();
	}

	@Override
	public MetadataImportSelectionsChoice metadataImportSelectionsChoice() {
		return m_metadataImportSelectionsChoice;
	}

	@Override
	public SessionAccess sessionAccess() {
		return m_sessionAccess;
	}

	@Override
	public void stop() {
		// The null check covers stop before the first run; afterwards it cancels the extraction
		// created by the latest run(Connection).
		if (m_schemaChildLevelExtraction != null) {
			m_schemaChildLevelExtraction.cancel();
		}
	}

	@Override
	public Handler<SchemaObjectPath> contextHandler () {
		Handler<SchemaObjectPath> handler = new Handler<SchemaObjectPath> () {
			@Override public void handle (SchemaObjectPath obj) {
				SchemaPath schemaPath = obj.schemaPath();
				m_schemaPathHandler.handle(schemaPath);
				Relmd relmd = RelmdGateway.relmd();
				MetadataToolkit metadataToolkit = relmd.metadataToolkit();
				ColumnContainerObjectRef columnContainerObjectRef = metadataToolkit.columnContainerObjectRef(obj);
				m_columnContainerObjectRefHandler.handle(columnContainerObjectRef);
			}
		};
		return handler;
	}

	@Override
	public Handler<Column> objectHandler() {
		// Columns are delivered through handleResultSetRecord, not through this accessor.
		return null;
	}
	@Override
	public void setVendorType(Database.EVendorType vendorType) {
		// Must be called before run so that the generic-path check and the ColumnElems see the
		// vendor type.
		m_vendorType = vendorType;
	}

	@Override
	public void setRawVendorType(Database.EVendorType rawVendorType) {
		m_rawVendorType = rawVendorType;
	}

	@Override
	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList() {
		return m_qualifierList;		
	}

	@Override
	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
	   this.m_qualifierList = qualifierList;		
	}

	@Override
	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema() {
		return m_qualifiedCatalogSchema;
	}

	/**
	 * The value stored here is what handleSchemaSelections uses to fill empty catalog and schema
	 * names.
	 */
	@Override
	public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
		m_qualifiedCatalogSchema = qualifiedCatalogSchema;
	}
}
