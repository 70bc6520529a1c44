/*
 * Imports table metadata for a metadata import, turning each table found in the database into a
 * Table object that is passed to a table handler. Either run entry point replaces the per-run
 * state (rules, session access, selections, handlers, a new ExtractionSummary) and then calls
 * run(Connection). When the vendor type set through setVendorType contains "generic", tables are
 * read through JDBC DatabaseMetaData by walking the catalog, schema and table selections.
 * Otherwise the rules' extraction query is run and each row is handled through the
 * VendorAccessResultSetHandler callbacks. A ParentSchemaReferenceProcessor, when a context handler
 * exists, is told each table's parent catalog and schema just before the table itself is handled.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata._schema.TableElem;
import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions.ParentSchemaReferenceProcessor;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.I_ChildElementHandler;
import com.ibm.cognos.internal.relmd.utilities.EscapeObjectName;
import com.ibm.cognos.internal.relmd.utilities.QualifierList;
import com.ibm.cognos.internal.relmd.vendor.access.resultset.RelmdResultSet;
import com.ibm.cognos.jdbc.adaptor.IAdaptorDBMetadata;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.TableHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.ParentCatalogSchema;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.functions.TablesImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.TablesImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllTablesSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.TableSelection;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSet;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetHandler;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetIterator;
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

/**
 * Serves as both the import function and the handler of its own result rows, so each row read in
 * run ends up as one Table handed to m_objectHandler.
 */
