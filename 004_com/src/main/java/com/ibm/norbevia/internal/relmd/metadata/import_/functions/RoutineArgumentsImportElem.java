/*
 * Imports the arguments of database functions and procedures, grouping them into signatures and
 * handing both to a routine argument handler. The run methods choose a path from the vendor type
 * set beforehand. For generic vendors, the code walks the catalog, schema, function and procedure
 * selections and runs one JDBC DatabaseMetaData.getProcedureColumns query per scope. For other
 * vendors, the whole job goes to a SchemaChildLevelExtraction. Both paths pass this object as the
 * result set handler, and handleResultSetRecord turns each row into a RoutineArgumentElem,
 * starting a new RoutineSignatureElem whenever the row's signature index changes.
 * handleParentObjectChanged resets that index between parents, and the catalog and schema name
 * fields carry the current scope from the selection walk into each query.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionElement;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionSummary;

import com.ibm.cognos.internal.relmd.metadata._schema.RoutineArgumentElem;
import com.ibm.cognos.internal.relmd.metadata._schema.RoutineSignatureElem;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions.SchemaChildLevelExtraction;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.I_ChildElementHandler;
import com.ibm.cognos.internal.relmd.utilities.EscapeObjectName;
import com.ibm.cognos.internal.relmd.utilities.QualifierList;
import com.ibm.cognos.internal.relmd.vendor.access.resultset.RelmdResultSet;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentRoutineHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.RoutineArgumentHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.RoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.RoutineArgumentsImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllProceduresSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.FunctionSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.ProcedureSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.SchemaSelection;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.norbevia.relmd.vendor.VendorAccessConnection;
import com.ibm.norbevia.relmd.vendor.access.VendorAccess;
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
 * Imports routine arguments and signatures
 */
public class RoutineArgumentsImportElem extends ExtractionElement implements ImportMetadataFunction, VendorAccessResultSetHandler, I_ChildElementHandler, RoutineArgumentsImport {
	
	/**
	 * Marker value meaning no current signature index
	 */
	private static final int DEFAULT_SIGNATURE_INDEX = -99999;

	/**
	 * Track the current signature index
	 */
	private int m_signatureIndex = DEFAULT_SIGNATURE_INDEX;
	
	/**
	 * Metadata extraction elements handler
	 */
	private RoutineArgumentHandler m_routineArgumentHandler = null;

	/**
	 * Metadata routine arguments import rules
	 */
	private RoutineArgumentsImportRules m_routineArgumentsImportRules = null;

	/**
	 * Schema child level extraction element 
	 */
	private SchemaChildLevelExtraction m_schemaChildLevelExtraction = null;
	
	/* Database vendor type */
	private Database.EVendorType	m_vendorType;

	/* Raw database vendor type */
	private Database.EVendorType m_rawVendorType;

	/**
	 * Current catalog and schema scope for getRoutineArgumentsGeneric, which reads these fields
	 * instead of taking them as parameters, so the selection walk must set them before each call;
	 * a null catalog is passed to JDBC as is and does not narrow the search.
	 */
	private String m_catalogName = null;
	private String m_schemaName = null;
	
	/**
	 * MetadataObjectSelections toolkit object
	 */
	private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;

	/**
	 * SchemaPath handler
	 */
	private Handler<SchemaPath> m_schemaPathHandler;
	
	/**
	 * A handle to the SessionAccess object
	 */
	private SessionAccess m_sessionAccess;	
	
	/**
	 * A handle to the VendorAccessHandler object
	 */
	private VendorAccessHandler m_vendorAccessHandler = null;
	
	/**
	 * Column name of the procedure type in the procedures result set
	 */
	final String PROCEDURE_TYPE = "PROCEDURE_TYPE";

