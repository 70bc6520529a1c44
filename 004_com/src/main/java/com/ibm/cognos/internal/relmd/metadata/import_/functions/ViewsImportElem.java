/*
 * Imports database views and reports each one as a View to a handler. The public run methods
 * install the rules, session access, selections and handlers, then run(Connection) picks one of
 * two paths. When the vendor type's text contains "generic", JDBC DatabaseMetaData.getTables is
 * driven by the catalog, schema and view selections. Otherwise the rules' vendor extraction query
 * is used. On both paths each record first goes to a ParentSchemaReferenceProcessor (only when a
 * context handler exists) and then becomes a ViewElem for the object handler, while an
 * ExtractionSummary counts rows and reports them as the views count.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata._schema.ViewElem;
import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions.ParentSchemaReferenceProcessor;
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
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.ViewHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.ParentCatalogSchema;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.functions.ViewsImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.ViewsImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllViewsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ViewSelection;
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
 * Views import implementation
 * making use of the vendor access component. 
 */
public class ViewsImportElem extends ExtractionElement 
	implements
		ViewsImport, 
		VendorAccessResultSetHandler,
		I_ChildElementHandler
{
	/**
	 * Supplies the extraction query, the inclusion collection and the record column indices used
	 * on both paths; the five-argument run replaces it.
	 */
	private ViewsImportRules m_viewsRules;
	/**
	 * Result set currently being walked, which cancel() closes; on the generic path each
	 * handleResultSet call replaces it with a new wrapper.
	 */
	private VendorAccessResultSet m_resultSet;
	private SessionAccess m_sessionAccess;
	private MetadataImportSelectionsChoice m_objectSelectionsChoice;
	private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;
	/**
	 * When null, run(Connection) creates no ParentSchemaReferenceProcessor, so parent catalog and
	 * schema are not reported for records.
	 */
	private Handler<SchemaPath> m_contextHandler;
	private Handler<View> m_objectHandler;
	private MetadataToolkit m_metadataToolkit;
	private SessionAccessToolkit m_sessionAccessToolkit;
	/**
	 * Null until the five-argument run creates it; run(Connection) and handleResultSet dereference
	 * it, so that run must come first.
	 */
	private ExtractionSummary m_importSummary; 
	/**
	 * Only its toString text is tested for "generic"; null or any other value takes the
	 * vendor-query path.
	 */
	private Database.EVendorType m_vendorType;
	private Database.EVendorType m_rawVendorType;
	/**
	 * True only while handleResultSet processes a single-view lookup whose catalog or schema name
	 * was empty; otherwise false, so every found view is reported.
	 */
	private boolean m_applyQualifierList = false;
	/**
	 * Candidate catalog/schema pairs in order of preference; the first pair that matches any found
	 * view decides which view is kept.
	 */
	ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList = null;
	/**
	 * Catalog/schema path that findViewInfoWithQualifierList last chose; either the single row's
	 * own path or the matching qualifier.
	 */
	QualifierList.CatalogSchemaPath m_qualifiedCatalogSchema = null;
	/**
	 * Views import implementation
	 */
	public ViewsImportElem(
		SessionAccess sessionAccess,
		MetadataImportSelectionsChoice objectSelectionsChoice,
		ViewsImportRules viewsRules,
		Handler<SchemaPath> contextHandler,
		Handler<View> objectHandler
	)
	{
		// Tags this element with the importViews function type for the ExtractionElement base.
		super (ImportMetadataFunction.EImportFunctionType.importViews);
		// Toolkits are fetched once here so every later run can build session access, selections
		// choice and context handler from them.
		Relmd relmd = RelmdGateway.relmd();
		SessionToolkit sessionToolkit = relmd.sessionToolkit();
		m_sessionAccessToolkit = sessionToolkit.sessionAccessToolkit();
		m_metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = m_metadataToolkit.metadataObjectSelectionsToolkit();
		m_viewsRules = viewsRules;
		m_sessionAccess = sessionAccess;
		m_objectSelectionsChoice = objectSelectionsChoice;
		m_contextHandler = contextHandler;
		m_objectHandler = objectHandler;
		m_importSummary = null;
	}

	/**
 	* Views extract implementation
 	*/
	public ViewsImportElem()
	{
		// All injected fields start null; they must be set by the five-argument run before
		// run(Connection) is usable, while the toolkits are still set by the chained constructor.
		this(null, null, null, null, null);
	}
	//=====================================================================
	//ViewsImport
	//=====================================================================
	/**
	 * Start execution of the import defined by this ViewsImport.
	 * The import results are retrieved by a handler that is passed in (viewHandler).
	 * As this views extraction process progresses, the handler is called each time a view is found.
	 * @param relmdConnection the vendor access connection
	 * @param viewsImportRules the views import rules
	 * @param objectSelections object selections defining the scope of the meta data import.
	 * @param viewHandler the views handler
	 * @param parentCatalogSchemaHandler the parent catalog schema handler
 	 * @return ImportSummary
	 */
	public ImportSummary run(
			VendorAccessConnection relmdConnection,
			ViewsImportRules viewsImportRules,
			MetadataObjectSelections objectSelections,
			final ViewHandler viewHandler,
			final ParentCatalogSchemaHandler parentCatalogSchemaHandler
		)
	{
		// Each call gets a fresh summary, named after the runtime class, and timed by start/stop
		// around run(connection).
		m_importSummary = new ExtractionSummary(this.getClass().getName());
		m_importSummary.start();
		m_resultSet = null;
		// Wraps the ViewHandler as a Handler<View> so both record paths call one handler type;
		// this discards any handler given to the constructor.
		m_objectHandler = new Handler<View>()
		{
			@Override
			public void handle(View obj)
			{
				View view = obj;
				viewHandler.handleView(view);
			}
		};

		m_viewsRules = viewsImportRules;
		// Session access is rebuilt from the connection on each call rather than kept from the
		// constructor.
		m_sessionAccess = 
			m_sessionAccessToolkit.sessionAccess(relmdConnection);
		
		m_objectSelectionsChoice =
			m_objectSelectionsToolkit.metadataImportSelectionsChoice(objectSelections);
		
		m_contextHandler = 
			m_metadataToolkit.contextHandler(
				parentCatalogSchemaHandler);
		// The import works on the raw JDBC connection; the vendor connection is only used here and
		// for session access.
		Connection connection = relmdConnection.jdbcConnection();
		run(connection);
		m_importSummary.stop();
		return m_importSummary;
	}//end run()

	public ImportSummary run(
			VendorAccessConnection relmdConnection,
			MetadataImportRules extractionRules,
			MetadataObjectSelections objectSelections, 
			MetadataElementHandler modelElementHandler	)
	{
		// Pulls the views rules out of the general import rules and passes the same element
		// handler as both view handler and parent catalog schema handler.
		ViewsImportRules viewsImportRules = 
			extractionRules.viewsImportRules();
		
		return run(relmdConnection, viewsImportRules, objectSelections, modelElementHandler, modelElementHandler);
	}
	//********************************************************************
	//	PUBLIC
	//********************************************************************
	public ViewsImportRules viewImportRule(){return m_viewsRules;}

	@Override
	public void done()
	{
	}

	@Override
	public void cancel()
	{
		// Closing the current result set ends the walk in progress; before the first query it is
		// null and nothing happens.
		if (null != m_resultSet)
			m_resultSet.close();
	}
	
	@Override
	public void handleParentObjectChanged()
	{
	}


	/**
	 * Vendor-query path: the ViewElem reads its fields from the record through the views rules.
	 */
	@Override
	public void handleResultSetRecord(
		VendorAccessResultSetValues resultSetValueRetrieval
	) {
		View view =
			new ViewElem(
				m_viewsRules,
				resultSetValueRetrieval);
		m_objectHandler.handle(view);
	}

	/**
	 * Generic path: the view is built only from its description and name; its parent context is
	 * reported separately through the schema locator.
	 */
	public void handleResultSetRecord(String desc,String viewName) {
		View view =
			new ViewElem(desc, viewName, true);
		m_objectHandler.handle(view);
	}

	public void run(
		Connection jdbcConnection,
		SessionAccess access,
		ViewsImportRules viewsImportRules,
		SqlObjectQueryPath sqlObjectQueryPath,
		Handler<View> viewHandler,
		Handler<ParentCatalogSchema> parentCatalogSchemaHandler
	) {
		
	}

	@Override
	public ImportRules<View> importRules() {
		// Delegates to the views rules, so m_viewsRules must already be set.
		ImportRules<View> viewsImportRules = m_viewsRules.viewsImportRules();
		return viewsImportRules;
	}

	@Override
	public MetadataImportSelectionsChoice metadataImportSelectionsChoice() 
	{
		return m_objectSelectionsChoice;
	}

	@Override
	public SessionAccess sessionAccess() 
	{
		return m_sessionAccess;
	}

	/**
	 * Resetting the result set first keeps cancel() from closing a set left from an earlier run.
	 */
	public void run(Connection connection) {
		m_resultSet = null;
		// Fetched before the branch, but only the vendor-query path runs it.
		VendorAccess m_extractionQuery = 
			m_viewsRules.extractionQuery();		
		//
		//...Get the delegating schema
		//locator for resultset records-
		//this SchemaLocator instance will
		//handle the delegation to the client
		//(if necessary)...
		//
		ParentSchemaReferenceProcessor resultSetSchemaLocator =
			null;

		// The locator reports each record's parent catalog and schema to the context handler and
		// needs this element as a collaborator.
		if(m_contextHandler  != null) {
			resultSetSchemaLocator = 
				new ParentSchemaReferenceProcessor(
						m_viewsRules,
						m_contextHandler,
						this); 
		}
		
		Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection =
				m_viewsRules.objectSelectionsInclusionCollection();
		
		// Case-sensitive substring test; the generic path ignores the extraction query and
		// inclusion collection and reads metadata directly.
		if(null != m_vendorType && m_vendorType.toString().indexOf("generic") != -1) {
			runForGeneric(connection, resultSetSchemaLocator);
			// On the generic path rows are counted inside handleResultSet, so the views count
			// still equals rows processed.
			this.m_importSummary.viewsCount(this.m_importSummary.rowsProcessed());
			return;
		}
		
		// The vendor query receives the session access, the selections and the inclusion
		// collection that scope the import.
		m_resultSet =
			m_extractionQuery.run(connection,
					m_sessionAccess,
					m_objectSelectionsChoice,
					objectSelectionsInclusionCollection);
		
		VendorAccessResultSetIterator resultSetIterator =
			m_resultSet.iterator();
				
		// For each record the row count is incremented, the locator sees it before the view
		// handler, so the parent context is reported before its view.
		while(resultSetIterator.next())
		{
			m_importSummary.incrementRowCount();
			VendorAccessResultSetValues resultSetValueRetrieval =
				m_resultSet.values();
			if(resultSetSchemaLocator != null) {
				resultSetSchemaLocator.handleResultSetRecord(resultSetValueRetrieval);
			}
			handleResultSetRecord(resultSetValueRetrieval);
		}
		// Every processed row counts as one view; no row is skipped on this path.
		m_importSummary.viewsCount(m_importSummary.rowsProcessed());
	}

	public void stop()
	{
		
	}

	public Handler<SchemaPath> contextHandler() {
		return m_contextHandler;
	}

	public Handler<View> objectHandler() {
		return m_objectHandler;
	}

	@Override
	public void setVendorType(Database.EVendorType vendorType) {
		m_vendorType = vendorType;
	}
	
	@Override
	public void setRawVendorType(Database.EVendorType rawVendorType) {
		m_rawVendorType = rawVendorType;
	}
	
	/**
	 * One Statement serves every RelmdResultSet wrapper created below and is closed in the finally
	 * block together with rsViews.
	 */
	private void runForGeneric(Connection connection,
			ParentSchemaReferenceProcessor resultSetSchemaLocator) {
		Statement statement = null;
		ResultSet rsViews = null;
		try {
			statement = connection.createStatement(); 
			DatabaseMetaData md = connection.getMetaData();
			TableTypeMapper tableTypeMapper = new TableTypeMapper(md);

			
			MetadataObjectSelections metadataObjectSelections = 
				m_objectSelectionsChoice.metadataObjectSelections();
			
			SelectionChoice<
				CatalogSelection,
				AllCatalogsSelection> catalogSelections = 
					metadataObjectSelections.catalogSelections();
				
			boolean bAllCatalogsSelected = 
				m_objectSelectionsToolkit.allSelected(
					catalogSelections);
			if(bAllCatalogsSelected) {
				// Metadata from an IAdaptorDBMetadata takes its view table types from the mapper's
				// list; any other driver uses the mapper's default view types.
				if (md instanceof IAdaptorDBMetadata) {
					// Null catalog, schema pattern and name pattern place no restriction on
					// getTables, so all views of the database are listed.
					rsViews = md.getTables(null, null, null, tableTypeMapper.getListOfView_TableTypes());
				} else {
					rsViews = md.getTables(null, null, null, tableTypeMapper.defaultView_tableTypes);
				}

				handleResultSet(statement,rsViews, resultSetSchemaLocator);
			}
			else {
				ReferenceableSet<CatalogSelection> selectedCatalogs = 
					catalogSelections.selectedObjects();
				// No catalogs selected means schema selections are read from the top level and
				// passed with a null catalog, which does not restrict getTables by catalog.
				if(selectedCatalogs.isEmpty()) {
					SelectionChoice<
						SchemaSelection,
						AllSchemasSelection> schemaSelections = 
							metadataObjectSelections.schemaSelections();
					handleSchemaSelections(statement, md, resultSetSchemaLocator, schemaSelections, null);
				}
				else {
					// Each selected catalog supplies its own schema selections, and its name
					// restricts every getTables call made for it.
					Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
					while(catalogCollectionIter.hasNext()) {
						CatalogSelection selectedCatalog = catalogCollectionIter.next();
						String catalogName = selectedCatalog.objectName();
						SelectionChoice<
							SchemaSelection,
							AllSchemasSelection> schemaSelections = 
								selectedCatalog.schemaSelections();
						
						handleSchemaSelections(statement, md, resultSetSchemaLocator, schemaSelections, catalogName);
					}
				}
			}
		}
		catch(SQLException e) {
			// SQLException from metadata calls is rethrown as a client RelmdException with the
			// jdbcSQLException code, after finally has run.
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
		}
		finally   {
			close(rsViews,statement);
		}
	}
	/**
	 * All rows are read into a list before any handler runs, because the qualifier choice needs
	 * the whole set; the wrapper is stored in m_resultSet so cancel() can close it.
	 */
	private void handleResultSet(Statement statement, ResultSet rsViews, ParentSchemaReferenceProcessor resultSetSchemaLocator) {
		VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
		VendorAccessHandler vendorAccessHandler = vendorAccessResults.vendorAccessHandler();
		RelmdResultSet relmdResultSet = new RelmdResultSet(statement, rsViews, vendorAccessHandler);
		m_resultSet = relmdResultSet;
		
		ArrayList<ViewInfo> viewInfoList = new ArrayList<ViewInfo>();
		
		VendorAccessResultSetIterator resultSetIterator = m_resultSet.iterator();
		while(resultSetIterator.next()) {
			VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
			// Column positions come from the views rules, so the same indices serve the getTables
			// rows.
			String catalogName = resultSetValueRetrieval.stringValue(m_viewsRules.parentCatalogNameRecordIndex());
			String schemaName = resultSetValueRetrieval.stringValue(m_viewsRules.parentSchemaNameRecordIndex());
			String tableName = resultSetValueRetrieval.stringValue(m_viewsRules.nameRecordIndex());
			String description = resultSetValueRetrieval.stringValue(m_viewsRules.descriptionRecordIndex());
			ViewInfo viewInfo = new ViewInfo(catalogName, schemaName, description, tableName);
			viewInfoList.add(viewInfo);
		}
		ArrayList<QualifierList.CatalogSchemaPath> qualifierList = this.getQualifierList();
		// Without a qualifier list no filtering can happen, whatever the lookup set.
		if(null == qualifierList) {
			m_applyQualifierList = false;
		}
		// When a view is chosen, only it is reported and the method returns; if none matches, the
		// loop below reports every row. Example: rows (C1,S1,V) and (C1,S2,V) with qualifiers
		// [(null,S2)] report only the S2 row.
		if(m_applyQualifierList) {
			ViewInfo viewInfo = this.findViewInfoWithQualifierList(viewInfoList, qualifierList);
			if(null != viewInfo) {
				if(resultSetSchemaLocator != null) {
					resultSetSchemaLocator.handleResultSetRecord(viewInfo.getCatalog(), viewInfo.getSchema());
				}
				m_importSummary.incrementRowCount();
				handleResultSetRecord(viewInfo.getDescription(), viewInfo.getView());
				return;
			}
		}
		
		// Same order as the vendor path: locator, row count, then the view handler.
		for(ViewInfo viewInfo : viewInfoList) {
			if(resultSetSchemaLocator != null) {
				resultSetSchemaLocator.handleResultSetRecord(viewInfo.getCatalog(), viewInfo.getSchema());
			}
			m_importSummary.incrementRowCount();
			handleResultSetRecord(viewInfo.getDescription(), viewInfo.getView());
		}
		
	}
	
	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList() {
		return m_qualifierList;
	}
	/**
	 * Must be set before a run for the qualifier filter to have candidates.
	 */
	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
		m_qualifierList = qualifierList;
	}
	

	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema() {
		return m_qualifiedCatalogSchema;
	}

	public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
		m_qualifiedCatalogSchema = qualifiedCatalogSchema;
	}

	/**
	 * One getTables row: catalog and schema held by the base path, plus description and view name.
	 */
	private class ViewInfo extends QualifierList.CatalogSchemaPath {
		private String description = null;
		private String view = null;
		public ViewInfo(String catalog, String schema, String desc, String view) {
			super(catalog, schema);
			this.description = desc;
			this.view = view;
		}
		public String getDescription() {
			return description;
		}
		public String getView() {
			return view;
		}
	}
	/**
	 * Returns the one view to keep, or null when none qualifies, and records the chosen path
	 * through setQualifiedCatalogSchema.
	 */
	private ViewInfo findViewInfoWithQualifierList(ArrayList<ViewInfo> viewInfoList, ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
		
		// A single row is kept without checking any qualifier, and its own catalog/schema path is
		// recorded.
		if(1 == viewInfoList.size()) {
			ViewInfo viewInfo = viewInfoList.get(0);
			QualifierList.CatalogSchemaPath 
			cs = new QualifierList.CatalogSchemaPath(viewInfo.getCatalog(), viewInfo.getSchema());
			this.setQualifiedCatalogSchema(cs);
			return viewInfo;
		}	
		
		// An empty list yields null, so handleResultSet reports nothing.
		if(0 >= viewInfoList.size()) {
			return null;
		}
		
    	// Qualifiers are tried in list order, views in result order; the first pair that matches
    	// wins. Example: qualifiers [(C2,null),(null,S1)] with rows (C1,S1) and (C2,S3) pick
    	// (C2,S3) through the first qualifier.
    	boolean matching = false;
    	for(QualifierList.CatalogSchemaPath qualifier : qualifierList) {
    		String qualifierCatalogName = qualifier.getCatalog();
        	String qualifierSchemaName = qualifier.getSchema();
        	for(ViewInfo viewInfo : viewInfoList) {
        		String catalogValue = viewInfo.getCatalog();
        		String schemaValue  = viewInfo.getSchema();
        		
        		// Only the non-null parts of a qualifier are compared; a qualifier with both parts
        		// null never matches.
        		if(null == qualifierCatalogName && null != qualifierSchemaName) {
        			matching = qualifierSchemaName.equals(schemaValue);
        		}
        		else if (null != qualifierCatalogName && null == qualifierSchemaName) {
        			matching = qualifierCatalogName.equals(catalogValue);
        		}
        		else if(null == qualifierCatalogName && null == qualifierSchemaName) {
        			matching = false;
        		}
        		else {
        			matching = qualifierSchemaName.equals(schemaValue) && qualifierCatalogName.equals(catalogValue);
        		}
        		if(matching) {
        			// The qualifier itself is recorded, so a null part stays null rather than
        			// taking the view's value.
        			this.setQualifiedCatalogSchema(qualifier);
        			return viewInfo;
        		}
        	}
    	}
    	
    	return null;
	}
	/**
	 * Runs the getTables calls for one catalog name, or for none when catalogName is null,
	 * following the schema and view selections.
	 */
	private void handleSchemaSelections(
			Statement statement, 
			DatabaseMetaData md, 
			ParentSchemaReferenceProcessor resultSetSchemaLocator,
			SelectionChoice<
				SchemaSelection,
				AllSchemasSelection>  schemaSelections, String catalogName) {
		boolean bAllSchemaSelected = 
			m_objectSelectionsToolkit.allSelected(
				schemaSelections);
		ResultSet rsViews = null;
		
		try {
			TableTypeMapper tableTypeMapper = new TableTypeMapper(md);
		
			// All schemas selected means one getTables call over the whole catalog.
			if(bAllSchemaSelected) {
				if (md instanceof IAdaptorDBMetadata) {
					rsViews = md.getTables(catalogName,null,null,tableTypeMapper.getListOfView_TableTypes());
				} else {
					rsViews = md.getTables(catalogName,null,null,tableTypeMapper.defaultView_tableTypes);
				}
				handleResultSet(statement,rsViews, resultSetSchemaLocator);
			}
			else {
				ReferenceableSet<SchemaSelection> selectedSchemas =
					schemaSelections.selectedObjects();
				// A null selection set leads to no query at all.
				if(null != selectedSchemas) {
					// Schema and view names pass through EscapeObjectName before use, as getTables
					// treats the schema and table arguments as patterns.
					EscapeObjectName escapeObject = new EscapeObjectName(md);
					Iterator<SchemaSelection> schemaCollectionIter =
							selectedSchemas.iterator();
					while(schemaCollectionIter.hasNext()) {
						SchemaSelection selectedSchema = schemaCollectionIter.next();
						String schemaName = selectedSchema.objectName();
						String escapedSchemaName = escapeObject.escape(schemaName);
						SelectionChoice<
						ViewSelection,
						AllViewsSelection>  viewSelections = 
								selectedSchema.viewSelections();
						boolean bAllViewSelected =
								m_objectSelectionsToolkit.allSelected(
									viewSelections);
						// All views of this schema are listed by one getTables call.
						if(bAllViewSelected) {
							if (md instanceof IAdaptorDBMetadata) {
								rsViews = md.getTables(catalogName,escapedSchemaName,null,tableTypeMapper.getListOfView_TableTypes());
							} else {
								rsViews = md.getTables(catalogName,escapedSchemaName,null,tableTypeMapper.defaultView_tableTypes);
							}
							handleResultSet(statement,rsViews, resultSetSchemaLocator);
						}
						else {
							// Each selected view is queried separately, so handleResultSet sees
							// only the rows found for that name.
							ReferenceableSet<ViewSelection> selectedViews =
									viewSelections.selectedObjects();
							if(null != selectedViews) {
								Iterator<ViewSelection> viewCollectionIter =
										selectedViews.iterator();
								while(viewCollectionIter.hasNext()) {
									ViewSelection selectedView = viewCollectionIter.next();
									String viewName = selectedView.objectName();
									String escapedViewName = escapeObject.escape(viewName);
									// An empty catalog or schema name is turned into null so
									// getTables does not restrict on that level. The wider search
									// can then return the same view from several schemas, so the
									// qualifier list is switched on to pick one of them in
									// handleResultSet, for this lookup only.
									String lookupCatalogName = catalogName;
									String lookupSchemaName = escapedSchemaName;
									// Reset for each view, so a flag set for one view never
									// carries over to the next.
									m_applyQualifierList = false;
									if(null != lookupCatalogName && lookupCatalogName.isEmpty()) {
										lookupCatalogName = null;
										m_applyQualifierList = true;
									}
									if(null != lookupSchemaName && lookupSchemaName.isEmpty()) {
										lookupSchemaName = null;
										m_applyQualifierList = true;
									}
									if (md instanceof IAdaptorDBMetadata) {
										rsViews = md.getTables(
											lookupCatalogName,
											lookupSchemaName,
											escapedViewName,
											tableTypeMapper.getListOfView_TableTypes());
									} else {
										rsViews = md.getTables(
											lookupCatalogName,
											lookupSchemaName,
											escapedViewName,
											tableTypeMapper.defaultView_tableTypes);
									}
									handleResultSet(statement,rsViews, resultSetSchemaLocator);
									m_applyQualifierList = false;
								}
							}
						}
					}
				}
			}
		}
		catch(SQLException e) {
			throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e);
		}
		finally   {
			// Only the result set is closed here; the shared statement belongs to runForGeneric,
			// which closes it.
			close(rsViews,null);
		}	
	}
	/**
	 * SQLException from close is dropped so cleanup cannot replace an exception already in flight;
	 * the result set is closed before its statement.
	 */
	private void close(ResultSet rs, Statement stmt)   {
		if   (rs != null)   {
			try   {  rs.close();  }
				catch (SQLException ex)   { }
		}
		if   (stmt != null)   {
			try   {  stmt.close();  }
				catch (SQLException ex)   { }
		}
	}
}//end class
