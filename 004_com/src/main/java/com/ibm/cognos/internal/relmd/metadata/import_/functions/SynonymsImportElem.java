/*
 * Imports database synonyms as metadata objects. It reads them either through a rule-supplied
 * extraction query or, when the vendor type is generic, through JDBC DatabaseMetaData lookups
 * driven by the catalog, schema and synonym selections. The run overload taking a
 * VendorAccessConnection sets up the summary, handlers, selections and session access, then calls
 * run(Connection), which dispatches to one of the two paths. Each row becomes a Synonym with an
 * external schema reference and is passed to the synonym handler, after the optional parent-schema
 * processor has seen the same row's catalog and schema. On the generic path, each lookup's rows
 * are buffered first so that a qualifier list can narrow a widened lookup to one synonym.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata._schema.ExternalSchemaReferenceElem;
import com.ibm.cognos.internal.relmd.metadata._schema.SynonymElem;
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
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.SynonymHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExternalSchemaReference;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.functions.SynonymsImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.SynonymsImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSynonymsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SynonymSelection;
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
 * Serves both as the synonym import function and as the row handler for its own result sets;
 * ExtractionElement is built with the importSynonyms function type.
 */
public class SynonymsImportElem extends ExtractionElement implements SynonymsImport, VendorAccessResultSetHandler, I_ChildElementHandler
{
	/**
	 * Supplies the extraction query and the column index of every field read from a row; replaced
	 * on each call of the run overload that takes a VendorAccessConnection.
	 */
	private SynonymsImportRules		m_synonymsImportRules;
	/**
	 * Current result set: reset at the start of each run, replaced on every lookup on the generic
	 * path, and closed by stop.
	 */
	private VendorAccessResultSet	m_resultSet;
	private Handler<SchemaPath>		m_contextHandler;
	private Handler<Synonym>		m_synonymHandler;
	/**
	 * Wraps the object selections; runForGeneric reads the catalog, schema and synonym selections
	 * from it.
	 */
	private MetadataImportSelectionsChoice	m_metadataImportSelectionsChoice;
	private MetadataObjectSelectionsToolkit	m_objectSelectionsToolkit;
	private SessionAccess			m_sessionAccess;
	/**
	 * Stays null until the VendorAccessConnection run overload creates it; run(Connection) and
	 * handleResultSet increment its row count without a null check, so that overload must run
	 * first.
	 */
	private ExtractionSummary		m_importSummary;
	/**
	 * Picks the path in run(Connection): a null value, or one whose string form lacks "generic",
	 * selects the extraction query.
	 */
	private Database.EVendorType m_vendorType;
	private Database.EVendorType m_rawVendorType;
	/**
	 * Set true by handleSchemaSelections when an empty catalog or schema name is replaced by null.
	 * It is read by handleResultSet and reset only when no qualifier list is set, so once true it
	 * stays true for later lookups in this instance.
	 */
	private boolean					m_applyQualifierList = false;
	/**
	 * Catalog/schema pairs used to pick a single synonym after a widened lookup; stays null unless
	 * setQualifierList is called.
	 */
	ArrayList<QualifierList.CatalogSchemaPath>	m_qualifierList = null;
	/**
	 * Records which qualifier, or for a single-row lookup which catalog/schema pair, chose the
	 * synonym in findSynonymInfoWithQualifierList.
	 */
	QualifierList.CatalogSchemaPath				m_qualifiedCatalogSchema = null;
	