	/**
	 * Column name of the procedure name in the procedures result set
	 */
	final String PROCEDURE_NAME = "PROCEDURE_NAME";
	
	
	/**
	 * Creates a RoutineArgumentsImportElem
	 */
	public RoutineArgumentsImportElem() {
		// Tags this element as the importRoutineArguments function for the ExtractionElement base.
		super ( ImportMetadataFunction.EImportFunctionType. importRoutineArguments);
		m_routineArgumentsImportRules = null;
		m_routineArgumentHandler= null;
		m_schemaChildLevelExtraction = null;
	}
	
	/**
	 * Chooses the path from m_vendorType, so setVendorType must have been called first for the
	 * generic path to be taken; with no vendor type set, the schema-child-level path runs. The
	 * rules, handler, extraction, toolkit and session fields bound here are read later by the
	 * callbacks and the generic helpers, so each run rebinds them.
	 */
	@Override
	public ImportSummary run ( VendorAccessConnection relmdConnection
		                     , RoutineArgumentsImportRules routineArgumentsImportRules
		                     , MetadataObjectSelections objectSelections
		                     , RoutineArgumentHandler routineArgumentHandler
		                     , ParentRoutineHandler parentRoutineHandler
		                     , ParentCatalogSchemaHandler parentCatalogSchemaHandler
		                     ) {
		
		ImportSummary summary = null;
		m_schemaChildLevelExtraction = null;
		
		m_routineArgumentsImportRules = routineArgumentsImportRules;
		m_routineArgumentHandler = routineArgumentHandler;
		
		// A fresh extraction each run; cancel forwards to it, and the generic path also borrows it
		// to process and close each JDBC result set.
		m_schemaChildLevelExtraction = new SchemaChildLevelExtraction ( parentRoutineHandler );
		
		// Only the non-generic branch uses this query; the generic path builds its own result sets
		// from DatabaseMetaData.
		VendorAccess extractionQuery = m_routineArgumentsImportRules.extractionQuery ();
		
		Relmd relmd = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		
		SessionToolkit sessionToolkit = relmd.sessionToolkit();
		SessionAccessToolkit sessionAccessToolkit = sessionToolkit.sessionAccessToolkit();
		m_sessionAccess = sessionAccessToolkit.sessionAccess( relmdConnection );
		
		Connection jdbcConnection = relmdConnection.jdbcConnection();
		// The test is a substring match on the vendor type's string form, so any type whose text
		// contains "generic" takes this path; the same test decides how argument modes are decoded
		// in handleResultSetRecord.
		if (m_vendorType != null && m_vendorType.toString().indexOf("generic") != -1) {
			
			VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
			VendorAccessResultSetHandler resultSetHandler = this;
			// Kept in a field because getRoutineArgumentsGeneric wraps every metadata result set
			// with this handler.
			m_vendorAccessHandler = vendorAccessResults.vendorAccessHandler();
		    // The context handler turns the catalog/schema parent handler into a Handler of
		    // SchemaPath, the type the generic helpers pass on to handleResultSet.
		    summary = runRoutineArgumentsImportGeneric( jdbcConnection
				            				   , objectSelections  
				            				   , metadataToolkit.contextHandler(parentCatalogSchemaHandler)  
				                               , m_routineArgumentsImportRules
				                               , resultSetHandler);
		
		}

		else
		{
		// This object is passed twice: once as the child element handler, whose
		// handleParentObjectChanged resets signature tracking, and once as the record handler that
		// receives each row.
		summary = m_schemaChildLevelExtraction.run ( relmdConnection.jdbcConnection ()
				  , m_routineArgumentsImportRules
			      , extractionQuery
			      , relmdConnection
			      , objectSelections 
			      , m_routineArgumentsImportRules.objectSelectionsInclusionCollection ()
			      , this
                  , parentCatalogSchemaHandler
                  , this // VendorAccessResultSetHandler
                  , m_vendorType
		);
		}
		return summary;
	}
	
