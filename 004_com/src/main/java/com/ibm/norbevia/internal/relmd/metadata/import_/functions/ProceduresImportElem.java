package com.ibm.norbevia.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionElement;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionSummary;

import com.ibm.cognos.internal.relmd.metadata._schema.ProcedureElem;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions.ParentSchemaReferenceProcessor;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.I_ChildElementHandler;
import com.ibm.cognos.internal.relmd.utilities.EscapeObjectName;
import com.ibm.cognos.internal.relmd.utilities.QualifierList;
import com.ibm.cognos.internal.relmd.vendor.access.resultset.RelmdResultSet;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.ProcedureHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.functions.ProceduresImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProceduresImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ProcedureSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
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

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * An object of this class is constructed to drive the activities of importing
 * procedure metadata using a procedure SQL Query from the applicable
 * vendor-specific SQL library, or the JDBC database metadata for generic
 * vendors.
 * 
 */
public class ProceduresImportElem 
extends ExtractionElement 
implements VendorAccessResultSetHandler, I_ChildElementHandler,
ProceduresImport {
	private ProceduresImportRules m_proceduresImportRules;

	private ProcedureHandler m_procedureHandler;

	private ProcedureElem m_procedure = null;

	private VendorAccessResultSet m_resultSet;
	
	private SessionAccess m_sessionAccess; 
	private SessionAccessToolkit m_sessionAccessToolkit; 
	private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;
	private MetadataImportSelectionsChoice
		m_objectSelectionsChoice; 
	private ExtractionSummary m_importSummary;
	private Database.EVendorType m_vendorType;
	private Database.EVendorType m_rawVendorType;
	private boolean m_applyQualifierList;
	ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList;
	QualifierList.CatalogSchemaPath   m_qualifiedCatalogSchema;
	/**
	 * ProcedureImportElem constructor
	 * 
	 * @param sessionAccess 
	 * 	the initial {@link SessionAccess}; it is replaced by the one for the
	 * 	connection supplied to the run method
	 * 
	 */
	public ProceduresImportElem(SessionAccess sessionAccess) {
		// The qualifier state starts empty. Qualified matching stays off until
		// m_applyQualifierList is set, and in the shown code nothing sets it to true.
		super(ImportMetadataFunction.EImportFunctionType.importProcedures);
		m_applyQualifierList = false;
		m_qualifierList = null;
		m_qualifiedCatalogSchema = null;
		m_proceduresImportRules = null;
		m_procedureHandler = null;
		m_procedure = null;
		m_resultSet = null;
		Relmd relmd = RelmdGateway.relmd();
		SessionToolkit sessionToolkit = relmd.sessionToolkit();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		m_sessionAccessToolkit = sessionToolkit.sessionAccessToolkit(); 
		m_sessionAccess = sessionAccess;
		m_objectSelectionsChoice = null; 
		m_importSummary = null; 				
	}

	/**
	 * ProcedureImportElem constructor with no arguments
	 */
	public ProceduresImportElem() {
		this(null);
	}

	/**
	 * Executes the contained ProceduresImportRules SQL query instance object
	 * (or the JDBC metadata lookup for generic vendors) and calls the
	 * ProcedureHandler and, if given, the ParentCatalogSchemaHandler to
	 * construct a representation of an object of class ProcedureElem for each
	 * record retrieved from the result set of the query, except as may have
	 * been filtered out by application of
	 * {@link ObjectSelectionsInclusionCollection} that may have been
	 * included in the ProceduresImportRules instance object.
	 * 
	 * @param vendorAccessConnection
	 *            the vendor-specific connection object to be made available
	 *            for additional queries
	 * @param proceduresImportRule
	 *            the ProceduresImportRules instance object to be applied to 
	 *            the query
	 * @param objectSelections
	 *            the selections of metadata objects to import
	 * @param procedureHandler
	 *            the ProcedureHandler callback to receive the stream of 
	 *            ProcedureElem objects
	 * @param parentCatalogSchemaHandler
	 *            the ParentsCatalogSchemaHandler callback object to receive the
	 *            parent catalogs and schemas to be referenced by the
	 *            procedures; may be null
	 * @return the ImportSummary generated during the import of object
	 *         metadata
	 *            
	 */
	public ImportSummary run(VendorAccessConnection vendorAccessConnection,
			ProceduresImportRules proceduresImportRule,
			MetadataObjectSelections objectSelections,
			ProcedureHandler procedureHandler,
			ParentCatalogSchemaHandler parentCatalogSchemaHandler) {
		// The state from any earlier run is reset or replaced, so one instance can be run again.
		// The handler, rules and session are bound to this call.
		m_resultSet = null;
		m_procedure = null;
		m_procedureHandler = procedureHandler;
		m_proceduresImportRules = proceduresImportRule;
		m_sessionAccess = m_sessionAccessToolkit.sessionAccess(vendorAccessConnection); 
		m_objectSelectionsChoice = m_objectSelectionsToolkit.
			metadataImportSelectionsChoice(objectSelections); 
		VendorAccess m_extractionQuery = m_proceduresImportRules
				.extractionQuery();

		ParentSchemaReferenceProcessor resultSetSchemaLocator = null;
		if (parentCatalogSchemaHandler != null) {
			resultSetSchemaLocator = new ParentSchemaReferenceProcessor(
					m_proceduresImportRules, parentCatalogSchemaHandler, this);
		}		
		m_importSummary = new ExtractionSummary(this.getClass().getName()); 
		m_importSummary.start(); 
		// Vendor types whose name contains "generic" read procedures through JDBC DatabaseMetaData
		// rather than the rules' extraction query. The vendor type must be set before run, or the
		// query path is always taken.
		if(null != m_vendorType && m_vendorType.toString().indexOf("generic") != -1){
			Connection jdbcConnection = vendorAccessConnection.jdbcConnection(); 
			runProceduresImportGeneric(jdbcConnection, resultSetSchemaLocator); 
		}else{
			m_resultSet = m_extractionQuery.run(vendorAccessConnection,
				objectSelections, m_proceduresImportRules
						.objectSelectionsInclusionCollection());
			VendorAccessResultSetIterator resultSetIterator = m_resultSet.iterator();
			// The schema locator is given each record before the procedure handler, so the parent
			// catalog and schema are reported ahead of the procedure that references them.
			while (resultSetIterator.next()) { 
				VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
				m_importSummary.incrementRowCount(); 
				if (resultSetSchemaLocator != null) {
					resultSetSchemaLocator
						.handleResultSetRecord(resultSetValueRetrieval);
				}
				handleResultSetRecord(resultSetValueRetrieval);
			}
		}
		done();
		// The procedure count is taken from the rows processed, so duplicate consecutive names
		// still count once per row.
		m_importSummary.proceduresCount(m_importSummary.rowsProcessed());
		m_importSummary.stop(); 		
		return m_importSummary;
	}

	/**
	 * Runs the import with one MetadataElementHandler serving as both the procedure handler and
	 * the parent catalog and schema handler.
	 */
	public ImportSummary  run(VendorAccessConnection vendorAccessConnection,
		MetadataImportRules metadataImportRules,
		MetadataObjectSelections objectSelections,
		MetadataElementHandler modelElementHandler) {
		ImportSummary summary = run(vendorAccessConnection,
			metadataImportRules.proceduresImportRules(), objectSelections,
			modelElementHandler, modelElementHandler);
		return summary; 
	}
	
	/**
	 * Handles the result set record based upon the record indexes specified for
	 * the result set included in the instance object of class
	 * ProceduresImportRules held by the class instance object and calls the
	 * handleStoredProcedure method of the ProcedureHandler object with a new
	 * ProcedureElem whenever the procedure name differs from the previous
	 * record
	 * 
	 * @param resultSetValueRetrieval
	 *            the VendorAccessResultSetValues object providing access to
	 *            the values of the current record
	 */

	public void handleResultSetRecord(
			VendorAccessResultSetValues resultSetValueRetrieval) {
		int nameRecordIndex = m_proceduresImportRules.nameRecordIndex();
		int descriptionRecordIndex = m_proceduresImportRules
				.descriptionRecordIndex();
		String description = resultSetValueRetrieval
				.stringValue(descriptionRecordIndex);
		String procedureName = resultSetValueRetrieval
				.stringValue(nameRecordIndex);
		// A new ProcedureElem is emitted only when the name differs from the previous record.
		// Consecutive rows with the same name, such as one row per parameter, produce one element.
		// The same name appearing again later, after a different name, is emitted again.
		if ((m_procedure == null)
				|| !m_procedure.objectName().equals(procedureName)) {
			m_procedure = new ProcedureElem("storedProcedure", description,
					procedureName);
			m_procedureHandler.handleStoredProcedure(m_procedure);
		}

	}

	/**
	 * The same rule as the record-based overload, for values already read from a JDBC result set.
	 * The previous procedure is kept across lookups, so a name that ends one lookup and starts the
	 * next is emitted only once.
	 */
	public void handleResultSetRecord(String description, String procedureName) {
	
		if ((m_procedure == null)
				|| !m_procedure.objectName().equals(procedureName)) {
			m_procedure = new ProcedureElem("storedProcedure", description,
					procedureName);
			m_procedureHandler.handleStoredProcedure(m_procedure);
		}

	}

	/**
	 * Notifies the {@link ProceduresImportElem} that the containing element
	 * has changed.
	 */

	public void handleParentObjectChanged() {

		// noop
	}

	/**
	 * Gets the {@link ProceduresImportRules} being used for the import
	 * 
	 * @return the ProceduresImportRules object settings
	 */

	public ProceduresImportRules proceduresImportRule() {
		return m_proceduresImportRules;
	}

	/**
	 * Gets the instance object of class {@link SessionAccess} used while
	 * import processing is executing.
	 * 
	 * @return the instance object of class {@link SessionAccess}
	 */

	public SessionAccess sessionAccess() {
		return m_sessionAccess;
	}

	/**
	 * Called after a result set of procedures has been processed
	 */
	public void done() {

		// noop
	}

	// Closes the active result set to stop the procedure import

	public void cancel() {

		// The query path and each JDBC lookup set m_resultSet. Before any of them has run, cancel
		// does nothing.
		if (null != m_resultSet) {
			m_resultSet.close();
		} 
	}
	
	/**
	 * Set vendorType
	 */
	public void setVendorType(Database.EVendorType vendorType){
		this.m_vendorType = vendorType; 
	}

	/**
	 * Set raw vendorType
	 */
	public void setRawVendorType(Database.EVendorType rawVendorType){
		this.m_rawVendorType = rawVendorType; 
	}

	/**
	 * Generic JDBC path. It narrows the getProcedures calls by the selected catalogs, then
	 * schemas, then procedures. An SQLException ends the walk quietly, and the procedures handled
	 * before it remain reported.
	 */
	private void runProceduresImportGeneric(Connection con,
					ParentSchemaReferenceProcessor resultSetSchemaLocator){

		Statement stmt = null; 
		ResultSet rsProcedures = null; 		
		try {
			stmt = con.createStatement();
			DatabaseMetaData md = con.getMetaData();

			MetadataObjectSelections metadataObjectSelections = m_objectSelectionsChoice.
				metadataObjectSelections(); 
			SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = 
				metadataObjectSelections.catalogSelections();

			boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections);
			if(bAllCatalogsSelected){
				// Null catalog, schema and pattern arguments ask JDBC not to filter, so every
				// visible procedure is returned.
				rsProcedures = md.getProcedures(null, null, null);
				handleResultSet(stmt, rsProcedures, resultSetSchemaLocator);
			}else{
				ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();
				// When no catalog is named, the schema selections at the top level are used with a
				// null catalog.
				if(selectedCatalogs.isEmpty() ){
					SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = metadataObjectSelections.schemaSelections(); 
					handleSchemaSelections(stmt, md, resultSetSchemaLocator, schemaSelections, null); 
				}else{
					// Iterate through the selected catalogs...
					Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
					while(catalogCollectionIter.hasNext()){
						// Get next catalog selection
						CatalogSelection selectedCatalog = catalogCollectionIter.next(); 
						String catalogName = selectedCatalog.objectName();
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = selectedCatalog.schemaSelections();
						handleSchemaSelections(stmt, md, resultSetSchemaLocator, schemaSelections, catalogName);
					}
				}
			}
		} catch (SQLException se) {
		} finally {
			    // Only the statement is effectively closed here. rsProcedures stays null in this
			    // method, because the result sets are closed by handleSchemaSelections or remain
			    // referenced through m_resultSet.
			    close(rsProcedures, stmt);
		}
	}
	
	/**
	 * Wraps a JDBC procedures result set so it can be read through the record indexes of the
	 * import rules. Each procedures lookup in the generic path calls this once, so the row count
	 * adds up across lookups.
	 */
	private void handleResultSet(Statement stmt, ResultSet rsProcedures, ParentSchemaReferenceProcessor resultSetSchemaLocator){

		VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults(); 
		VendorAccessHandler vendorAccessHandler = vendorAccessResults.vendorAccessHandler(); 
		RelmdResultSet relmdResultSet = new RelmdResultSet(stmt, rsProcedures, vendorAccessHandler); 
		// Set the resultset as the reference	
		m_resultSet = relmdResultSet; 
		// Collect the procedures of the result set before qualification
		ProcedureInfo procedureInfo = null; 
		// The rows are buffered first because choosing a qualified match needs all the candidates
		// of this result set before any of them is reported.
		ArrayList<ProcedureInfo> procedureInfoList = new ArrayList<ProcedureInfo>(); 
		VendorAccessResultSetIterator resultSetIterator = m_resultSet.iterator();
		while (resultSetIterator.next()) { 
			VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
			String catalogName = resultSetValueRetrieval.stringValue(m_proceduresImportRules.parentCatalogNameRecordIndex());					
			String schemaName = resultSetValueRetrieval.stringValue(m_proceduresImportRules.parentSchemaNameRecordIndex());	
			int descriptionRecordIndex = m_proceduresImportRules
					.descriptionRecordIndex();
			String description = resultSetValueRetrieval.stringValue(descriptionRecordIndex);
			int nameRecordIndex = m_proceduresImportRules.nameRecordIndex();
			String procedureName = resultSetValueRetrieval.stringValue(nameRecordIndex);			
			procedureInfo = new 
			ProcedureInfo(catalogName, schemaName, description, procedureName); 
			procedureInfoList.add(procedureInfo); 
		}
		// Process the qualifierList...
		ArrayList<QualifierList.CatalogSchemaPath> qualifierList = getQualifierList();
		// With no qualifier list, the apply flag is forced off, so the flag alone cannot trigger
		// the qualified path.
		if(null == qualifierList){m_applyQualifierList = false; }
		// In qualified mode only the single first-hit procedure is reported, and the row count
		// grows by one instead of by the number of rows read.
		if(m_applyQualifierList){
			// Find the 'first hit', based upon our ordering 
			// in m_qualifierList
			 procedureInfo = 
			 findProcedureInfoWithQualifierList(procedureInfoList, qualifierList); 
			if(null != procedureInfo){
				if(resultSetSchemaLocator != null) {
					resultSetSchemaLocator
						.handleResultSetRecord(procedureInfo.getCatalog(), procedureInfo.getSchema());
				}
				m_importSummary.incrementRowCount(); 
				handleResultSetRecord(procedureInfo.getDescription(), 
					  procedureInfo.getProcedure()); 
				return; 
			}
		}
		// No qualified match, so process every procedure of the result set
		for(ProcedureInfo procedureInfo1:procedureInfoList){
			if(resultSetSchemaLocator != null) {
				resultSetSchemaLocator
					.handleResultSetRecord(procedureInfo1.getCatalog(), procedureInfo1.getSchema());
			}
			m_importSummary.incrementRowCount();
			handleResultSetRecord(procedureInfo1.getDescription(), 
					procedureInfo1.getProcedure()); 
		}		
	}
 
	/**
	 * Get the list of object qualifiers to associate procedures 
	 * with catalogs and schemas
	 * 
	 * @return the qualifier list
	 */
	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList(){
		return this.m_qualifierList; 
	}

	/**
	 * Set the list of object qualifiers to associate tables and procedures 
	 * with catalogs and schemas
	 * 
	 * @param qualifierList the qualifier list
	 */
	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList){
		this.m_qualifierList = qualifierList;  
	}

	/**
	 * Get the qualified catalog and schema for a processed procedure
	 * 
	 * @return the qualified catalog and schema for a procedure
	 */
	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema(){
		return this.m_qualifiedCatalogSchema; 
	}

	/**
	 * Set the qualified catalog and schema for a procedure
	 */
	public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema){
		this.m_qualifiedCatalogSchema = qualifiedCatalogSchema; 
	}

	private class ProcedureInfo extends QualifierList.CatalogSchemaPath{
				
		private String description = null; 
		private String procedure = null; 

		public ProcedureInfo(String catalog, String schema, String desc, String procedure){
			super(catalog, schema);
			this.description = desc; 
			this.procedure = procedure; 
		}
		
		public String getDescription(){ return description;} 
		public String getProcedure(){ return procedure;} 
	}

	/**
	 * Picks one procedure from a JDBC result set using the qualifier list as a search path.
	 * Qualifiers are tried in list order, and each qualifier is tested against every procedure
	 * before the next one is tried. The first match wins and is stored as the qualified catalog
	 * and schema. Returns null when nothing matches, which makes the caller import every row.
	 */
	private ProcedureInfo findProcedureInfoWithQualifierList(ArrayList<ProcedureInfo> 
				procedureInfoList, ArrayList<QualifierList.CatalogSchemaPath> qualifierList){

		// A single row is returned without any qualifier test. Its own catalog and schema are
		// recorded, even if no qualifier would have matched them.
		if(1 == procedureInfoList.size() ){
			// A single procedure is taken as is; its own catalog and schema
			// become the qualified catalog and schema
			ProcedureInfo procedureInfo = procedureInfoList.get(0);
			QualifierList.CatalogSchemaPath cs = new QualifierList.CatalogSchemaPath(procedureInfo.getCatalog(), 
				procedureInfo.getSchema()); 
			setQualifiedCatalogSchema(cs);
			return procedureInfo;
		}
		// An empty list has no candidate. This check cannot come before the size-one case, because
		// that case must not fall through to the loop.
		if(0 >= procedureInfoList.size() ) { return null;}
		boolean matching = false; 
		ProcedureInfo procedureInfo = null; 
		for(QualifierList.CatalogSchemaPath qualifier: qualifierList){
			String qualifierCatalogName = qualifier.getCatalog(); 
			String qualifierSchemaName = qualifier.getSchema(); 
			Iterator<ProcedureInfo> iter = procedureInfoList.iterator(); 
			while(iter.hasNext()){
				procedureInfo = iter.next();
				String catalogValue = procedureInfo.getCatalog(); 
				String schemaValue = procedureInfo.getSchema(); 
				// A qualifier with only a schema matches on schema alone, and one with only a
				// catalog matches on catalog alone. A qualifier with neither never matches. If
				// both are set, both must be equal. A null catalog or schema on the procedure row
				// never equals a non-null qualifier value.
				if((null == qualifierCatalogName) && 
						(null != qualifierSchemaName)){
					matching = qualifierSchemaName.equals(schemaValue) ;
				}else if((null != qualifierCatalogName) && 
						(null == qualifierSchemaName)){
						matching = qualifierCatalogName.equals(catalogValue); 
				}else if((null == qualifierCatalogName) && 
						(null == qualifierSchemaName)){
					matching = false; 
				}else{
					matching = qualifierSchemaName.
						equals(schemaValue) && 
						qualifierCatalogName.equals(catalogValue); 
				}		
				if(matching){
					setQualifiedCatalogSchema(qualifier);
					return procedureInfo;
				}
			}
		}
		return null;
	}

	/**
	 * Runs getProcedures for one catalog, either for all of its schemas or for each selected
	 * schema and procedure. A null catalog name leaves the catalog unfiltered.
	 */
	private void handleSchemaSelections(Statement stmt, DatabaseMetaData md, 
		ParentSchemaReferenceProcessor resultSetSchemaLocator,
		SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections, 
		String catalogName){
			
			boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);

			ResultSet rsProcedures = null;
			try{			
				if(bAllSchemaSelected){
					rsProcedures = md.getProcedures(catalogName, null, null);	
					handleResultSet(stmt, rsProcedures, resultSetSchemaLocator);
				}else{
					ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections.selectedObjects();
					if(null != selectedSchemas){	
						EscapeObjectName escapeObject = new EscapeObjectName(md);
						// Iterate through the selected schemas...
						Iterator<SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
						while(schemaCollectionIter.hasNext()){
							// Get next meta object selection
							SchemaSelection selectedSchema = schemaCollectionIter.next(); 
							String schemaName = selectedSchema.objectName();
							// Empty names become null, so JDBC treats them as "do not filter"
							// instead of matching an empty name.
							if (catalogName != null && catalogName.isEmpty()) {
								catalogName = null; 
							}
							if(schemaName != null && schemaName.isEmpty()){
								schemaName = null; 
								}
							// The schema and procedure names are passed to JDBC as patterns. They
							// are escaped through EscapeObjectName so that pattern characters
							// inside a real name do not widen the match.
							schemaName = escapeObject.escape(schemaName);
							SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections = selectedSchema.procedureSelections();
							boolean bAllProcedureSelected = m_objectSelectionsToolkit.allSelected(procedureSelections);
							if(bAllProcedureSelected){
								rsProcedures = md.getProcedures(catalogName, schemaName, null);	
								handleResultSet(stmt, rsProcedures, resultSetSchemaLocator);
							}else{
								ReferenceableSet<ProcedureSelection> selectedProcedures = procedureSelections.selectedObjects();
								if(null != selectedProcedures){
									// Iterate through the selected procedures...
									Iterator<ProcedureSelection> procedureCollectionIter = selectedProcedures.iterator();
									while(procedureCollectionIter.hasNext()){
										// Get next meta object selection
										ProcedureSelection selectedProcedure = procedureCollectionIter.next(); 	
										String procedureName = selectedProcedure.objectName();	
										procedureName = escapeObject.escape(procedureName);
										String resolvedCatalogName = catalogName;
										// For Oracle a "package.procedure" name is split into
										// the package, passed as catalog, and the procedure
										if(m_rawVendorType.equals(Database.EVendorType.oracle)){
											if(procedureName.contains(".") == false) {
												if (catalogName == null) {
													resolvedCatalogName = ""; 
												}
											}else {
												resolvedCatalogName = procedureName.substring(0, 
													procedureName.indexOf(".") );
												procedureName = procedureName.substring(procedureName.indexOf(".") + 1, 
													procedureName.length()); 
											}
										}
										// Each lookup replaces rsProcedures without closing the
										// earlier one. Only the last one is closed in the finally
										// block.
										rsProcedures = md.getProcedures(resolvedCatalogName, schemaName, procedureName);	
										handleResultSet(stmt, rsProcedures, resultSetSchemaLocator);
									}
								}
							}
						
						}
					}
				}
			} catch (SQLException se) {
			} finally {
					    // The statement is passed as null because the caller owns it and closes it
					    // after all the lookups.
					    close(rsProcedures, null);
			}
	}

	/**
	 * Closes the result set first and then the statement. Either may be null, and close failures
	 * are ignored so cleanup always finishes.
	 */
	private void close(ResultSet rs, Statement stmt) {

		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException se2) {
			} // nothing we can do
		}
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException se2) {
			} // nothing we can do
		}
	}
}