	/**
	 * The selections toolkit comes from the global gateway, so even the no-argument form can
	 * answer allSelected queries; the summary stays null until the VendorAccessConnection run
	 * overload creates it.
	 */
	public SynonymsImportElem(SessionAccess sessionAccess, MetadataImportSelectionsChoice metadataImportSelectionsChoice, SynonymsImportRules synonymsImportRules, Handler<SchemaPath> schemaPathHandler, Handler<Synonym> synonymHandler){
		super(ImportMetadataFunction.EImportFunctionType.importSynonyms);
		m_sessionAccess = sessionAccess;
		m_metadataImportSelectionsChoice = metadataImportSelectionsChoice;
		final Relmd relmd = RelmdGateway.relmd();
		final MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		m_synonymHandler = synonymHandler;
		m_synonymsImportRules = synonymsImportRules;
		m_contextHandler = schemaPathHandler;
		m_resultSet = null;
		m_importSummary = null;
		m_applyQualifierList = false;
	}
	/**
	 * Every collaborator except the selections toolkit starts null; the VendorAccessConnection run
	 * overload fills them in before running.
	 */
	public SynonymsImportElem(){
		this(null, null, null, null, null);
	}
	public MetadataImportSelectionsChoice metadataImportSelectionsChoice(){
		return m_metadataImportSelectionsChoice;
	}
	public SessionAccess sessionAccess(){
		return m_sessionAccess;
	}
	public Handler<SchemaPath> contextHandler(){
		return m_contextHandler;
	}
	public Handler<Synonym> objectHandler(){
		return m_synonymHandler;
	}
	/**
	 * Requires the rules, synonym handler and summary to be set. The context handler is optional;
	 * without it no parent-schema processing happens.
	 */
	public void run(Connection connection){
		// initialization
		m_resultSet = null;
		final ParentSchemaReferenceProcessor resultSetSchemaLocator;
		if(m_contextHandler != null){
			// The processor receives this element as its child-element handler, alongside the
			// rules and the context handler.
			resultSetSchemaLocator = new ParentSchemaReferenceProcessor(m_synonymsImportRules, m_contextHandler, this);
		}
		else{
			resultSetSchemaLocator = null;
		}
		// process
		final VendorAccess extractionQuery = m_synonymsImportRules.extractionQuery();
		VendorAccessResultSetIterator resultSetIterator = null;
		
		Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection = m_synonymsImportRules.objectSelectionsInclusionCollection();
		
		// A vendor type whose string form contains "generic" uses plain JDBC metadata lookups
		// instead of the extraction query; the early return skips the loops, done() and the
		// synonym count update below.
		if(null != m_vendorType && m_vendorType.toString().indexOf("generic")!= -1){
			runForGeneric(connection, resultSetSchemaLocator);
			return;
		}
		
		// The query receives the session access, the selections and the inclusion rules; a null
		// result means no row is read, but done() and the count update still run.
		m_resultSet = extractionQuery.run(connection, m_sessionAccess, m_metadataImportSelectionsChoice, objectSelectionsInclusionCollection);
		if(null != m_resultSet){
			resultSetIterator = m_resultSet.iterator();
			while(resultSetIterator.next()){
				final VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
				m_importSummary.incrementRowCount();
				// For each row the parent-schema processor sees the row before the synonym is
				// built, so the parent context reaches the context handler ahead of the synonym.
				if(resultSetSchemaLocator != null){
					resultSetSchemaLocator.handleResultSetRecord(resultSetValueRetrieval);
				}
				handleResultSetRecord(resultSetValueRetrieval);
			}
		}
		while((null != resultSetIterator) && resultSetIterator.next()){
			final VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
			m_importSummary.incrementRowCount();
			if(resultSetSchemaLocator != null){
				resultSetSchemaLocator.handleResultSetRecord(resultSetValueRetrieval);
			}
			handleResultSetRecord(resultSetValueRetrieval);
		}
		done();
		// The summary's processed-row figure is copied into its synonym count.
		final long rowsProcessed = m_importSummary.rowsProcessed();
		m_importSummary.synonymsCount(rowsProcessed);
	}
	/**
	 * Closes only the current result set; on the generic path that is the wrapper of the latest
	 * lookup. cancel delegates here.
	 */
	public void stop(){
		if(null != m_resultSet){
			m_resultSet.close();
		}
	}
	/**
	 * Callback from the parent-schema processor; this element takes no action when the parent
	 * changes.
	 */
	public void handleParentObjectChanged(){
		// nothing to do
	}
	/**
	 * Reads the host reference, parent catalog and parent schema at the rule-given column indices
	 * to build the external schema reference; SynonymElem reads the remaining fields from the same
	 * row through the rules.
	 */
	public void handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval){
		final int externalHostRefIndex = m_synonymsImportRules.externalHostRefIndex();
		final String externalHostRef = resultSetValueRetrieval.stringValue(externalHostRefIndex);
		
		final int parentCatalogNameRecordIndex = m_synonymsImportRules.parentCatalogNameRecordIndex();
		final String m_catalog = resultSetValueRetrieval.stringValue(parentCatalogNameRecordIndex);
		
		final int parentSchemaNameRecordIndex = m_synonymsImportRules.parentSchemaNameRecordIndex();
		final String m_schema = resultSetValueRetrieval.stringValue(parentSchemaNameRecordIndex);
		
		final ExternalSchemaReferenceElem externalSchemaReference = new ExternalSchemaReferenceElem(externalHostRef, m_catalog, m_schema, resultSetValueRetrieval, m_synonymsImportRules);
		final Synonym synonym = new SynonymElem(m_synonymsImportRules, resultSetValueRetrieval, externalSchemaReference);
		
		m_synonymHandler.handle(synonym);
	}
	
	/**
	 * Handle Synonyms result set record.
	 * 
	 * @param objectDescription
	 *        the synonym description
	 * @param objectName
	 *        the synonym name
	 * @param targetName
	 *        the referenced object name
	 * @param externalSchemaReference
	 *        The reference to external schema
	 */
	public void handleResultSetRecord(String objectDescription, String objectName, String targetName, ExternalSchemaReference externalSchemaReference){
		// Used by the generic path, where the fields have already been read into a SynonymInfo, so
		// the synonym is built from plain strings rather than from a row.
		final Synonym synonym = new SynonymElem(objectDescription, objectName, targetName, externalSchemaReference);
		
		m_synonymHandler.handle(synonym);
	}
	
	/**
	 * Runs at the end of run(Connection) and again after it in the VendorAccessConnection
	 * overload; it does nothing.
	 */
	public void done(){
	}
	// SynonymsImport
	public ImportSummary run(VendorAccessConnection connection, MetadataImportRules metadataImportRules, MetadataObjectSelections objectSelections, MetadataElementHandler metadataElementHandler){
		// The same element handler acts as both the synonym handler and the parent catalog/schema
		// handler, and the synonym rules are taken from the general import rules.
		return run(connection, metadataImportRules.synonymsImportRules(), objectSelections, metadataElementHandler, metadataElementHandler);
	}
	public ImportSummary run(VendorAccessConnection relmdConnection, SynonymsImportRules synonymsImportRules, MetadataObjectSelections objectSelections, final SynonymHandler synonymHandler, ParentCatalogSchemaHandler parentCatalogSchemaHandler){
		// initialization
		m_importSummary = new ExtractionSummary(getClass().getName());
		m_importSummary.start();
		m_resultSet = null;
		// Adapts the SynonymHandler callback to the Handler interface used by both
		// handleResultSetRecord overloads.
		m_synonymHandler = new Handler<Synonym>(){
			public void handle(Synonym obj){
				synonymHandler.handleSynonym(obj);
			}
		};
		m_synonymsImportRules = synonymsImportRules;
		
		final Relmd relmd = RelmdGateway.relmd();
		final MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		final MetadataObjectSelectionsToolkit objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		// Converts the selections into the choice form that the extraction query and runForGeneric
		// both read.
		m_metadataImportSelectionsChoice = objectSelectionsToolkit.metadataImportSelectionsChoice(objectSelections);
		
		final SessionToolkit sessionToolkit = relmd.sessionToolkit();
		final SessionAccessToolkit sessionAccessToolkit = sessionToolkit.sessionAccessToolkit();
		m_sessionAccess = sessionAccessToolkit.sessionAccess(relmdConnection);
		
		// A non-null context handler here makes run(Connection) create a
		// ParentSchemaReferenceProcessor.
		m_contextHandler = metadataToolkit.contextHandler(parentCatalogSchemaHandler);
		
		// process
		final Connection jdbcConnection = relmdConnection.jdbcConnection();
		// setVendorType must have been called before this point for the generic path to be chosen.
		run(jdbcConnection);
		
		// termination
		done();
		m_importSummary.stop();
		return m_importSummary;
	}
	public SynonymsImportRules synonymsImportRule(){
		return m_synonymsImportRules;
	}
	/**
	 * Cancelling only closes the current result set, the same as stop.
	 */
	public void cancel(){
		stop();
	}
	
	public ImportRules<Synonym> importRules(){
		ImportRules<Synonym> importRules = null;
		return importRules;
	}
	
	/**
	 * Takes effect only if called before run; see the vendor-type check in run(Connection).
	 */
	public void setVendorType(Database.EVendorType vendorType)
	{
		this.m_vendorType = vendorType;
	}
	
	public void setRawVendorType(Database.EVendorType rawVendorType)
	{
		this.m_rawVendorType = rawVendorType;
	}
	
	/**
	 * Chooses the lookup scope from the catalog selections. All catalogs means one unfiltered
	 * lookup; no selected catalogs means the top-level schema selections are handled with no
	 * catalog; otherwise each selected catalog's schema selections are handled with its name. Any
	 * SQLException silently ends the whole walk, including later catalogs. The statement and the
	 * all-catalogs result set are closed in finally.
	 */
	private void runForGeneric(Connection connection, ParentSchemaReferenceProcessor resultSetSchemaLocator)
	{
		Statement statement = null;
		ResultSet rsSynonyms = null;
		
		try
		{
			// The statement runs no SQL here; it is only handed to the result set wrappers built
			// in handleResultSet.
			statement = connection.createStatement();
			DatabaseMetaData md = connection.getMetaData();
			TableTypeMapper tableTypeMapper = new TableTypeMapper(md);
			
			MetadataObjectSelections metadataObjectSelections = m_metadataImportSelectionsChoice.metadataObjectSelections();
			SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = metadataObjectSelections.catalogSelections();
			boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections);
			
			if(bAllCatalogsSelected)
			{
				String synonym_tableTypes[] = tableTypeMapper.defaultSynonym_tableTypes;
				// Metadata implementing IAdaptorDBMetadata gets getSynonyms with table types from
				// the driver, while any other DatabaseMetaData gets standard getTables with the
				// default synonym types. Null catalog, schema and name patterns mean JDBC does not
				// filter on them.
				if(md instanceof IAdaptorDBMetadata){
					// get table types information from JDBC driver
					synonym_tableTypes = tableTypeMapper.getListOfSynonym_TableTypes();
					rsSynonyms = ((IAdaptorDBMetadata)md).getSynonyms(null, null, null, synonym_tableTypes);
				}
				else {
					rsSynonyms = md.getTables(null, null, null, tableTypeMapper.defaultSynonym_tableTypes);
				}
				
				handleResultSet(statement, rsSynonyms, resultSetSchemaLocator);
			}
			else
			{
				ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();
				if(selectedCatalogs.isEmpty())
				{
					SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = metadataObjectSelections.schemaSelections();
					// Passing a null catalog name means the schema lookups are not narrowed by
					// catalog.
					handleSchemaSelections(statement, md, resultSetSchemaLocator, schemaSelections, null);
				}
				else
				{				
					Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
					while(catalogCollectionIter.hasNext())
					{
						// Each selected catalog is looked up separately, and each of its result
						// sets is handled before the next catalog.
						CatalogSelection selectedCatalog = catalogCollectionIter.next();
						String catalogName = selectedCatalog.objectName();
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = selectedCatalog.schemaSelections();
						handleSchemaSelections(statement, md, resultSetSchemaLocator, schemaSelections, catalogName);
					} 
				}
			}
		}
		catch (SQLException e)
		{
			// ignore if adapter throws exception
		}
		finally
		{
			close(rsSynonyms, statement);
		}
	}  
	
	/**
	 * Reads every row of this lookup into a SynonymInfo before emitting any, because choosing by
	 * qualifier needs all rows at once. Either a single chosen synonym or every row is then passed
	 * on, each counted once in the summary.
	 */
	private void handleResultSet(Statement statement, ResultSet rsSynonyms, ParentSchemaReferenceProcessor resultSetSchemaLocator)
	{ 
		final VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
		final VendorAccessHandler vendorAccessHandler = vendorAccessResults.vendorAccessHandler();
		// Wrapping the JDBC result set in m_resultSet lets stop close the lookup in progress.
		m_resultSet = new RelmdResultSet(statement, rsSynonyms, vendorAccessHandler);
		
		ArrayList<SynonymInfo> synonymInfoList = new ArrayList<SynonymInfo>();
		
		final VendorAccessResultSetIterator resultSetIterator = m_resultSet.iterator();
		while(resultSetIterator.next())
		{
			final VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
			String externalHostRef = resultSetValueRetrieval.stringValue(m_synonymsImportRules.externalHostRefIndex());
			String catalog = resultSetValueRetrieval.stringValue(m_synonymsImportRules.parentCatalogNameRecordIndex());
			String schema = resultSetValueRetrieval.stringValue(m_synonymsImportRules.parentSchemaNameRecordIndex());
			String synonymName = resultSetValueRetrieval.stringValue(m_synonymsImportRules.nameRecordIndex());
			String description = resultSetValueRetrieval.stringValue(m_synonymsImportRules.descriptionRecordIndex());
			String externalCatalogRef = resultSetValueRetrieval.stringValue(m_synonymsImportRules.refCatalogNameRecordIndex());
			String externalSchemaRef = resultSetValueRetrieval.stringValue(m_synonymsImportRules.refSchemaNameRecordIndex());
			String refSynonymTargetName = resultSetValueRetrieval.stringValue(7);
			
			final ExternalSchemaReferenceElem externalSchemaReference = new ExternalSchemaReferenceElem(externalHostRef, catalog, schema, externalCatalogRef, externalSchemaRef);
			SynonymInfo synonymInfo = new SynonymInfo(catalog, schema, description, synonymName, refSynonymTargetName, externalSchemaReference);
			
			synonymInfoList.add(synonymInfo);
		}
		
		// Verification of Resultset content matching with parent-child relationship.
		// i.e. Catalog Name or Schema Name are available in ResultList as other
		// object (eg. tables, storedProcedures etc)
		ArrayList<QualifierList.CatalogSchemaPath> qualifierList = getQualifierList();
		// With no qualifier list, the flag is cleared and every row is emitted by the loop below.
		if(null == qualifierList)
		{
			m_applyQualifierList = false;
		}
		
		// Example: rows ("DB1","SALES") and ("DB2","HR") with qualifiers [(null,"HR")] emit only
		// the HR synonym and count one row. If nothing matches, every row is emitted below; with
		// exactly one row, that row is emitted whatever the qualifiers.
		if(m_applyQualifierList)
		{
			SynonymInfo synonymInfo = findSynonymInfoWithQualifierList(synonymInfoList, qualifierList);
			if(null != synonymInfo)
			{
				if(resultSetSchemaLocator != null)
				{
					resultSetSchemaLocator.handleResultSetRecord(synonymInfo.getCatalog(), synonymInfo.getSchema());
				}
				m_importSummary.incrementRowCount();
				handleResultSetRecord(synonymInfo.getDescription(), synonymInfo.getSynonym(), synonymInfo.getRefSynonymTargetName(), synonymInfo.getExternalSchemaReference());
				// Returning here keeps the loop below from emitting the rows again.
				return;
			}
		}
		
		// handleResultSetRecord for all synonymInfo.
		for(SynonymInfo synonymInfo : synonymInfoList)
		{
			// As in run(Connection), the parent processor gets the catalog and schema before each
			// synonym is handled.
			if(resultSetSchemaLocator != null)
			{
				resultSetSchemaLocator.handleResultSetRecord(synonymInfo.getCatalog(), synonymInfo.getSchema());
			}
			
			m_importSummary.incrementRowCount();
			handleResultSetRecord(synonymInfo.getDescription(), synonymInfo.getSynonym(), synonymInfo.getRefSynonymTargetName(), synonymInfo.getExternalSchemaReference());
		}	
	}
	
	/**
	 * @return the qualifierList
	 */
	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList() {
		return m_qualifierList;
	}

	/**
	 * @param qualifierList the qualifierList to set
	 */
	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
		this.m_qualifierList = qualifierList;
	}
	/**
	 * @return the qualifiedCatalogSchema
	 */
	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema() {
		return m_qualifiedCatalogSchema;
	}

	/**
	 * @param qualifiedCatalogSchema the qualifiedCatalogSchema to set
	 */
	public void setQualifiedCatalogSchema(
			QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
		this.m_qualifiedCatalogSchema = qualifiedCatalogSchema;
	}
	
	/**
	 * Bundles one row's fields. The catalog and schema live in the CatalogSchemaPath superclass,
	 * so rows can be compared with qualifiers through getCatalog and getSchema.
	 */
	private class SynonymInfo extends QualifierList.CatalogSchemaPath
	{
		// only description, synonym name and target name are kept, as plain strings
		private String description  = null;
		private String synonym = null;
		private String refSynonymTargetName = null;
		private ExternalSchemaReferenceElem externalSchemaReference =  null;
		
		public SynonymInfo(String c, String sch, String desc, String syn, String targetName, ExternalSchemaReferenceElem esr)
		{
			super(c,sch);
			this.description = desc;
			this.synonym = syn;
			this.refSynonymTargetName = targetName;
			this.externalSchemaReference = esr;
		}
		public String getDescription()
		{
			return this.description;
		}
		public String getSynonym()
		{
			return this.synonym;
		}
		public String getRefSynonymTargetName()
		{
			return this.refSynonymTargetName;
		}
		public ExternalSchemaReferenceElem getExternalSchemaReference()
		{
			return this.externalSchemaReference;
		} 
	}

	/**
	 * Returns the only row when there is exactly one, without consulting qualifiers, and returns
	 * null for an empty list. Otherwise qualifiers are tried in list order, each against every
	 * row, so qualifier order wins. Example: qualifiers [("DB1",null),(null,"HR")] and rows
	 * [("DB2","HR"),("DB1","SALES")] return ("DB1","SALES"), even though the first row matches the
	 * second qualifier.
	 */
	private SynonymInfo findSynonymInfoWithQualifierList(ArrayList<SynonymInfo> synonymInfoList, ArrayList<QualifierList.CatalogSchemaPath> qualifierList)
	{
		if(1 == synonymInfoList.size())
		{
			SynonymInfo synonymInfo = synonymInfoList.get(0);
			QualifierList.CatalogSchemaPath cs = new QualifierList.CatalogSchemaPath(synonymInfo.getCatalog(), synonymInfo.getSchema());
			setQualifiedCatalogSchema(cs);
			return synonymInfo;
		}
		if(0 >= synonymInfoList.size())
		{
			// do nothing!
			return null;
		}
		
		// Else check for matching qualifier from QualifierList.
		
		boolean matching = false;
		for(QualifierList.CatalogSchemaPath qualifier : qualifierList)
		{
			String qualifierCatalogName = qualifier.getCatalog();
			String qualifierSchemaName = qualifier.getSchema();
			
			for(SynonymInfo synonymInfo : synonymInfoList)
			{
				String catalogValue  = synonymInfo.getCatalog();
				String schemaValue = synonymInfo.getSchema();
				// A qualifier with only a schema matches on schema, one with only a catalog
				// matches on catalog, one with neither never matches, and one with both needs both
				// to be equal. equals is called on the qualifier side, so a null row value simply
				// fails to match.
				if(((null == qualifierCatalogName) &&
					(null != qualifierSchemaName)))
				{
					matching = qualifierSchemaName.equals(schemaValue);
					
				}
				else if(((null != qualifierCatalogName) &&
						(null == qualifierSchemaName)))
				{
					matching =  qualifierCatalogName.equals(catalogValue);
				}
				else if(((null == qualifierCatalogName) &&
						 (null == qualifierSchemaName)))
				{
					matching = false;
				}
				else 
				{
					// both catalog and schema qualifiers are set
					matching = qualifierSchemaName.equals(schemaValue) && qualifierCatalogName.equals(catalogValue);
				}
				if(matching)
				{
					// Records the qualifier itself, not the row's catalog/schema pair as the
					// single-row case does.
					setQualifiedCatalogSchema(qualifier);
					return synonymInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Runs one lookup for the whole catalog when all schemas are selected. Otherwise, for each
	 * selected schema, it runs one lookup for all of that schema's synonyms or one lookup per
	 * selected synonym. Each result set goes through handleResultSet straight away. An
	 * SQLException silently ends the remaining lookups of this call.
	 */
	private void handleSchemaSelections(Statement statement, DatabaseMetaData md,
			ParentSchemaReferenceProcessor resultSetSchemaLocator,
			SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections,
			String catalogName)
	{
		boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);
		ResultSet rsSynonyms = null;

		try
		{
			TableTypeMapper tableTypeMapper = new TableTypeMapper(md);
			String synonym_tableTypes[] = tableTypeMapper.defaultSynonym_tableTypes;
			
			if(bAllSchemaSelected)
			{	
				if(md instanceof IAdaptorDBMetadata){
					// get table types information from JDBC driver
					synonym_tableTypes = tableTypeMapper.getListOfSynonym_TableTypes();
					rsSynonyms = ((IAdaptorDBMetadata)md).getSynonyms(catalogName, null, null, synonym_tableTypes);
				}
				else {
					rsSynonyms = md.getTables(catalogName, null, null, tableTypeMapper.defaultSynonym_tableTypes);
				}
				
				handleResultSet(statement, rsSynonyms, resultSetSchemaLocator);
			}
			else
			{
				ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections.selectedObjects();
				if(null != selectedSchemas)
				{
					EscapeObjectName escapeObject = new EscapeObjectName(md);
					Iterator<SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
					while(schemaCollectionIter.hasNext())
					{
						SchemaSelection selectedSchema = schemaCollectionIter.next();
						String schemaName  =  selectedSchema.objectName();
						// In JDBC an empty catalog or schema pattern matches only objects without
						// one, while null drops that filter. The empty name therefore widens the
						// lookup and turns on the qualifier list to narrow the rows afterwards.
						// catalogName is the parameter itself, so once nulled it stays null for
						// the later schemas in this loop.
						if(catalogName  != null && catalogName.isEmpty())
						{
							catalogName = null;
							m_applyQualifierList = true;
						}
						if((schemaName != null) && schemaName.isEmpty())
						{
							schemaName  = null;
							m_applyQualifierList = true;
						}
						
						String escapedSchemaName = escapeObject.escape(schemaName);
						SelectionChoice<SynonymSelection, AllSynonymsSelection> synonymSelections = selectedSchema.synonymSelections();
						boolean bAllSynonymSelected = m_objectSelectionsToolkit.allSelected(synonymSelections);
						if(bAllSynonymSelected)
						{
							
							// Uses the same adaptor-or-standard branching as runForGeneric, now
							// narrowed by the escaped schema name.
							if(md instanceof IAdaptorDBMetadata){
								// get table types information from JDBC driver
								synonym_tableTypes = tableTypeMapper.getListOfSynonym_TableTypes();
								rsSynonyms = ((IAdaptorDBMetadata)md).getSynonyms(catalogName, escapedSchemaName, null, synonym_tableTypes);
							}
							else {
								rsSynonyms = md.getTables(catalogName, escapedSchemaName, null, tableTypeMapper.defaultSynonym_tableTypes);
							}
							
							handleResultSet(statement, rsSynonyms, resultSetSchemaLocator);
						}
						else
						{
							ReferenceableSet<SynonymSelection> selectedSynonyms = synonymSelections.selectedObjects();
							if(null != selectedSynonyms)
							{
								Iterator<SynonymSelection>  synonymCollectionIter = selectedSynonyms.iterator();
								while(synonymCollectionIter.hasNext())
								{
									SynonymSelection selectedSynonym = synonymCollectionIter.next();
									String synonymName = selectedSynonym.objectName();
									// An empty synonym name becomes null, which matches every
									// synonym in the schema; unlike empty catalog or schema names,
									// this does not turn on the qualifier list.
									if(synonymName  != null && synonymName.isEmpty())
									{
										synonymName = null;
									}
									String escapedsynonymName = escapeObject.escape(synonymName);
									if(md instanceof IAdaptorDBMetadata){
										// get table types information from JDBC driver
										// Informix workaround: a synonym name with special characters
										// must not be passed as a quoted name pattern, so the
										// unquoted names are looked up first.
										String catalogNamePattern = catalogName;
										String schemaNamePattern = escapedSchemaName;
										String synonymNamePattern = escapedsynonymName;
										String jdbcURL = null;
										final String JDBC_URL_PREFIX_INFORMIX = "jdbc:informix";
										// If the URL cannot be read it stays null, which skips the
										// special lookup below.
										try {
											jdbcURL = md.getURL();
										}catch(SQLException e){
											// do nothing.
										}
										
										// The special lookup runs only when the escaped synonym
										// name is non-empty and the URL contains the prefix.
										if((escapedsynonymName != null && !escapedsynonymName.isEmpty()) 
												&& (jdbcURL != null && jdbcURL.indexOf(JDBC_URL_PREFIX_INFORMIX)!=-1)){
											synonym_tableTypes = tableTypeMapper.getListOfSynonym_TableTypes();
											String getIdentifierQuoteString = md.getIdentifierQuoteString();
											// JDBC returns a space from getIdentifierQuoteString
											// when quoting is not supported, and trim().isEmpty()
											// catches that. Only the first getTables row is used;
											// with no row, the escaped names stay as the patterns.
											if(getIdentifierQuoteString != null && getIdentifierQuoteString.trim().isEmpty()){
												// Empty identifier quotes: take the catalog, schema and
												// synonym names as reported by getTables instead
												String[] tableTypes = {"SYNONYM"};
												ResultSet rs = md.getTables(catalogName, escapedSchemaName, escapedsynonymName, tableTypes);
												if(rs != null && rs.next()){
													catalogNamePattern = rs.getString("TABLE_CAT");
													schemaNamePattern = rs.getString("TABLE_SCHEM");
													synonymNamePattern = rs.getString("TABLE_NAME");
												}
												// Closes only this probe result set; the statement
												// argument is null.
												close(rs, null);
											}  
										} 
										rsSynonyms = ((IAdaptorDBMetadata)md).getSynonyms(catalogNamePattern, schemaNamePattern, synonymNamePattern, synonym_tableTypes);
									}
									else {
										rsSynonyms = md.getTables(catalogName, escapedSchemaName, escapedsynonymName, tableTypeMapper.defaultSynonym_tableTypes);
									}	
									handleResultSet(statement, rsSynonyms, resultSetSchemaLocator);
								} 
							} 
						} 
					}
				}
			}
		}
		catch (SQLException e)
		{
			// ignore if adapter throws exception
		}
		finally
		{
			close(rsSynonyms, null);
		}
	}

	/**
	 * Closes the result set before the statement, ignoring each close failure so the second close
	 * still runs; null arguments are skipped.
	 */
	private void close(ResultSet rs, Statement stmt){
		if(rs != null){
			try{
				rs.close();  
			}catch(SQLException e){  
				// do nothing
			}
		}
		if(stmt != null){
			try{
				stmt.close();
			}catch(SQLException e){  
				// do nothing
			}
		}
	}
}