	/**
	 * Convenience overload: the same element handler is passed as the argument, routine-parent and
	 * catalog/schema-parent handler, so MetadataElementHandler is a subtype of all three handler
	 * types, and the routine rules are taken from the general import rules.
	 */
	@Override
	public ImportSummary run( VendorAccessConnection relmdConnection
				            , MetadataImportRules metadataImportRules
				            , MetadataObjectSelections objectSelections
				            , MetadataElementHandler modelElementHandler
				            ) {
		return this.run ( relmdConnection
				        , metadataImportRules.routineArgumentsImportRules ()
				        , objectSelections
				        , modelElementHandler
				        , modelElementHandler
				        , modelElementHandler
				        );
	}
	
	/**
	 * Called once per result row, in row order. Rows of one signature must arrive together,
	 * because the index is compared only with the previous row's: rows indexed 1, 1, 2, 1 give
	 * three signatures, not two, and each argument reaches the handler after the signature it
	 * follows.
	 */
	@Override
	public void handleResultSetRecord ( VendorAccessResultSetValues resultSetValueRetrieval ) {

		// Get the routine signature 'identifier' from the resultSetValueRetrieval instance
		// and compare it with the last 'identifier' seen and handle the signature if needed.
		int signatureIndex = m_routineArgumentsImportRules.signatureIndex ();
		// The index is a column position taken from the rules, so the signature number is read
		// from whichever column the rules name.
		int signatureIdx = resultSetValueRetrieval.intValue ( signatureIndex );
		
		//
		// If we do not have a current signature index or the signature seen is
		// different from our current signature then create a new signature and 
		// handle it.
		//
		if ( m_signatureIndex == DEFAULT_SIGNATURE_INDEX || m_signatureIndex != signatureIdx ) {

			// The signature is created empty; nothing from the row goes into it, and for the
			// handler it only marks where a new group of arguments starts.
			RoutineSignatureElem routineSignature = new RoutineSignatureElem ();
			
			// Signature has been changed so the signature handler is invoked
			m_routineArgumentHandler.handleRoutineSignature ( routineSignature );

			// Remember the index of the newly handled signature
			m_signatureIndex = signatureIdx;
		}
		
		//
		//  Get the argument mode (IN, INOUT, OUT, or RET) from the resultSetValueRetrieval 
		//  instance. Generic vendors report it as a numeric code that is mapped here.
		//
		int mode = m_routineArgumentsImportRules.mode ();
		// For generic vendors this column holds numeric text that is decoded below; for other
		// vendors the string is used as the mode as it stands.
		String modeValue = resultSetValueRetrieval.stringValue ( mode );			

		// Example: a row whose mode text is "5" becomes "out", one with "4" becomes "ret", and any
		// other code, such as "0", becomes the placeholder.
		if (null != m_vendorType && m_vendorType.toString().indexOf("generic") != -1) {

			if (modeValue.equals("1")) {
				modeValue = "in";
			}
			else if (modeValue.equals("2")) {
				modeValue = "inout";
			}
			else if (modeValue.equals("3") || modeValue.equals("5")) {
				modeValue = "out";
			}
			else if (modeValue.equals("4"))  {
				modeValue = "ret";
			}
			else {
				modeValue = "emptyArgumentListPlacholder";
			}
		}
		
		// A placeholder row has already opened a signature above, so a routine whose only row
		// carries an unmapped code yields a signature with no arguments; a non-generic row whose
		// mode text is the placeholder itself is skipped the same way.
		if ( ! modeValue.equals ( "emptyArgumentListPlacholder" ) ) {

			RoutineArgumentElem argument = new RoutineArgumentElem ( "argument", modeValue, m_routineArgumentsImportRules, resultSetValueRetrieval, m_vendorType );
				
			// Pass the argument on to the routine argument handler
			m_routineArgumentHandler.handleRoutineArgument ( argument );
		}

	}

	@Override
	public void handleParentObjectChanged() {
		// If the parent object changed then reset the current signature index so
		// that when the argument is processed in handleResultSetRecord we will generate a 
		// NEW signature and handle it.
		m_signatureIndex = DEFAULT_SIGNATURE_INDEX;
	}

	/**
	 * Has no work; getRoutineArgumentsGeneric still calls it after every query.
	 */
	@Override
	public void done() {
		// Nothing to do here.
		return;
	}