public class TablesImportElem extends ExtractionElement implements
		TablesImport, VendorAccessResultSetHandler, I_ChildElementHandler {

    /**
     * Supplies the extraction query, the inclusion collection and the record indexes used to read
     * the catalog, schema, name and description columns on both paths.
     */
    private TablesImportRules m_tablesRules;
    /**
     * Holds the result set currently being read so that cancel can close it; on the generic path
     * each handleResultSet call replaces it, so only the latest one is reachable.
     */
    private VendorAccessResultSet m_resultSet;
    private SessionAccess m_sessionAccess;
    private MetadataImportSelectionsChoice m_objectSelectionsChoice;
    private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;
    /**
     * When non-null, run builds a ParentSchemaReferenceProcessor around it; when null, no parent
     * catalog or schema is reported.
     */
    private Handler<SchemaPath> m_contextHandler;
    private Handler<Table> m_objectHandler;
    private MetadataToolkit m_metadataToolkit;
    private SessionAccessToolkit m_sessionAccessToolkit;
	/**
	 * Created anew by each five-argument run; run(Connection) and handleResultSet increment its
	 * row count, so that run must have been called first.
	 */
	private ExtractionSummary m_importSummary;
	/**
	 * Null until setVendorType is called, which keeps a new instance on the extraction-query path.
	 */
	private Database.EVendorType m_vendorType;
	private Database.EVendorType m_rawVendorType;
	/**
	 * Rebuilt in each runForGeneric call from the connection's DatabaseMetaData and used for the
	 * table-type arrays given to getTables.
	 */
	private com.ibm.cognos.internal.relmd.utilities.TableTypeMapper m_tableTypeMapper;
	/**
	 * Used only in runForGeneric; handleSchemaSelections reads the same two getSchemas columns
	 * through the literals 1 and 2.
	 */
	private int INDEX_TABLE_SCHEM = 1;  //This is the field for schema Name in ResultSet from DatabaseMetaData.getSchemas()
	private int INDEX_TABLE_CATALOG = 2; //This is the field for catalog Name in ResultSet from DatabaseMetaData.getSchemas()
	/**
	 * Whether returned tables are checked against the qualifier list for the
	 * placeholder(DUMMY) name of catalog & schema 
	 */
	private boolean m_applyQualifierList = false;
	/**
	 * Taken from the VendorAccessConnection in the five-argument run and passed to
	 * run(Connection).
	 */
	private Connection m_connection = null;
	
	
    /**
     * 
     * @param sessionAccess
     * @param objectSelectionsChoice
     * @param tablesRules
     * @param contextHandler
     * @param objectHandler
     */
	public TablesImportElem(
    		SessionAccess sessionAccess,
    		MetadataImportSelectionsChoice objectSelectionsChoice,
    		TablesImportRules tablesRules,
    		Handler<SchemaPath> contextHandler,
    		Handler<Table> objectHandler) {
    	
    	// Registers this element with ExtractionElement as the importTables function type.
    	super(ImportMetadataFunction.EImportFunctionType.importTables);
    	
        // The toolkits are fetched here because run later needs them to turn its connection,
        // selections and parent handler into the session access, selections choice and context
        // handler.
        Relmd relmd = RelmdGateway.relmd();
        SessionToolkit sessionToolkit = relmd.sessionToolkit();
        m_sessionAccessToolkit = sessionToolkit.sessionAccessToolkit();
        m_metadataToolkit = relmd.metadataToolkit();
        m_objectSelectionsToolkit = m_metadataToolkit.metadataObjectSelectionsToolkit();
        
        m_tablesRules = tablesRules;
        m_sessionAccess = sessionAccess;
    	m_objectSelectionsChoice = objectSelectionsChoice;
        m_contextHandler = contextHandler;
        m_objectHandler = objectHandler;
        // Vendor type and mapper start null, so a new instance stays on the extraction-query path
        // until setVendorType selects the generic one.
        m_importSummary = null;
		m_vendorType = null;
		m_tableTypeMapper = null;
		m_applyQualifierList = false;		
	}
	
	/**
	 * Every per-run field is null after this constructor; only the toolkits are set, and the
	 * five-argument run fills in the rest.
	 */
	public TablesImportElem() {
		
		this(null, null, null, null, null);		
	}
	
	/**
	 * Replaces the rules, handlers, session access and selections given to the constructor with
	 * values built from these arguments. The summary is started before the import and stopped
	 * after it, and the result holds a tables count equal to the rows processed.
	 */
	public ImportSummary run(VendorAccessConnection relmdConnection, TablesImportRules tablesImportRules, MetadataObjectSelections objectSelections, 
			final TableHandler tableHandler, ParentCatalogSchemaHandler parentCatalogSchemaHandler) {

		m_importSummary = new ExtractionSummary(this.getClass().getName());
		m_importSummary.start();
		m_resultSet = null;
		// Adapts the TableHandler to the Handler interface so that every Table built in
		// handleResultSetRecord reaches tableHandler.handleTable.
		m_objectHandler = new Handler<Table>()
		{
			public void handle(Table obj)
			{
				Table table = obj;
		    	tableHandler.handleTable(table);
			}
		};
    	m_tablesRules = tablesImportRules;
        m_sessionAccess = m_sessionAccessToolkit.sessionAccess(relmdConnection);
        m_objectSelectionsChoice = m_objectSelectionsToolkit.metadataImportSelectionsChoice(objectSelections);
        m_contextHandler = m_metadataToolkit.contextHandler(parentCatalogSchemaHandler);
        // Starts with the qualifier check off; handleSchemaSelections turns it on only around
        // single table lookups.
        m_applyQualifierList = false;
        m_connection = relmdConnection.jdbcConnection();
        run(m_connection);
		m_importSummary.stop();
		return m_importSummary;  			
	}
	

    /**
     * Passes the same MetadataElementHandler as both the table handler and the parent catalog
     * schema handler, which the five-argument run's parameter types require it to be.
     */
    public ImportSummary run(
    		VendorAccessConnection relmdConnection,
    		MetadataImportRules extractionRules,
    		MetadataObjectSelections objectSelections,
    		MetadataElementHandler modelElementHandler) {
    	
    	TablesImportRules tablesImportRules = extractionRules.tablesImportRules();
    	return run( relmdConnection, tablesImportRules, objectSelections, modelElementHandler, modelElementHandler );  			
    }
    
    
    public TablesImportRules tableImportRule()
    {
    	return m_tablesRules;
    }
    
	@Override
	public void done() {
		
		return;
	}

	/**
	 * Closes the result set currently being read; nothing happens when no query has been run yet.
	 */
	@Override
	public void cancel() {
		
		if (null != m_resultSet) {
		    m_resultSet.close();
		}
	}

	@Override
	public void handleParentObjectChanged() {
		return;
	}
	
	/**
	 * Builds the table from the current row through the rules' record indexes and hands it on at
	 * once, so tables reach the handler in row order.
	 */
	@Override
	public void handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval) {
		
		final Table table = new TableElem(
                m_tablesRules, 
                resultSetValueRetrieval);
        m_objectHandler.handle(table);
	}
	/**
	 * Used on the generic path, where the row values were copied out earlier; the table is built
	 * from the description and name with the flag set to true.
	 */
	public void handleResultSetRecord(String desc, String tableName) {
		
		final Table table = new TableElem(desc, tableName, true);
        m_objectHandler.handle(table);
	}
	
	/* Legacy signature; does nothing.
	 * */
	public void run(
			Connection jdbcConnection, 
			SessionAccess access, 
			TablesImportRules tablesImportRules, 
			SqlObjectQueryPath sqlObjectQueryPath, 
			Handler<Table> tableHandler, 
			Handler<View> viewHandler, 
			Handler<ParentCatalogSchema> parentCatalogSchemaHandler) {

	}

	/**
	 * Requires m_tablesRules to be set, either by the constructor or by run.
	 */
	@Override
	public ImportRules<Table> importRules() {
		ImportRules<Table> tablesImportRules =  m_tablesRules.tablesImportRules();
		return tablesImportRules;
	}

	@Override
	public MetadataImportSelectionsChoice metadataImportSelectionsChoice() {
		
		return m_objectSelectionsChoice;
	}

	@Override
	public SessionAccess sessionAccess() {
		return m_sessionAccess;
	}

	/**
	 * Runs the import on the given connection; m_importSummary must already exist, as the
	 * five-argument run ensures.
	 */
	public void run(Connection connection) {

		m_resultSet = null;
		VendorAccess m_extractionQuery = m_tablesRules.extractionQuery();
		
		// The processor shares the tables rules, reports parents to the context handler and
		// receives this element as its child handler.
		ParentSchemaReferenceProcessor resultSetSchemaLocator = null;
		if (m_contextHandler != null) {
		    resultSetSchemaLocator = new ParentSchemaReferenceProcessor(
	                m_tablesRules, 
	                m_contextHandler,
	                this);
		}
		Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection =
				m_tablesRules.objectSelectionsInclusionCollection();
		// For generic vendors, read the tables through the JDBC metadata instead of the extraction query.
		if (null != m_vendorType && m_vendorType.toString().indexOf("generic")!=-1) {
			runForGeneric(connection, resultSetSchemaLocator);
			// On the generic path rows are counted inside handleResultSet, so the total is read
			// only once the walk has finished.
			long rowsProcessed = m_importSummary.rowsProcessed();
			m_importSummary.tablesCount(rowsProcessed);
			return;
		}
		// Stored in the field rather than a local so that cancel can close it while the loop below
		// is still reading it.
		m_resultSet = m_extractionQuery.run(
				connection,
				m_sessionAccess,
				m_objectSelectionsChoice,
				objectSelectionsInclusionCollection);
		VendorAccessResultSetIterator resultSetIterator = m_resultSet.iterator();
		while (resultSetIterator.next()) {
			m_importSummary.incrementRowCount();
		    VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
		    // The parent reference from a row is reported before the table built from that same
		    // row.
		    if (resultSetSchemaLocator != null) {
		        resultSetSchemaLocator.handleResultSetRecord(resultSetValueRetrieval);
		    }
		    handleResultSetRecord(resultSetValueRetrieval);
		}
		// Every row counts as one table, so the tables count equals the rows processed.
		long rowsProcessed = m_importSummary.rowsProcessed();
		m_importSummary.tablesCount(rowsProcessed);
		
	}
	
	public void stop() {
		return;
	}


	/** Return the current context handler.
	 * 
	 */
	@Override
	public Handler<SchemaPath> contextHandler() {
		return m_contextHandler;
	}


	@Override
	public Handler<Table> objectHandler() {
		return m_objectHandler;
	}


	/**
	 * Chooses the import path: run checks this value before anything else.
	 */
	@Override
	public void setVendorType(Database.EVendorType vendorType) {
		m_vendorType = vendorType;		
	}
	
	@Override
	public void setRawVendorType(Database.EVendorType rawVendorType)
	{
		m_rawVendorType = rawVendorType;
	}
	
	/**
	 * Walks the selections with JDBC metadata. The statement is created only to be wrapped with
	 * each table result set in RelmdResultSet, and it is closed in finally together with the last
	 * table result set.
	 */
	private void runForGeneric(Connection connection,
			ParentSchemaReferenceProcessor resultSetSchemaLocator) {
		Statement statement = null;
		ResultSet rsTables = null;
		try {
		
			statement = connection.createStatement();
			DatabaseMetaData md = connection.getMetaData();

			// Gives two table-type arrays: getListOfTable_TableTypes for IAdaptorDBMetadata and
			// defaultTable_tableTypes for any other driver.
			m_tableTypeMapper = new com.ibm.cognos.internal.relmd.utilities.TableTypeMapper(md);

			MetadataObjectSelections metadataObjectSelections = m_objectSelectionsChoice.metadataObjectSelections();
			SelectionChoice<CatalogSelection,AllCatalogsSelection> catalogSelections =
					metadataObjectSelections.catalogSelections();
			//We need to process with schema only in case of ALL catalog selected
			boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections);
			// With all catalogs selected, each schema from getSchemas is queried with its own
			// catalog name rather than a selected one.
			if (bAllCatalogsSelected) {
				// getTables takes the schema as a pattern argument, so each schema name is passed
				// through EscapeObjectName first.
				EscapeObjectName escapeObject = new EscapeObjectName(md);
				ResultSet rsSchemas = md.getSchemas();
				// Process with schema  
				if ((null != rsSchemas) && (rsSchemas.next())) {
					do {
						String schemaName = rsSchemas.getString(INDEX_TABLE_SCHEM);
						String catalogName = rsSchemas.getString(INDEX_TABLE_CATALOG);
						String escapedSchemaName = escapeObject.escape(schemaName);
						
						if(md instanceof IAdaptorDBMetadata){
							rsTables = md.getTables(catalogName, escapedSchemaName, null,
									this.m_tableTypeMapper.getListOfTable_TableTypes());
						} 
						else {
							rsTables = md.getTables(catalogName, escapedSchemaName, null,
									this.m_tableTypeMapper.defaultTable_tableTypes);
						}
						
						handleResultSet(statement, rsTables, resultSetSchemaLocator);
					} while (rsSchemas.next());
				} else {
					//Process w/o schema
					if(md instanceof IAdaptorDBMetadata){
						rsTables = md.getTables(null, null, null,
							this.m_tableTypeMapper.getListOfTable_TableTypes());
					}
					else {
						rsTables = md.getTables(null, null, null, m_tableTypeMapper.defaultTable_tableTypes);
					}
					handleResultSet(statement, rsTables, resultSetSchemaLocator);
					
				}
			} else {
				//Process only with selected Catalog(s) and its Schema(s)
				ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();
				// With no catalog selected, the top-level schema selections are handled with a
				// null catalog name.
				if (selectedCatalogs.isEmpty()) {
					// No catalog has been selected but we may have schema selections
					SelectionChoice<SchemaSelection,AllSchemasSelection> schemaSelections = metadataObjectSelections.schemaSelections();
					handleSchemaSelections(statement, md, resultSetSchemaLocator, schemaSelections, null);
				}
				else 		{
					// Each selected catalog is handled with its own schema selections; its name
					// goes unescaped because getTables takes the catalog as an exact name, not as
					// a pattern.
					Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
					while (catalogCollectionIter.hasNext())   {
						CatalogSelection selectedCatalog = catalogCollectionIter.next();
						String catalogName = selectedCatalog.objectName();
						SelectionChoice<SchemaSelection,AllSchemasSelection> schemaSelections = selectedCatalog.schemaSelections();
						handleSchemaSelections(statement, md, resultSetSchemaLocator, schemaSelections, catalogName);
					}
				}
			}						
		} catch (SQLException e) {
			// Any SQLException from the walk is rethrown as a client RelmdException with the
			// jdbcSQLException code, after finally has run.
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
		} finally {
			close(rsTables, statement);
		}
	} 

	/**
	 * Reads every row into a list before handling any, because choosing between one qualified
	 * match and all rows needs the whole list. The result set is wrapped with the statement and
	 * the session's vendor access handler and stored in m_resultSet so that cancel can close it.
	 */
	private void handleResultSet(Statement statement, ResultSet rsTables,
			ParentSchemaReferenceProcessor resultSetSchemaLocator) {
		VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
		VendorAccessHandler vendorAccessHandler = vendorAccessResults.vendorAccessHandler();
		RelmdResultSet relmdResultSet = new RelmdResultSet(statement, rsTables, vendorAccessHandler);
		m_resultSet = relmdResultSet;
		ArrayList<TableInfo> tableInfoList = new ArrayList<TableInfo>();
		VendorAccessResultSetIterator resultSetIterator = m_resultSet.iterator();
		while (resultSetIterator.next()) {	
		    VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
		    // Column positions come from the tables rules, the same indexes that TableElem uses on
		    // the extraction-query path.
		    String catalogName = resultSetValueRetrieval.stringValue(m_tablesRules.parentCatalogNameRecordIndex());
		    String schemaName = resultSetValueRetrieval.stringValue(m_tablesRules.parentSchemaNameRecordIndex());
		    String tableName = resultSetValueRetrieval.stringValue(m_tablesRules.nameRecordIndex());
		    String description = resultSetValueRetrieval.stringValue(m_tablesRules.descriptionRecordIndex());
		    TableInfo tableInfo = new TableInfo(catalogName, schemaName, description, tableName);
		    tableInfoList.add(tableInfo);
		}
		
		// Check the returned tables against the qualifier list for dummy catalog & schema
		ArrayList<QualifierList.CatalogSchemaPath> qualifierList = this.getQualifierList();
		// Without a qualifier list the check is switched off, even when handleSchemaSelections
		// switched it on for this lookup.
		if( null ==  qualifierList) {
			m_applyQualifierList =  false;
		}
		
		// With a match, only that one table is reported and counted, and the other returned rows
		// are skipped.
		if( m_applyQualifierList ) {
			TableInfo tableInfo = findTableInfoWithQualifierList(tableInfoList, qualifierList);
			if( null != tableInfo) {
				if (resultSetSchemaLocator != null) {
					resultSetSchemaLocator.handleResultSetRecord(tableInfo.getCatalog(), tableInfo.getSchema());
				}
				m_importSummary.incrementRowCount();	
				handleResultSetRecord(tableInfo.getDescription(), tableInfo.getTable());
				return;
			}
		}
		// No qualified match: handle every returned table
		for ( TableInfo tableInfo : tableInfoList ) {
			if (resultSetSchemaLocator != null) {
				resultSetSchemaLocator.handleResultSetRecord(tableInfo.getCatalog(), tableInfo.getSchema());
			}
			m_importSummary.incrementRowCount();	
			handleResultSetRecord(tableInfo.getDescription(), tableInfo.getTable());
		}
	}
	
	/**
	 * Supplied by the caller through setQualifierList; while it is null the qualifier check never
	 * applies.
	 */
	ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList = null;
	
	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList() {
		return m_qualifierList;
	}

	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
		this.m_qualifierList = qualifierList;
	}
	
	/**
	 * Records the catalog and schema pair that findTableInfoWithQualifierList last accepted.
	 */
	QualifierList.CatalogSchemaPath m_qualifiedCatalogSchema = null;
	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema() {
		return m_qualifiedCatalogSchema;
	}

	public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
		this.m_qualifiedCatalogSchema = qualifiedCatalogSchema;
	}

	/**
	 * One row from getTables: the catalog and schema are kept by the base path class, with the
	 * description and table name added here.
	 */
	private class TableInfo extends QualifierList.CatalogSchemaPath{
		private String description=null;
		private String table=null;
		public TableInfo(String catalog, String schema, String desc, String table){
			super(catalog, schema);
			this.description = desc;
			this.table = table;
		}
		public String getDescription(){
			return description;
		}
		public String getTable(){
			return table;
		}
	}

	/**
	 * A single row is accepted as it is and a new path built from its catalog and schema is
	 * recorded; no rows gives null. Otherwise qualifiers are tried in list order, each against the
	 * rows in list order, and the first match wins, with the qualifier itself recorded as the
	 * qualified path.
	 */
	private TableInfo findTableInfoWithQualifierList(ArrayList<TableInfo> tableInfoList, ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
		if( 1 == tableInfoList.size() ) {	// If Non-Dummy ,  only one input value returned from getTables means SUCCESS
			TableInfo tableInfo = tableInfoList.get(0);
			QualifierList.CatalogSchemaPath cs = new QualifierList.CatalogSchemaPath(tableInfo.getCatalog(), tableInfo.getSchema());
			this.setQualifiedCatalogSchema(cs);
			return tableInfo;
		} else if ( 0 >= tableInfoList.size() ) {
			return null;	// null means NO resultset returned from getTables(): Real failure
		}
		
		boolean matching = false;
		for( QualifierList.CatalogSchemaPath qualifier : qualifierList) {
			String qualifierCatalogName = qualifier.getCatalog();
			String qualifierSchemaName  = qualifier.getSchema();
			for ( TableInfo tableInfo : tableInfoList ) {
				String catalogValue = tableInfo.getCatalog();
				String schemaValue  = tableInfo.getSchema();
				// A qualifier with only a schema compares schemas and one with only a catalog
				// compares catalogs; with both, both must match, and with neither it never
				// matches. Example: qualifier (null, "SALES") against rows ("C1","HR") and
				// ("C1","SALES") returns the second row.
				if ( null == qualifierCatalogName && null != qualifierSchemaName ) {
							matching = qualifierSchemaName.equals(schemaValue);
				} else if(null != qualifierCatalogName && null == qualifierSchemaName ) {
							matching = qualifierCatalogName.equals(catalogValue);
				} else if(null == qualifierCatalogName && null == qualifierSchemaName ) {
							matching = false;
				} else {
					matching = qualifierSchemaName.equals(schemaValue) && qualifierCatalogName.equals(catalogValue);
				}
				if ( matching ) {
					this.setQualifiedCatalogSchema(qualifier);
					return tableInfo;
				}
			} 
		} 
		return null;		
	}

	/**
	 * The catalog name is null when no catalog was selected, and it is then passed as null to
	 * getSchemas filtering and getTables. A separate TableTypeMapper and escaper are built from md
	 * for each call.
	 */
	private void handleSchemaSelections(Statement statement, DatabaseMetaData md,
			ParentSchemaReferenceProcessor resultSetSchemaLocator,
			SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections, String catalogName) 
	{
		boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);
		ResultSet rsTables = null;
		try {
			com.ibm.cognos.internal.relmd.utilities.TableTypeMapper tableTypeMapper = new com.ibm.cognos.internal.relmd.utilities.TableTypeMapper(md);

			EscapeObjectName escapeObject = new EscapeObjectName(md);
			if (bAllSchemaSelected) {
				// When the driver reports a non-empty schema term, schemas are listed one by one;
				// otherwise tables are listed by catalog alone.
				String schemaTerm = md.getSchemaTerm();
				if ((schemaTerm != null) && !schemaTerm.isEmpty()){
					//retrieve all the schemas for this catalog and process
					ResultSet rsSchemas = md.getSchemas();
					// Here next() is the loop test itself, so no row is skipped and a null or
					// empty result simply ends the loop.
					while ((rsSchemas != null) && (rsSchemas.next())){
						String schemaName = rsSchemas.getString(1);
						String catName = rsSchemas.getString(2);
						String escapedSchemaName = escapeObject.escape(schemaName);
						// getSchemas returns the schemas of every catalog, so only those whose
						// catalog matches are kept, or all when no catalog is given. The match
						// ignores case. Schemas with a null catalog are never kept.
						if (catName != null && (catalogName == null || catName.compareToIgnoreCase(catalogName) == 0)){
							if(md instanceof IAdaptorDBMetadata){
								rsTables = md.getTables(catalogName, escapedSchemaName, null,
										tableTypeMapper.getListOfTable_TableTypes());
							} else {
								rsTables = md.getTables(catalogName, escapedSchemaName, null,
										tableTypeMapper.defaultTable_tableTypes);
							}
							handleResultSet(statement, rsTables, resultSetSchemaLocator);
						}
					}
					if (rsSchemas != null)
						rsSchemas.close();
				} else {
					//Process w/o schema
					if(md instanceof IAdaptorDBMetadata){
						rsTables = md.getTables(catalogName, null, null,
								tableTypeMapper.getListOfTable_TableTypes());
					} 
					else {
						rsTables = md.getTables(catalogName, null, null, tableTypeMapper.defaultTable_tableTypes);
					}
					handleResultSet(statement, rsTables, resultSetSchemaLocator);
				}
			} else {
				// A null set of selected schemas means no table lookup is made for this catalog.
				ReferenceableSet<SchemaSelection> selectedSchemas =
						schemaSelections.selectedObjects();
				if( null != selectedSchemas)
					{
					Iterator<SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
					while (schemaCollectionIter.hasNext())
					{
						SchemaSelection selectedSchema = schemaCollectionIter.next();
						String schemaName = selectedSchema.objectName();
						String escapedSchemaName = escapeObject.escape(schemaName);

						//process table with selected schema
						SelectionChoice<TableSelection,AllTablesSelection> tableSelections = selectedSchema.tableSelections();
						// When all tables of a schema are selected, one getTables call is made
						// with a null table pattern instead of one call per table.
						boolean bAllTableSelected = m_objectSelectionsToolkit.allSelected(tableSelections);
						if (bAllTableSelected)
						{
							if(md instanceof IAdaptorDBMetadata){
								rsTables = md.getTables(catalogName, escapedSchemaName, null,
										tableTypeMapper.getListOfTable_TableTypes());
							} 
							else {
								rsTables = md.getTables(catalogName, escapedSchemaName, null,
										tableTypeMapper.defaultTable_tableTypes);
							}
							handleResultSet(statement, rsTables, resultSetSchemaLocator);
						}
						else  {

							ReferenceableSet<TableSelection> selectedTables =
									tableSelections.selectedObjects();
							if( null != selectedTables)
							{

								Iterator<TableSelection> tableCollectionIter = selectedTables.iterator();
								while (tableCollectionIter.hasNext())
								{
									TableSelection selectedTable = tableCollectionIter.next();
									String tableName = selectedTable.objectName();
									
									// Empty catalog or schema names are placeholders(DUMMY):
									// look the table up without them and check against the qualifier list
									String lookupCatalogName = catalogName;
									String lookupSchemaName = escapedSchemaName;
									// The flag is cleared for each table and set only when an
									// empty placeholder name is dropped. Example: catalog "" and
									// schema "S" give a lookup of (null, "S", table) with the
									// check on, so rows from several catalogs are narrowed by the
									// qualifier list.
									m_applyQualifierList = false;
									if( null != lookupCatalogName && lookupCatalogName.isEmpty() ) {
										lookupCatalogName = null;
										m_applyQualifierList = true;
									}
									if( null != lookupSchemaName && lookupSchemaName.isEmpty() ) {
										lookupSchemaName = null;
										m_applyQualifierList = true;
									}
									// The table name is also a pattern argument of getTables, so
									// it is escaped like the schema name.
									String escapedTableName = escapeObject.escape(tableName);
									if(md instanceof IAdaptorDBMetadata){
										rsTables = md.getTables(lookupCatalogName, lookupSchemaName , escapedTableName,
												tableTypeMapper.getListOfTable_TableTypes());
									} 
									else {
										rsTables = md.getTables(lookupCatalogName, lookupSchemaName , escapedTableName,
												tableTypeMapper.defaultTable_tableTypes);
									}
									handleResultSet(statement, rsTables, resultSetSchemaLocator);
									// Cleared again right after the lookup so the setting never
									// carries into the next table or into any other call of
									// handleResultSet.
									m_applyQualifierList = false;
								}   
							}
						}		            					
					}    						  
				}  			
			}
		} catch (SQLException e) {
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
		} finally {
			// Only the last table result set is closed here; the statement belongs to
			// runForGeneric, which closes it.
			close(rsTables, null);
		}
	}
	
	/**
	 * Each close is tried separately and any SQLException it throws is dropped, so cleanup in a
	 * finally block never replaces an exception already being thrown.
	 */
	private void close(ResultSet rs, Statement stmt) 
	{
		if (rs != null)  {
			try {
				rs.close();
			} catch (SQLException e) 	{
			}
		}
		if (stmt != null)  {
			try {
				stmt.close();
			} catch (SQLException e) 	{
			}
		}
	}   
	

}
