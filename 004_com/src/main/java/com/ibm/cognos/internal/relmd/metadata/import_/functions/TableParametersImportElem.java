/*
 * Imports table parameters from a JDBC data source by walking the chosen catalogs, schemas, tables
 * and views and asking the adaptor's metadata for the parameters of each object found. The public
 * run overloads first store handlers, rules, selections and session access in fields.
 * run(Connection) then creates a fresh SchemaChildLevelExtraction and summary and starts the walk
 * in runTableParametersImportGeneric, which goes through handleSchemaSelections down to
 * getTableParametersGeneric for each object. Each parameter result set goes to the extraction,
 * with this object in the handler roles. Rows become TableParameterElem objects in
 * handleResultSetRecord, and contextHandler reports each parent schema path and table or view
 * name. run(Connection) reads the fields the setup overload sets, so that overload must run first,
 * and the walk passes catalog and schema names between steps through m_catalogName and
 * m_schemaName.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata._schema.TableParameterElem;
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
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.TableParameterHandler;
import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.functions.TableParametersImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.TableParametersImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaObjectPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ViewSelection;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetHandler;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * One instance serves as the import function, the child element handler given to the extraction
 * and the result set handler for parameter rows; each run overwrites its per-run fields.
 */
public class TableParametersImportElem extends ExtractionElement 
implements 
	VendorAccessResultSetHandler, 
	I_ChildElementHandler,
	TableParametersImport 
{				
	/**
	 * Reports the same function type that the constructor passes to the base class.
	 */
	@Override
	public ImportMetadataFunction.EImportFunctionType importFunctionType () { return ImportMetadataFunction.EImportFunctionType.importTableParameters; }
	
	/**
	 * Registers the function type with the base class and starts with the session, selections,
	 * rules, handlers, extraction and summary fields null; the setup run overload fills them
	 * before use.
	 */
	public TableParametersImportElem() {
		super (ImportMetadataFunction.EImportFunctionType.importTableParameters);
		m_sessionAccess = null;
		m_metadataImportSelectionsChoice = null;
		m_tableParametersRules = null;
		m_tableParameterHandler = null;		
		m_columnContainerObjectRefHandler = null;
		m_schemaPathHandler = null;
		m_schemaChildLevelExtraction = null;
		m_summary = null;
	}
	
	
	/**
	 * Run table parameters import with the supplied vendor access connection and metadata import rules.
	 * 
	 * @param connection A vendor access connection to the data source.
	 * @param importRules To restrict the table parameters to a set of MetadataImportRules  
	 * @param objectSelections Selections limiting the objects whose table parameters are imported.
	 * @param modelElementHandler Handler for processing table parameters, parent tables/views and parent catalogs/schemas
	 * 
	 * @return An import summary for the import process.
	 */
	@Override
	public ImportSummary run (
			VendorAccessConnection connection,
			MetadataImportRules importRules,
			MetadataObjectSelections objectSelections,
			MetadataElementHandler modelElementHandler
	)  {					
		// The single element handler is passed for all three handler roles, as it is a
		// TableParameterHandler, ParentTableViewHandler and ParentCatalogSchemaHandler at once.
		TableParametersImportRules importRulesT = importRules.tableParametersImportRules();
		return run (
				connection, 
				importRulesT,
				objectSelections,
				modelElementHandler, modelElementHandler, modelElementHandler
				);
	}
	
	/**
	 * Run table parameters import with a VendorAccessConnection and MetadataObjectSelections limiting the table parameters to be imported.  
	 * 
	 * @param relmdConnection A vendor access connection to the data source. 
	 * @param tableParametersImportRules To restrict the table parameters to a set of TableParametersImportRules
	 * @param objectSelections MetadataObjectSelections limiting the table parameters that are imported.
	 * @param tableParameterHandler Handler for processing TableParameter elements
	 * @param parentTableViewHandler Handler for processing parent table/view names.
	 * @param parentCatalogSchemaHandlerOld Handler for processing parent catalog and schema names.
	 * @return An import summary for the import process.
	 */
	@Override
	public ImportSummary run (VendorAccessConnection relmdConnection,
			TableParametersImportRules tableParametersImportRules,
			MetadataObjectSelections objectSelections,
			TableParameterHandler tableParameterHandler,
			ParentTableViewHandler parentTableViewHandler,
			ParentCatalogSchemaHandler parentCatalogSchemaHandlerOld
	) {
		// Cleared so nothing from an earlier run is kept; run(Connection) builds the replacement.
		m_schemaChildLevelExtraction = null;
		m_tableParametersRules = tableParametersImportRules;
		// Adapts the caller's handler to the generic Handler interface that handleResultSetRecord
		// calls for each TableParameterElem.
		m_tableParameterHandler = new Handler<TableParameter>() {

			@Override
			public void handle(TableParameter obj) {
				tableParameterHandler.handleTableParameter(obj);
				
			}			
		};
		Relmd relmd = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		// Wraps the selections once; runTableParametersImportGeneric reads them back through
		// metadataObjectSelections().
		m_metadataImportSelectionsChoice = m_objectSelectionsToolkit.metadataImportSelectionsChoice(objectSelections);		
		SessionToolkit sessionToolkit = relmd.sessionToolkit();
		SessionAccessToolkit sessionAccessToolkit = sessionToolkit.sessionAccessToolkit();
		// The session access supplies the vendor access handler that run(Connection) fetches for
		// wrapping parameter result sets.
		m_sessionAccess = sessionAccessToolkit.sessionAccess(relmdConnection);
		
		// Turns each parent object reference into its plain name; with a null
		// parentTableViewHandler the reference is simply dropped.
		m_columnContainerObjectRefHandler = new Handler<ColumnContainerObjectRef> () {

			@Override
			public void handle(ColumnContainerObjectRef obj) {
				if (null != parentTableViewHandler) {
					String name = obj.objectName();
					parentTableViewHandler.handleParentTableViewReference(name);
				}
				
			}};
		
		//use the new parent catalog schema handler.
		m_schemaPathHandler = metadataToolkit.contextHandler(parentCatalogSchemaHandlerOld);
		
		Connection jdbcConnection = relmdConnection.jdbcConnection();		
		// Runs synchronously; m_summary, returned next, is null when
		// runTableParametersImportGeneric rejects the connection URL.
		run (jdbcConnection);
		
		return m_summary;
	}

	/**
	 * Position of the TABLE_NAME column in a JDBC DatabaseMetaData.getTables result; the loops
	 * below read that column as the literal 3.
	 */
	private static final int TABLE_NAME_INDEX = 3;
		
	private TableParametersImportRules m_tableParametersRules;
	
	private Handler<TableParameter> m_tableParameterHandler;
	
	/**
	 * Created afresh by each run(Connection); getTableParametersGeneric feeds and closes result
	 * sets through it, and stop cancels it.
	 */
	private SchemaChildLevelExtraction m_schemaChildLevelExtraction;
	
	/**
	 * Summary of the latest run(Connection), returned by the setup run overload.
	 */
	private ImportSummary m_summary;
	
	private SessionAccess m_sessionAccess;
	
	private MetadataImportSelectionsChoice m_metadataImportSelectionsChoice;
	
	/**
	 * Taken from the session access in run(Connection) and given to every RelmdResultSet built for
	 * a parameter query.
	 */
	private VendorAccessHandler m_vendorAccessHandler = null;
	
	private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;
	
	/**
	 * Passed to each TableParameterElem; setVendorType leaves it unchanged.
	 */
	private Database.EVendorType m_vendorType;
	private Database.EVendorType m_rawVendorType;
	
	/**
	 * Receives the catalog and schema path of each parent object; built from the caller's parent
	 * catalog/schema handler.
	 */
	private Handler<SchemaPath> m_schemaPathHandler;
	private Handler<ColumnContainerObjectRef> m_columnContainerObjectRefHandler;
	/**
	 * Catalog of the selection being walked; set per selected catalog and read, instead of a
	 * parameter, by the selected-schema branch of handleSchemaSelections.
	 */
	private String m_catalogName = null;
	/**
	 * Schema of the selected schema being walked, replaced from the qualified catalog/schema path
	 * when it is the empty string.
	 */
	private String m_schemaName = null;
	/**
	 * Matched anywhere in the URL with indexOf, not only at its start.
	 */
	private String JDBC_URL_PREFIX_TERADATA="jdbc:teradata";
	/**
	 * Table type filters for getTables, filled from a TableTypeMapper at the start of each generic
	 * run: tables and views together, tables only, and views only.
	 */
	private String [] m_listofTableViewTableTypes = null;
	private String [] m_listofTableTableTypes = null;
	private String [] m_listofViewTableTypes = null;
	ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList = null;
	/**
	 * Supplies catalog and schema names when the current catalog or a selected schema is the empty
	 * string; set only through setQualifiedCatalogSchema.
	 */
	QualifierList.CatalogSchemaPath m_qualifiedCatalogSchema = null;
	
	/**
	 * Needs m_sessionAccess, the selections and the handlers set by the setup run overload;
	 * without them the session access lookup dereferences null.
	 */
	@Override
	public void 
	run(Connection connection) {
		// initialize the SchemaChildLevelExtraction here, to purge details from the previous run.
		m_schemaChildLevelExtraction = null;
		// Placeholder summary, overwritten once the walk returns.
		m_summary = new ExtractionSummary("inputParametersImport");	
		// The extraction reports each parent table or view through the column container reference
		// handler built in the setup run.
		m_schemaChildLevelExtraction = new SchemaChildLevelExtraction(m_columnContainerObjectRefHandler);
		// This object handles the parameter records itself.
		VendorAccessResultSetHandler resultSetHandler = this;
		VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
		m_vendorAccessHandler = vendorAccessResults.vendorAccessHandler();
		m_summary = runTableParametersImportGeneric (
				connection,				
				m_metadataImportSelectionsChoice,	
				m_schemaPathHandler,
				m_tableParametersRules,
				resultSetHandler);	
	}	
	
	/**
	 * Chooses the walk from the catalog selections: every schema from getSchemas when all catalogs
	 * are selected, otherwise handleSchemaSelections once per selected catalog, or once with no
	 * catalog when that list is empty. Returns null before any query for a non-SAP URL, and an
	 * SQLException during the walk ends it with the summary built so far.
	 */
	private ExtractionSummary
	runTableParametersImportGeneric (
			Connection connection,				
			MetadataImportSelectionsChoice metadataImportSelectionsChoice,				
			Handler<SchemaPath> parentCatalogSchemaHandler,
			QueryObjectChildIndexes queryObjectChildRules,
			VendorAccessResultSetHandler resultSetHandler
			) {
		 String className = this.getClass().getName();
		 // Named after the runtime class and started before any query so the summary covers the
		 // whole walk.
		 ExtractionSummary summary =  new ExtractionSummary(className);
		 summary.start();
		 
			Relmd relmd = RelmdGateway.relmd();
			MetadataToolkit metadataToolkit = relmd.metadataToolkit();
			m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
			
			MetadataObjectSelections metadataObjectSelections = metadataImportSelectionsChoice.metadataObjectSelections();
			SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = metadataObjectSelections.catalogSelections();
			boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections);
			try{		
					DatabaseMetaData md = connection.getMetaData();
					// table parameters are only extracted for SAP HANA connections
					String jdbcURL=null;
					try
					{
						jdbcURL = md.getURL();
					}
					catch (SQLException e)
					{
						// An unreadable URL becomes the empty string, which fails the SAP prefix
						// test below, so the import returns null; a null URL from the driver is
						// let through.
						jdbcURL="";
					}
					if ((jdbcURL != null) && (!jdbcURL.startsWith("jdbc:sap://")))
					{
						return null;
					}
				    TableTypeMapper tableTypeMapper     = new TableTypeMapper(md);
				   
					// This RuntimeException is not caught by the SQLException handler, so it
					// propagates out of run to the caller.
					if (!(md instanceof IAdaptorDBMetadata))
					{
						throw new RuntimeException ("Programming Error - input parameters only supported with Adaptors.");						
					}
				
					//we only support this extraction for adaptors
				    m_listofTableTableTypes = tableTypeMapper.getListOfTable_TableTypes();
				    m_listofViewTableTypes = tableTypeMapper.getListOfView_TableTypes();
				    m_listofTableViewTableTypes = tableTypeMapper.getListOfTableAndView_TableTypes();
					if (bAllCatalogsSelected)
					{	// import the schemas and table view names for each schema.
						// Per JDBC, column 1 of getSchemas is the schema name and column 2 its
						// catalog, read that way below.
						ResultSet rsSchemas = md.getSchemas();	
						String schemaName = "";
						String catalogName ="";
						String tableOrViewName ="";	
						EscapeObjectName escapeObject = new EscapeObjectName(md);
				    	// The first next() chooses between the do-while over every schema and a
				    	// single call with all names null, which queries nothing because
				    	// getTableParametersGeneric only queries the _SYS_BIC schema.
				    	if (rsSchemas.next())
				    	{
				    		do
				    		{
								 schemaName = rsSchemas.getString(1);
								 catalogName = rsSchemas.getString(2);
								 // Only the getTables pattern uses the escaped name; the unescaped
								 // name goes to getTableParametersGeneric, which escapes it
								 // itself.
								 String escapedSchemaName = escapeObject.escape(schemaName);
								 ResultSet rsTablesAndView = null;
								 
								 rsTablesAndView = md.getTables(catalogName, escapedSchemaName, null, m_listofTableViewTableTypes);
								 while(rsTablesAndView.next())
								 {
									 // Column 3 is TABLE_NAME; rows whose name is null are
									 // skipped.
									 tableOrViewName = rsTablesAndView.getString(3);
									if (tableOrViewName != null)	
										summary = getTableParametersGeneric(connection,catalogName, schemaName, tableOrViewName, null,summary, parentCatalogSchemaHandler, queryObjectChildRules,  resultSetHandler);
								 }
				    		}
				    		while(rsSchemas.next());
				    	}
				    	else
					  		summary = getTableParametersGeneric(connection,null, null, null, null,summary, parentCatalogSchemaHandler, queryObjectChildRules,  resultSetHandler);
					}
					else { 
						ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();
						
						
						if (selectedCatalogs.isEmpty()) {
							// if the selections aren't in the catalog-schema-table structure, then just check at the schema level.
							SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = 
									metadataObjectSelections.schemaSelections();
					    	handleSchemaSelections(connection, schemaSelections, summary,
					    			parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler,
					    			null);
						}
						else {
							Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
							while (catalogCollectionIter.hasNext()) {
								CatalogSelection selectedCatalog = catalogCollectionIter.next();
								// Stored in the field because the selected-schema branch of
								// handleSchemaSelections reads it from there and may replace an
								// empty value from the qualified path.
								m_catalogName = selectedCatalog.objectName();
								SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections =
										selectedCatalog.schemaSelections();
								handleSchemaSelections(connection, schemaSelections, summary, 
										parentCatalogSchemaHandler, queryObjectChildRules,
										resultSetHandler, m_catalogName);							
								
							}   // end of while loop
						} // end of else                    			
									
					}
				}
				catch(SQLException e)
				{

				}
						
		 return summary;
	}

	/**
	 * Walks one catalog's schema selections, either every schema listed by getSchemas or only the
	 * selected schemas with their table and view choices, calling getTableParametersGeneric for
	 * each object. An SQLException stops the walk and the summary so far is returned.
	 */
	private ExtractionSummary
	handleSchemaSelections(
			Connection connection,
			SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections,
			ExtractionSummary summary,
			Handler<SchemaPath> parentCatalogSchemaHandler,
			QueryObjectChildIndexes queryObjectChildRules,
			VendorAccessResultSetHandler resultSetHandler,
			String catalogName) {
    	boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);
		try{
				DatabaseMetaData md = connection.getMetaData();
				EscapeObjectName escapeObject = new EscapeObjectName(md);
		    	if (bAllSchemaSelected) 
		    	{// - import all schemas				
        		String schemaTerm = md.getSchemaTerm();
        		// A driver with no schema term is treated as having no schemas, so one call covers
        		// the catalog with a null schema.
        		if ((schemaTerm == null) || (schemaTerm.isEmpty())) { // check to see if we support schemas
        			summary = getTableParametersGeneric (
        					connection,
        					catalogName,
        					null, null,
        					null,
        					summary,
        					parentCatalogSchemaHandler,
        					queryObjectChildRules,
        					resultSetHandler	);
        		}
        		else { // we do support schemas
					ResultSet rsSchemas = null;
					// A null or empty catalog falls back to the unfiltered getSchemas().
					if ((catalogName != null) && (!catalogName.isEmpty()))
						rsSchemas = md.getSchemas(catalogName, null);
					else
						rsSchemas = md.getSchemas();
					
					// Names are collected and the schemas result set closed before any getTables
					// call is made.
					ArrayList<String> schemaNames = new ArrayList<String>(); 
					
					while (rsSchemas.next())
					{
						String schemaName = rsSchemas.getString(1);
						
						schemaNames.add(schemaName);					
					}
					if(rsSchemas != null) rsSchemas.close();
					
					for (String schemaName : schemaNames)
					{
					
						String escapedSchemaName = escapeObject.escape(schemaName);
						ResultSet 	rsTablesAndViews	= md.getTables(catalogName, escapedSchemaName, null, m_listofTableViewTableTypes);
							
						while(rsTablesAndViews.next())
						{							
							String tableOrViewName = rsTablesAndViews.getString(3);
							if (tableOrViewName != null)
							{
								summary = getTableParametersGeneric(connection,catalogName, schemaName,
										tableOrViewName, null,summary,
										parentCatalogSchemaHandler,
										queryObjectChildRules,
										resultSetHandler);
							}
						}
					}
        		}
				}
				else {	// not all schemas selected
					ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections.selectedObjects();
					if (null != selectedSchemas) {
					Iterator<SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
					while (schemaCollectionIter.hasNext()) {
						SchemaSelection selectedSchema = schemaCollectionIter.next();
			    		// The selected name goes into the shared field, which every later call in
			    		// this loop iteration uses.
			    		m_schemaName = selectedSchema.objectName();
			    	//-- check the qualifier list for the catalog and/or schema
			    		
			    		QualifierList.CatalogSchemaPath cs = getQualifiedCatalogSchema();
			    		// Only an empty name, not a null one, is replaced. Example: a selected
			    		// schema named "" with a qualified path whose schema is "S" makes the
			    		// queries below use schema S.
			    		if (null != m_catalogName  && m_catalogName.isEmpty() && null != cs 
			    				&& null != cs.getCatalog()){
			    				m_catalogName = cs.getCatalog();
			    		}
			    		if (null != m_schemaName  && m_schemaName.isEmpty() && null != cs 
			    				&& null != cs.getSchema()) {
			    				m_schemaName = cs.getSchema();
						    } 			    			
			    		String escapedSchemaName = escapeObject.escape(m_schemaName);
			    		SelectionChoice<TableSelection, AllTablesSelection> 
						    		tableSelections = selectedSchema.tableSelections();
						    SelectionChoice<ViewSelection, AllViewsSelection> 
						    	viewSelections = selectedSchema.viewSelections();
						    
						    // The two flags pick one of four cases: all tables and views, only
						    // chosen ones, all tables with chosen views, or all views with chosen
						    // tables.
						    boolean bAllTablesSelected = m_objectSelectionsToolkit.allSelected(tableSelections);
						    boolean bAllViewsSelected = m_objectSelectionsToolkit.allSelected(viewSelections);
						    ReferenceableSet<TableSelection> selectedTables = tableSelections.selectedObjects();
						    ReferenceableSet<ViewSelection> selectedViews = viewSelections.selectedObjects();
			    		
			    		if (bAllTablesSelected && bAllViewsSelected)	
			    		{//-- All Tables and Views for this Schema are selected
							// for teradata, get the table parameters for the whole schema in one call,
							// otherwise get them for each table/view separately
							String jdbcURL=null;
							try
							{
								jdbcURL = md.getURL();
							}
							catch (SQLException e)
							{}
							// If getURL throws, jdbcURL stays null and the per-object branch is
							// taken.
							if ( (jdbcURL != null) && (jdbcURL.indexOf(JDBC_URL_PREFIX_TERADATA) != -1) )
							{
								summary = getTableParametersGeneric(connection,m_catalogName, m_schemaName, null, null,summary, parentCatalogSchemaHandler, queryObjectChildRules,  resultSetHandler);
							}
							else							
							{
								ResultSet rsTablesAndViews = null;
								rsTablesAndViews = md.getTables(m_catalogName, escapedSchemaName, null, m_listofTableViewTableTypes);								 
								// Names are gathered and the result set closed before the
								// per-object calls, each of which opens its own statement.
								ArrayList<String> objectNames = new ArrayList<String>(); 
								while(rsTablesAndViews.next())
								{							
									String tableOrViewName = rsTablesAndViews.getString(3);
									objectNames.add(tableOrViewName);
								}
								if(rsTablesAndViews != null) rsTablesAndViews.close();						
								
								for (String tableOrViewName : objectNames)
								{
									// Null names from the driver are skipped.
									if (tableOrViewName != null)
									{
										summary = getTableParametersGeneric(connection,m_catalogName, m_schemaName, tableOrViewName, null,summary, parentCatalogSchemaHandler, queryObjectChildRules,  resultSetHandler);
									}
								}
							}
						}
						else if (!bAllTablesSelected && !bAllViewsSelected) {
								//-- only the selected Tables and Views
								if (null != selectedTables) {
									// Selected names are passed unescaped;
									// getTableParametersGeneric escapes them.
									Iterator<TableSelection> tableCollectionIter = selectedTables.iterator();
									while (tableCollectionIter.hasNext()) {
										TableSelection selectedTable = tableCollectionIter.next();
										String tableName = selectedTable.objectName();
										summary = getTableParametersGeneric(connection,m_catalogName, m_schemaName, tableName, null,summary, 
												parentCatalogSchemaHandler, queryObjectChildRules,  resultSetHandler);
									}
								}
								if (null != selectedViews) {
									Iterator<ViewSelection> viewCollectionIter = selectedViews.iterator();
									while (viewCollectionIter.hasNext()) {
										ViewSelection selectedView = viewCollectionIter.next();
										String viewName = selectedView.objectName();
										summary = getTableParametersGeneric(connection,m_catalogName, m_schemaName, viewName, null,summary, 
												parentCatalogSchemaHandler, queryObjectChildRules,  resultSetHandler);
									}
								}
			    		}
			    		else
			    		{	ResultSet rsTables = null;
							// this could be true or false, bAllTablesSelected or bAllViewsSelected
							if (bAllTablesSelected && !bAllViewsSelected) {
								// Every table of the schema is queried first, then each explicitly
								// selected view.
								rsTables = md.getTables(m_catalogName, escapedSchemaName, null, m_listofTableTableTypes);								
								while(rsTables.next()) {							
									String tableName = rsTables.getString(3);									
									summary = getTableParametersGeneric(connection,m_catalogName, m_schemaName, tableName, null,summary, parentCatalogSchemaHandler, queryObjectChildRules,  resultSetHandler);
								}
								//TODO: duplicates can occur if the selected list contains a subset of the tables or views below, write unit tests for the permutations
								if (null != selectedViews) {
									Iterator<ViewSelection> viewCollectionIter = selectedViews.iterator();
									while (viewCollectionIter.hasNext()) {
										ViewSelection selectedView = viewCollectionIter.next();
										String viewName = selectedView.objectName();
										summary = getTableParametersGeneric(connection,m_catalogName, m_schemaName, viewName, null,summary, 
												parentCatalogSchemaHandler, queryObjectChildRules,  resultSetHandler);
									}
								}
								if(rsTables != null) rsTables.close();
							}
							else {
								// this is bAllViewsSelected = true and bAllTablesSelected = false
								if (bAllViewsSelected && !bAllTablesSelected) {
									ResultSet rsViews = null;
									// Mirror of the previous case: every view from getTables, then
									// each explicitly selected table.
									rsViews = md.getTables(m_catalogName, escapedSchemaName, null, m_listofViewTableTypes);								
									while(rsViews.next()) {								
									String viewName = rsViews.getString(3);								
									summary = getTableParametersGeneric(connection,m_catalogName, m_schemaName, viewName, null,summary, parentCatalogSchemaHandler, queryObjectChildRules,  resultSetHandler);
									}
									if (null != selectedTables) {
										Iterator<TableSelection> tableCollectionIter = selectedTables.iterator();
										while (tableCollectionIter.hasNext()) {
											TableSelection selectedTable = tableCollectionIter.next();
											String tableName = selectedTable.objectName();
											summary = getTableParametersGeneric(connection,m_catalogName, m_schemaName, tableName, null,summary, 
													parentCatalogSchemaHandler, queryObjectChildRules,  resultSetHandler);
										}
									}
									if(rsViews != null) rsViews.close();
								}
							}
						}
			    		   }	
						}				
				}
			}//end of try	
			catch(SQLException e)
			{

			}
		return summary;
	}
    

	

	/**
	 * Queries the adaptor for the parameters of one object and feeds the rows into the current
	 * extraction, returning the updated summary, or the unchanged one on any failure. Empty
	 * catalog and schema names become null first, and only the unescaped schema name "_SYS_BIC"
	 * leads to a query; every other schema returns without one.
	 */
	private ExtractionSummary 
	getTableParametersGeneric (
			Connection connection, 	
			String catalogName, 
			String schemaName, 
			String tableViewName,
			String parameterName, 
			ExtractionSummary summary,			
			Handler<SchemaPath> parentCatalogSchemaHandler,
			QueryObjectChildIndexes queryObjectChildRules,
			VendorAccessResultSetHandler resultSetHandler
		){
		Statement statement = null;
		ResultSet rsColumns	    = null;
		try {
			// The cast throws ClassCastException for other metadata types, which the
			// RuntimeException handler below absorbs.
			IAdaptorDBMetadata md = (IAdaptorDBMetadata)connection.getMetaData();
			// The statement is created even when no query follows; it only serves the
			// RelmdResultSet wrapper and is closed in finally.
			statement =	connection.createStatement();		
			// Example: catalog "" and schema "_SYS_BIC" give a null catalog and an unchanged
			// schema, so the query below runs.
			if ( (catalogName != null) && (catalogName.isEmpty()) ) 
				catalogName = null;
			if ( (schemaName != null) && (schemaName.isEmpty()) ) 
				schemaName = null;
			EscapeObjectName escapeObject = new EscapeObjectName(md);
			String escapedSchemaName = escapeObject.escape(schemaName);
			String escapedTableViewName = escapeObject.escape(tableViewName);
						
			//TODO: maybe convert SAPHANA sample below to a pluggable adaptor and move this if statement wrapping this code.
			if ("_SYS_BIC".equals(schemaName)) {
				// Receives the escaped schema and table names; parameterName is null in every call
				// made from this class.
				rsColumns = md.getTableParameters(catalogName,escapedSchemaName, escapedTableViewName,	parameterName);
				// The wrapper ties the rows to their statement and to the session's vendor access
				// handler.
				RelmdResultSet relmdResultSet = new RelmdResultSet(statement, rsColumns, m_vendorAccessHandler);
			 // Passes this object both as the child element handler and, through resultSetHandler,
			 // as the result set handler, with the vendor type fixed as generic.
			 summary = m_schemaChildLevelExtraction.handleResultSet (
				parentCatalogSchemaHandler,
				queryObjectChildRules, 	
				summary, 
				relmdResultSet, 
				this, 
				resultSetHandler,
				Database.EVendorType.generic
			);
			}		
		}
		catch (RuntimeException e) {}
		catch (SQLException e) {
			// errors are deliberately not reported
		}
		finally {
			// Runs on success and on failure, with rsColumns still null when no query was made;
			// needs run(Connection) to have created the extraction.
			m_schemaChildLevelExtraction.close (		
					rsColumns, 
					statement
					);
		}
		return summary;	
	}

	
	/**
	 * Ignores the argument; m_vendorType keeps whatever value it already holds.
	 */
	@Override
	public void setVendorType(Database.EVendorType vendorType) {
	}
	
	@Override
	public void setRawVendorType(Database.EVendorType rawVendorType) {
		m_rawVendorType = rawVendorType;          
	}
	
	@Override
	public ArrayList<QualifierList.CatalogSchemaPath>getQualifierList() {
		return m_qualifierList;
	}
	
	@Override
	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList) { 
		m_qualifierList = qualifierList;		
	}
	
	/**
	 * Read by handleSchemaSelections to fill an empty catalog or selected schema name.
	 */
	@Override
	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema() {
		return m_qualifiedCatalogSchema;
	}

	@Override
	public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
		m_qualifiedCatalogSchema = qualifiedCatalogSchema;		
	}
	
	/**
	 * Drops the rules and the parameter handler; importRules and handleResultSetRecord dereference
	 * both, so the setup run overload must be called again before either is used.
	 */
	@Override
	public void cancel() {
		m_tableParametersRules = null;
		m_tableParameterHandler = null;	
	}

	@Override
	public MetadataImportSelectionsChoice metadataImportSelectionsChoice() {
		return m_metadataImportSelectionsChoice;
	}

	@Override
	public ImportRules<TableParameter> importRules() {
		// Unwraps the rules object passed to the setup run overload.
		return m_tableParametersRules.tableParametersImportRules();
	}

	@Override
	public SessionAccess sessionAccess() {
		return m_sessionAccess;
	}

	/**
	 * Cancels only the extraction in progress, if a run has created one; rules and handlers stay
	 * in place.
	 */
	@Override
	public void stop() {		
		if ( m_schemaChildLevelExtraction != null) m_schemaChildLevelExtraction.cancel();
	}

	/**
	 * Splits each SchemaObjectPath into two calls, schema path first and then the table or view
	 * reference, so the parent catalog and schema are reported before the object inside them.
	 */
	@Override
	public Handler<SchemaObjectPath> contextHandler() {
		Handler<SchemaObjectPath> handler = new Handler<SchemaObjectPath> () {

			@Override
			public void handle(SchemaObjectPath obj) {
				SchemaPath schemaPath = obj.schemaPath();
				m_schemaPathHandler.handle(schemaPath);
				Relmd relmd = RelmdGateway.relmd();
				MetadataToolkit metadataToolkit = relmd.metadataToolkit();
				ColumnContainerObjectRef columnContainerObjectRef = 
						metadataToolkit.columnContainerObjectRef(obj);
				m_columnContainerObjectRefHandler.handle(columnContainerObjectRef);
			}
			
		};
		return handler;
	}

	/**
	 * Returns null; parameters reach the caller through m_tableParameterHandler instead.
	 */
	@Override
	public Handler<TableParameter> objectHandler() { return null; }

	@Override
	public void handleParentObjectChanged() {}

	/**
	 * Builds one TableParameterElem from the current record with the active rules and
	 * m_vendorType, then passes it to the wrapper around the caller's TableParameterHandler.
	 */
	@Override
	public void handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval) {
		
		TableParameterElem tableParameter = new TableParameterElem(
				m_tableParametersRules, 
				resultSetValueRetrieval,
				m_vendorType
				);		
		m_tableParameterHandler.handle(tableParameter);
	}

	/**
	 * Nothing to finish here; the walk itself returns the summary.
	 */
	@Override
	public void done() {}

}