	/**
	 * Before the first run the extraction is null and cancelling does nothing; afterwards it stops
	 * the extraction created by the latest run.
	 */
	@Override
	public void cancel() {
		if ( m_schemaChildLevelExtraction != null ) {
			m_schemaChildLevelExtraction.cancel ();
		}
	}

	/**
	 * Read by run to choose the path and by every handleResultSetRecord call to decode modes, so
	 * changing it between runs changes both.
	 */
	@Override
	public void setVendorType(Database.EVendorType vendorName) 
	{
		m_vendorType = vendorName;
	}

	@Override
	public void setRawVendorType(Database.EVendorType rawVendorName) 
	{
		m_rawVendorType = rawVendorName;
	}	
	
	/**
	 * Imports routine arguments through the JDBC metadata for generic vendors.
	 */
	private ExtractionSummary runRoutineArgumentsImportGeneric( Connection connection
						                              , MetadataObjectSelections metadataObjectSelections 
						                              , Handler<SchemaPath> parentCatalogSchemaHandler
						                              , QueryObjectChildIndexes queryObjectChildRules
						                              , VendorAccessResultSetHandler resultSetHandler)
	{
		// Create the summary for this Extraction
		String className = this.getClass().getName();
		// One summary is created for the whole generic walk and threaded through every helper
		// call, each of which returns the summary to continue with.
		ExtractionSummary summary = new ExtractionSummary (className);

		summary.start();

		Relmd relmd = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
	
		SelectionChoice < CatalogSelection , AllCatalogsSelection > catalogSelections  = metadataObjectSelections.catalogSelections();
		boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected( catalogSelections );
		// With all catalogs selected, one call with a null routine name fetches the arguments of
		// every routine the connection can see. The name fields are reset at the start of each run.
		m_catalogName = null;
		m_schemaName = null;
		if (bAllCatalogsSelected) {
			            summary = getRoutineArgumentsGeneric( connection
					                  , null
					                  , summary
					                  , parentCatalogSchemaHandler
					                  , queryObjectChildRules
					                  , resultSetHandler);			            
		}
		else {
				ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();
				// When no catalog is named, the top-level schema selections are used and
				// m_catalogName stays null.
				if (selectedCatalogs.isEmpty()) {
					SelectionChoice < SchemaSelection , AllSchemasSelection > schemaSelections = metadataObjectSelections.schemaSelections();
					handleSchemaSelections( connection
			        		              , schemaSelections
			        		              , summary
			        		              , parentCatalogSchemaHandler
			        		              , queryObjectChildRules
			        		              , resultSetHandler	
			        		              );
				}
		
				else {
					// Catalogs are handled one after another, and m_catalogName is overwritten
					// before each one, so every query issued inside handleSchemaSelections is
					// scoped to that catalog; with catalogs A and B selected, all of A's queries
					// run before any of B's.
					Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
					while( catalogCollectionIter.hasNext() ) {
						CatalogSelection selectedCatalog = catalogCollectionIter.next();
						m_catalogName = selectedCatalog.objectName();
						SelectionChoice < SchemaSelection , AllSchemasSelection > schemaSelections = selectedCatalog.schemaSelections();
						handleSchemaSelections( connection
		     		                          , schemaSelections
		     		                          , summary
		     		                          , parentCatalogSchemaHandler
		     		                          , queryObjectChildRules
		     		                          , resultSetHandler	
		     		                          );
					}		
				}
		     }
		
		return summary;
	}
	
	/**
	 * Issues getRoutineArgumentsGeneric calls for one catalog scope, as left in m_catalogName by
	 * the caller. It chooses between one broad query and per-routine queries according to how the
	 * schema, function and procedure selections are made, and it sets m_schemaName before each
	 * query because the query reads the field. An SQLException from the metadata calls here ends
	 * the walk over the remaining schemas and returns the summary as it stood.
	 */
	private ExtractionSummary handleSchemaSelections(Connection connection
	                          , SelectionChoice < SchemaSelection , AllSchemasSelection > schemaSelections
	                          , ExtractionSummary summary
	                          , Handler<SchemaPath> parentCatalogSchemaHandler
	                          , QueryObjectChildIndexes queryObjectChildRules
	                          , VendorAccessResultSetHandler resultSetHandler
	                          )
	{
		boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected( schemaSelections );
		try { 
		 // Metadata is fetched once and shared by the name escaper and the getProcedures listings
		 // below.
		 DatabaseMetaData md = connection.getMetaData();
         if (bAllSchemaSelected) {
          	// Clearing the field removes any schema left by an earlier iteration or catalog, so
          	// this query is not scoped to it.
          	m_schemaName = null;
          	summary = getRoutineArgumentsGeneric( connection
                      , null
                      , summary
                      , parentCatalogSchemaHandler
                      , queryObjectChildRules
                      , resultSetHandler
                      );
         }
         
         else {
         	  ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections.selectedObjects();
         		 	if (null != selectedSchemas) {
         		 		// getProcedures and getProcedureColumns take the schema as a search
         		 		// pattern, so names are escaped before use; the escaper is built from this
         		 		// connection's metadata.
         		 		EscapeObjectName escapeObject = new EscapeObjectName(md);
         		 		Iterator<SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
         		 		while( schemaCollectionIter.hasNext() ) {
       					 	SchemaSelection selectedSchema = schemaCollectionIter.next();
       					 	// Stored before any query for this schema, because
       					 	// getRoutineArgumentsGeneric escapes and uses the field, not the local
       					 	// escapedSchemaName.
       					 	m_schemaName = selectedSchema.objectName();
       					 	String escapedSchemaName = escapeObject.escape(m_schemaName);
       					 	SelectionChoice < FunctionSelection , AllFunctionsSelection > functionSelections = selectedSchema.functionSelections();
       					 	SelectionChoice < ProcedureSelection , AllProceduresSelection > procedureSelections = selectedSchema.procedureSelections();

       					 	boolean bAllFunctionsSelected = m_objectSelectionsToolkit.allSelected( functionSelections );
       						boolean bAllProceduresSelected = m_objectSelectionsToolkit.allSelected( procedureSelections );
       						// Both kinds fully selected: one call with no routine name instead of
       						// one per routine.
       						if (bAllFunctionsSelected && bAllProceduresSelected) {  
        						summary = getRoutineArgumentsGeneric( connection
             							  , null
             							  , summary
                                          , parentCatalogSchemaHandler
                                          , queryObjectChildRules
                                          , resultSetHandler
                                          );
       						}
       						else if (bAllFunctionsSelected && !bAllProceduresSelected) {
       							// Functions are all selected but procedures are not, so the
       							// schema's routines are listed and filtered by PROCEDURE_TYPE,
       							// where JDBC reports procedureReturnsResult as 2.
       							ResultSet rsFunctions = md.getProcedures(m_catalogName, escapedSchemaName, null);
       							ArrayList<String> functionNames = new ArrayList<String>();

       							// Collect the routines of type 2 (functions)
       							while(rsFunctions.next()) {
       								String functionType = rsFunctions.getString(PROCEDURE_TYPE);
       								String  functionName = rsFunctions.getString(PROCEDURE_NAME);
       								// PROCEDURE_TYPE must be numeric text here; otherwise
       								// Integer.parseInt throws NumberFormatException, which the
       								// SQLException handler of this method does not catch.
       								int fType = Integer.parseInt(functionType);

       								// Routines can share a name, so names are deduplicated and
       								// each is queried once: two type-2 rows both named f give the
       								// list [f] and a single query for f.
       								if (fType == 2 && !functionNames.contains(functionName)) {
       									functionNames.add(functionName);
       								}
       							}

       							if( rsFunctions != null ) {
       								rsFunctions.close();
       							}
       							// The per-name queries run only after the listing has been closed,
       							// so the two result sets are not open at once.
       							for (String functionName : functionNames){
       								summary = getRoutineArgumentsGeneric( connection
       	           							  , functionName
       	           							  , summary
       	                                      , parentCatalogSchemaHandler
       	                                      , queryObjectChildRules
       	                                      , resultSetHandler
       	                                      );
       							}
       							// Procedures are not all selected, so only the procedures named in
       							// the selection are queried, one call per name, after the
       							// functions.
       							ReferenceableSet<ProcedureSelection> selectedProcedures = procedureSelections.selectedObjects();
       							if (null != selectedProcedures) {
       							Iterator<ProcedureSelection> procedureCollectionIter = selectedProcedures.iterator();
       							while( procedureCollectionIter.hasNext() ) {
       								ProcedureSelection selectedProcedure = procedureCollectionIter.next();
         						    String procedureName = selectedProcedure.objectName();
         						    summary = getRoutineArgumentsGeneric( connection
        						     							      , procedureName
        													      	  , summary
                                                                  , parentCatalogSchemaHandler
                                                                  , queryObjectChildRules
                                                                  , resultSetHandler
                                                                  );
       							}
	     						}
       						}
       						else if (!bAllFunctionsSelected && bAllProceduresSelected) {
       							// Mirror of the branch above with the roles swapped: type 1,
       							// procedureNoResult in JDBC, marks the procedures, all of which
       							// are queried, and then only the named functions.
       							ResultSet rsProcedures = md.getProcedures(m_catalogName, escapedSchemaName, null);
       							ArrayList<String> procedureNames = new ArrayList<String>();
       							// Collect the routines of type 1 (procedures)
       							while(rsProcedures.next()) {
       								String procedureType = rsProcedures.getString(PROCEDURE_TYPE);
       								String  procedureName = rsProcedures.getString(PROCEDURE_NAME);
       								int pType = Integer.parseInt(procedureType);

       								if (pType == 1 && !procedureNames.contains(procedureName)) {
       									procedureNames.add(procedureName);
       								}
       							}
       							if( rsProcedures != null ) {
       								rsProcedures.close();
       							}
       							for (String procedureName : procedureNames){
       								summary = getRoutineArgumentsGeneric( connection
       										, procedureName
       										, summary
       										, parentCatalogSchemaHandler
       										, queryObjectChildRules
       										, resultSetHandler
       										);
       							}
       							ReferenceableSet<FunctionSelection> selectedFunctions = functionSelections.selectedObjects();
        					    if (null != selectedFunctions) {
        					    Iterator<FunctionSelection> functionCollectionIter = selectedFunctions.iterator();
        					    while( functionCollectionIter.hasNext() ) {
        					       FunctionSelection selectedFunction = functionCollectionIter.next();
        					       String functionName = selectedFunction.objectName();
        					       summary = getRoutineArgumentsGeneric( connection
        					    		    						  , functionName
        					    		    						  , summary
                                                                      , parentCatalogSchemaHandler
                                                                      , queryObjectChildRules
                                                                      , resultSetHandler
                                                                      );
        					    }
       							}
       						}
       						else if (!bAllFunctionsSelected && !bAllProceduresSelected) {
       							// Neither kind is fully selected, so no listing is needed: the
       							// named functions and then the named procedures are queried, one
       							// call per name.
       							ReferenceableSet<FunctionSelection> selectedFunctions = functionSelections.selectedObjects();
        					    if (null != selectedFunctions) {
        					    Iterator<FunctionSelection> functionCollectionIter = selectedFunctions.iterator();
        					    while( functionCollectionIter.hasNext() ) {
        					       FunctionSelection selectedFunction = functionCollectionIter.next();
        					       String functionName = selectedFunction.objectName();
        					       summary = getRoutineArgumentsGeneric( connection
        					    		    						  , functionName
        					    		    						  , summary
                                                                      , parentCatalogSchemaHandler
                                                                      , queryObjectChildRules
                                                                      , resultSetHandler
                                                                      );
        					    }
 						      }
       						  ReferenceableSet<ProcedureSelection> selectedProcedures = procedureSelections.selectedObjects();
      					      if (null != selectedProcedures) {
        						   Iterator<ProcedureSelection> procedureCollectionIter = selectedProcedures.iterator();
        						   while( procedureCollectionIter.hasNext() ) {
        						     ProcedureSelection selectedProcedure = procedureCollectionIter.next();
        						     String procedureName = selectedProcedure.objectName();
        						     summary = getRoutineArgumentsGeneric( connection
        						     									 , procedureName
        						     									 , summary
                                                                         , parentCatalogSchemaHandler
                                                                         , queryObjectChildRules
                                                                         , resultSetHandler
                                                                         );
        						   }
         					  }
       						}
         					      
       		 	}
         		 	}
        } 	
		}
		catch (SQLException e) {
			//Nothing.
		}
          return summary;
	}
	
	/**
	 * Runs one getProcedureColumns query for the current catalog and schema fields and the given
	 * routine name, and streams its rows through SchemaChildLevelExtraction, which calls back into
	 * this object for each row and parent change. Returns the summary handleResultSet produced, or
	 * the incoming summary if an SQLException came before that.
	 */
	private ExtractionSummary getRoutineArgumentsGeneric( Connection connection
		                               , String routineName
		                               , ExtractionSummary summary
	                                   , Handler<SchemaPath> parentCatalogSchemaHandler
	                                   , QueryObjectChildIndexes queryObjectChildRules
	                                   , VendorAccessResultSetHandler resultSetHandler
	                                   )
	{
		Statement statement = null;
		ResultSet rsRoutineArguments = null;
		try {
			DatabaseMetaData md = connection.getMetaData();
			// This statement does not run the metadata query; it is handed to the RelmdResultSet
			// wrapper and closed with the result set in the finally block.
			statement = connection.createStatement();
			// Empty names become null; in JDBC an empty catalog or schema selects objects that
			// have none, while null leaves that level out of the search. The shared field itself
			// changes, so later calls in the same walk also see null.
			if (m_catalogName != null && m_catalogName.isEmpty()) {
				m_catalogName=null;
			}
			if (m_schemaName != null && m_schemaName.isEmpty()) {
				m_schemaName=null;
			}
			EscapeObjectName escapeObject = new EscapeObjectName(md);
			// Get routine arguments from catalog/schema/routineName
		  	String escapedSchemaName = escapeObject.escape(m_schemaName);
		  	String escapedRoutineName = escapeObject.escape(routineName);
			// The catalog goes in unescaped, while the schema and routine name go through the
			// escaper because getProcedureColumns treats those two as search patterns.
			rsRoutineArguments = md.getProcedureColumns(m_catalogName, escapedSchemaName, escapedRoutineName, null);

		    RelmdResultSet relmdResultSet = new RelmdResultSet ( statement , rsRoutineArguments, m_vendorAccessHandler );
		    // The vendor type is fixed to generic here, whatever m_vendorType holds; this object
		    // is the child element handler, and resultSetHandler, which is also this when called
		    // from run, receives the rows.
		    summary = m_schemaChildLevelExtraction.handleResultSet( parentCatalogSchemaHandler
		                                                          , queryObjectChildRules
		                                                          , summary
		                                                          , relmdResultSet
		                                                          , this
		                                                          , resultSetHandler
		                                                          , Database.EVendorType.generic
		                                                          );
		} catch ( SQLException e ) {
			//Nothing.
		} finally {
			// Runs whether or not the query succeeded; the result set or statement may still be
			// null if an earlier call failed, and both are passed to close as they are.
			m_schemaChildLevelExtraction.close ( rsRoutineArguments, statement );
		}
		
		this.done();
		return summary;
	}
	
	/**
	 * No qualifier list is kept here: both getters return null and both setters discard their
	 * argument.
	 */
	@Override
	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList () {
		return null;
	}	
	
	@Override
	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
	}
	
	@Override
	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema () {
		return null;
	}
	@Override
	public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
	}
}
