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
import com.ibm.norbevia.relmd.metadata.import_.functions.ProcedureRoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.ProcedureRoutineArgumentsImportRules;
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
 * Imports routine arguments, based on the extraction query of a
 * ProcedureRoutineArgumentsImportRules descriptor.
 * 
 * Note: It adds a new routine signature whenever a new signature is detected
 * in the results.
 * 
 */
public class ProcedureRoutineArgumentsImportElem extends ExtractionElement implements
		ImportMetadataFunction, VendorAccessResultSetHandler, I_ChildElementHandler, ProcedureRoutineArgumentsImport
{
	/**
	 * Starting ordinal, above any real ordinal position, so the first generic record always starts
	 * a signature.
	 */
	private static final int LARGE_INT = 9999999;
	/**
	 * Means no signature has been seen yet for the current parent object.
	 */
	private static final int DEFAULT_SIGNATURE_INDEX = -99999;
	private int m_signatureIndex = DEFAULT_SIGNATURE_INDEX;
	private int m_ordinalPosition = LARGE_INT;

	private RoutineArgumentHandler m_routineArgumentHandler;
	private ProcedureRoutineArgumentsImportRules m_procedureRoutineArgumentsParamsRules;
	private SchemaChildLevelExtraction m_schemaChildLevelExtraction;
	private Database.EVendorType m_vendorType;
	private Database.EVendorType m_rawVendorType;
	private String m_catalogName =null;
	private String m_schemaName=null;
	private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;
	private Handler<SchemaPath> m_schemaPathHandler;
	private SessionAccess m_sessionAccess; 
	private VendorAccessHandler m_vendorAccessHandler = null;

	/**
	 * Column positions in the JDBC getProcedures result: PROCEDURE_TYPE is 8 and PROCEDURE_NAME is
	 * 3.
	 */
	final int PROCEDURE_TYPE = 8;
	final int PROCEDURE_NAME = 3;
	ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList = null;
	QualifierList.CatalogSchemaPath m_qualifiedCatalogSchema = null;
	/**
	 * The default constructor invokes the base ExtractionElement constructor,
	 * which identifies the EImportFunctionType.
	 */
	public ProcedureRoutineArgumentsImportElem()
	{
		super(ImportMetadataFunction.EImportFunctionType.importProcedureRoutineArguments);
		m_procedureRoutineArgumentsParamsRules = null;
		m_routineArgumentHandler = null;
		m_schemaChildLevelExtraction = null;
	}

	/**
	 * Runs the routine arguments import. For generic vendor types the
	 * arguments are read through the JDBC database metadata; otherwise the run
	 * method of the SchemaChildLevelExtraction class is invoked with the
	 * extraction query of the rules. The results are processed by this object
	 * (via the VendorAccessResultSetHandler interface).
	 * 
	 * @param relmdConnection
	 *            object, retrieved via the ImportMetadataFunctions class for the
	 *            method.
	 * @param procedureRoutineArgumentsImportRules
	 *            the set of input parameters being used for the method.
	 * @param objectSelections
	 *            the catalog/schema/routine selections being used for the method.
	 * @param routineArgumentHandler
	 *            object to which the routine arguments should be passed.
	 * @param parentRoutineHandler
	 *            object used by the extraction for the parent routines.
	 * @param parentCatalogSchemaHandler
	 *            object to which the catalog/schema children should be passed.
	 * @return result status, ImportSummary
	 */
	@Override
	public ImportSummary run(VendorAccessConnection relmdConnection,
			ProcedureRoutineArgumentsImportRules procedureRoutineArgumentsImportRules,
			MetadataObjectSelections objectSelections, RoutineArgumentHandler routineArgumentHandler,
			ParentRoutineHandler parentRoutineHandler, ParentCatalogSchemaHandler parentCatalogSchemaHandler)
	{
		// The extraction is rebuilt on every run, so cancel affects only the current run.
		m_schemaChildLevelExtraction = null;
		m_procedureRoutineArgumentsParamsRules = procedureRoutineArgumentsImportRules;
		m_routineArgumentHandler = routineArgumentHandler;
		m_schemaChildLevelExtraction = new SchemaChildLevelExtraction(parentRoutineHandler);

		final Relmd relmd = RelmdGateway.relmd();
		final MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();

		final SessionToolkit sessionToolkit = relmd.sessionToolkit();
		final SessionAccessToolkit sessionAccessToolkit = sessionToolkit.sessionAccessToolkit();
		m_sessionAccess = sessionAccessToolkit.sessionAccess(relmdConnection);
		
		//Get JdbcConnection from the connection passed
		Connection jdbcConnection = relmdConnection.jdbcConnection();

		ImportSummary summary = null;
		//Check if it was generic vendor type
		if ((m_vendorType != null) && (m_vendorType.toString().indexOf("generic") != -1)) {
			final VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
			// The vendor access handler must be set before the generic import, because
			// getRoutineArgumentsGeneric hands it to every RelmdResultSet it builds.
			m_vendorAccessHandler = vendorAccessResults.vendorAccessHandler();
			// The generic import uses its own handler object. That handler starts signatures from
			// drops in the ordinal position and not from a signature index, and it keeps its own
			// ordinal tracking.
			summary = runRoutineArgumentsImportGeneric(jdbcConnection, objectSelections, metadataToolkit.contextHandler(parentCatalogSchemaHandler),
					m_procedureRoutineArgumentsParamsRules, new GenericResultHandler());
		} else{
			final VendorAccess extractionQuery = m_procedureRoutineArgumentsParamsRules.extractionQuery();
			summary = m_schemaChildLevelExtraction.run(relmdConnection.jdbcConnection(),
					m_procedureRoutineArgumentsParamsRules, extractionQuery, relmdConnection, objectSelections,
					m_procedureRoutineArgumentsParamsRules.objectSelectionsInclusionCollection(), this,
					parentCatalogSchemaHandler, this, m_vendorType);
		}
		return summary;
	}

	/**
	 * Sends the run request to the ProcedureRoutineArgumentsImport version of
	 * run above.
	 * 
	 * @param relmdConnection
	 * 
	 * @param metadataImportRules
	 *            the set of input parameters being used for the method.
	 * @param objectSelections
	 *            the catalog/schema/routine selections being used for the method.
	 * @param modelElementHandler
	 *            the object to which metadata elements should be successively
	 *            given, as extracted by the methods supported in this interface.
	 * @return result status, ImportSummary
	 */
	@Override
	public ImportSummary run(VendorAccessConnection relmdConnection, MetadataImportRules metadataImportRules,
			MetadataObjectSelections objectSelections, MetadataElementHandler modelElementHandler)
	{
		// Note: The following causes the method above to be invoked.
		// It also passes in modelElementHandler, since it implements all the
		// necessary interfaces for the method.
		return run(relmdConnection, metadataImportRules.procedureRoutineArgumentsImportRules(), objectSelections,
				modelElementHandler, modelElementHandler, modelElementHandler);

	}

	/**
	 * This method processes a result set record, creating a routine signature
	 * when a new one starts and passing the argument as a RoutineArgumentElem
	 * to the routine argument handler. It is invoked in the handleResultSet
	 * method of the SchemaChildLevelExtraction class.
	 * 
	 * @param resultSetValueRetrieval
	 *            object for getting values for this cursor.
	 */
	@Override
	public void handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval)
	{
		// the cursor may or may not contain a signature index; without one, a
		// new signature starts with the first record or with a return value.
		int signatureIndex = m_procedureRoutineArgumentsParamsRules.signatureIndex();
		if (-1 == signatureIndex)
		{

			int columnTypeIndex = m_procedureRoutineArgumentsParamsRules.mode();
			int columnType = resultSetValueRetrieval.intValue(columnTypeIndex);

			// Without a signature index column, a new signature starts on the first record after a
			// parent change, or on any record whose mode column reads 5. With the generic mode
			// numbers used below, 5 is the return value, so each return value opens a signature.
			if ((DEFAULT_SIGNATURE_INDEX == m_signatureIndex) || (5 == columnType)) 
			{
				RoutineSignatureElem routineSignature = new RoutineSignatureElem();
				m_routineArgumentHandler.handleRoutineSignature(routineSignature);
				m_signatureIndex = 1;
			}
		} else
		{
			int signatureIdx = resultSetValueRetrieval.intValue(signatureIndex);

			// With a signature index column, a new signature starts on the first record after a
			// parent change, or whenever the column's value differs from the previous record's.
			// This assumes records of one signature arrive next to each other; a value that comes
			// back after a different one opens another signature.
			if ((DEFAULT_SIGNATURE_INDEX == m_signatureIndex) || (m_signatureIndex != signatureIdx))
			{
				RoutineSignatureElem routineSignature = new RoutineSignatureElem();
				m_routineArgumentHandler.handleRoutineSignature(routineSignature);
				m_signatureIndex = signatureIdx;
			}
		}

		int mode = m_procedureRoutineArgumentsParamsRules.mode();
		String modeValue = resultSetValueRetrieval.stringValue(mode);
		
		//if vendor type is generic then casting mode value to int. Because that is the type of mode for generic type
		if((null!=m_vendorType) && (m_vendorType.toString().indexOf("generic") != -1)){
			// Integer.valueOf throws NumberFormatException when the mode column holds something
			// that is not an integer, such as a null or an empty value.
			int modeValueIntType = Integer.valueOf(modeValue).intValue();
			if(modeValueIntType==1){
				modeValue =  "in";				
			}else if(modeValueIntType==2){
				modeValue =  "inout";				
			}else if(modeValueIntType==4){
				modeValue =  "out";				
			}else if(modeValueIntType==5){
				modeValue =  "ret";				
			}else if(modeValueIntType==3){
				modeValue =  "resultset";				
			}else{
				modeValue = "emptyArgumentListPlacholder";
			}
		} 
	    
		// Placeholder records stand for an empty argument list, so no argument is created for
		// them.
		if(!modeValue.equals("emptyArgumentListPlacholder")){
			//create the argument
			RoutineArgumentElem argument = new RoutineArgumentElem("argument", modeValue,
					m_procedureRoutineArgumentsParamsRules, resultSetValueRetrieval, m_vendorType);
			//handles the argument
			m_routineArgumentHandler.handleRoutineArgument(argument);
		}
	}

	private class GenericResultHandler implements VendorAccessResultSetHandler {
		/**
		 * This method processes a result set record of the generic import,
		 * creating a routine signature when the ordinal position drops and
		 * passing the argument to the routine argument handler.
		 * 
		 * @param resultSetValueRetrieval
		 *            object for getting values for this cursor.
		 */
		@Override
		public void handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval)
		{
		 
			int mode = m_procedureRoutineArgumentsParamsRules.mode();		
			String modeValue = resultSetValueRetrieval.stringValue(mode);
			//if vendor type is generic then casting mode value to int. Because that is the type of mode for generic type
			if((null!=m_vendorType) && (m_vendorType.toString().indexOf("generic") != -1)){
				
				//The following code maps internal value of mode attribute to what source specifies it to be.
				int modeValueIntType = Integer.parseInt(modeValue);
				if(modeValueIntType==1){
					modeValue =  "in";				
				}else if(modeValueIntType==2){
					modeValue =  "inout";				
				}else if(modeValueIntType==4){
					modeValue =  "out";				
				}else if(modeValueIntType==5){
					modeValue =  "ret";				
				}else if(modeValueIntType==3){
					modeValue =  "resultset";				
				}else{
					modeValue = "emptyArgumentListPlacholder";
				}							
			}
			int ordinalIndex = m_procedureRoutineArgumentsParamsRules.ordinalPosition();		
			int ordinal = resultSetValueRetrieval.intValue(ordinalIndex);
		
			//makes a creation of signature when the ordinal index gets smaller. That also means a break in the arguments' creation
			if(modeValue!="emptyArgumentListPlacholder" ){
				// A drop in the ordinal position, or the first record after a reset, opens a new
				// signature.
				if (ordinal < m_ordinalPosition)
				{
					RoutineSignatureElem routineSignature = new RoutineSignatureElem();
					m_routineArgumentHandler.handleRoutineSignature(routineSignature);			
				}
				m_ordinalPosition = ordinal;
			}

			//create the argument
			if(!modeValue.equals("emptyArgumentListPlacholder")){
				RoutineArgumentElem argument = new RoutineArgumentElem("argument", modeValue,
						m_procedureRoutineArgumentsParamsRules, resultSetValueRetrieval, m_vendorType);
				//handles the argument
				m_routineArgumentHandler.handleRoutineArgument(argument);
			}		
		}
		/**
		 * Called when the result set has been processed; nothing to clean up.
		 */
	    @Override
	    public void done()
	    {
	    }
	}
	
	/**
	 * This method notifies the implementing class that the context for the parent
	 * object has changed, and resets the signature and ordinal tracking for the
	 * next set of children. It is invoked by the SchemaChildLevelExtraction class.
	 */
	@Override
	public void handleParentObjectChanged()
	{
		// Both trackers go back to their sentinels, so the first record of the next parent always
		// starts a new signature in either handler.
		m_signatureIndex = DEFAULT_SIGNATURE_INDEX;
		m_ordinalPosition = LARGE_INT;
	}

	/**
	 * Called when the processing is finished; nothing to clean up.
	 */
	@Override
	public void done()
	{
	}


    /** 
     * This method is called by an external agent to indicate that the extraction should be cancelled.
     */
    @Override
    public void cancel()
    {
        if ( m_schemaChildLevelExtraction != null )
            m_schemaChildLevelExtraction.cancel();
    }
    
    /**
     * This sets vendor type to the object of this class
     */
    @Override
    public void setVendorType(Database.EVendorType vendorType)
    {
        m_vendorType = vendorType;
    }
    
    /**
     * This sets Raw vendor type to the object of this class
     */
    @Override
    public void setRawVendorType(Database.EVendorType rawVendorType)
    {
    	m_rawVendorType = rawVendorType;
    }
    
    /**
     * This gets the qualifier list object for the relmd metadata
     * @return qualifierList
     * 			list of qualifiers
     */
    @Override
    public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList()
    {
        return m_qualifierList;
    }
    
    /**
     * This sets the qualifier list object for the relmd metadata
     */
    @Override
    public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList)
    {
    	m_qualifierList = qualifierList;
    }
    
    /**
     * This gets the qualified catalog schema
     * @return qualifiedCatalogSchema
     *    
     */
    @Override
    public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema()
    {
        return m_qualifiedCatalogSchema;
    }
    
    /**
     * This sets the qualified catalog schema
     */    
    @Override
    public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema) 
    {
    	m_qualifiedCatalogSchema = qualifiedCatalogSchema;
    }
   
	private ExtractionSummary runRoutineArgumentsImportGeneric(Connection connection, MetadataObjectSelections metadataObjectSelections,
			Handler<SchemaPath> parentCatalogSchemaHandler, QueryObjectChildIndexes queryObjectChildRules, VendorAccessResultSetHandler resultSetHandler)
	{
		String className = this.getClass().getName();
		ExtractionSummary summary = new ExtractionSummary(className);
		summary.start();
		
		final Relmd relmd = RelmdGateway.relmd();
        final MetadataToolkit metadataToolkit = relmd.metadataToolkit();
        m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();

		SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = metadataObjectSelections.catalogSelections();
		boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections);
				
		// All catalogs selected means one unfiltered getProcedureColumns call. m_catalogName and
		// m_schemaName are fields, so they are reset here at the start of each run.
		m_catalogName = null;
		m_schemaName = null;
		if(bAllCatalogsSelected)
		{
			summary = getRoutineArgumentsGeneric(connection, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);			
		}
		else{
			
			ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();
			// With no selected catalogs, the top-level schema selections are used, and the catalog
			// name stays null.
			if(selectedCatalogs.isEmpty()){
				SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = metadataObjectSelections.schemaSelections();
				handleSchemaSelections(connection,schemaSelections,summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
			}
			else{
				Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
				while(catalogCollectionIter.hasNext()){
					CatalogSelection selectedCatalog = catalogCollectionIter.next();
					// The catalog name is kept in a field, and all later metadata calls for this
					// catalog's schemas read it from there.
					m_catalogName = selectedCatalog.objectName();
					SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = selectedCatalog.schemaSelections();
					handleSchemaSelections(connection,schemaSelections,summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
				}
			}
		}
		return summary;
	}
	
	private ExtractionSummary handleSchemaSelections(Connection connection, SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections,
			ExtractionSummary summary, Handler<SchemaPath> parentCatalogSchemaHandler, QueryObjectChildIndexes queryObjectChildRules, VendorAccessResultSetHandler resultSetHandler){

		boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);
		try {						
				DatabaseMetaData md = connection.getMetaData();	
			// All schemas selected means one call with the catalog from the field and no schema
			// filter.
			m_schemaName = null;
			if (bAllSchemaSelected) {   					
					summary = getRoutineArgumentsGeneric(connection, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);						 						
				}
				else{
					ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections.selectedObjects();
					if (null != selectedSchemas) {
						//EscapeObjectName object is created for escaping schema names
						EscapeObjectName escapeObject = new EscapeObjectName(md);	
						Iterator<SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
						while (schemaCollectionIter.hasNext()) {
							SchemaSelection selectedSchema = schemaCollectionIter.next();
							m_schemaName = selectedSchema.objectName();
							QualifierList.CatalogSchemaPath cs = this.getQualifiedCatalogSchema();
							// An empty catalog or schema name is replaced by the one from the
							// qualified catalog schema, when that is set. A null name is not
							// replaced.
							if(null!=m_catalogName && m_catalogName.isEmpty() && null!=cs && null!= cs.getCatalog()){
								m_catalogName = cs.getCatalog();
							}
							if(null!=m_schemaName && m_schemaName.isEmpty() && null!=cs && null!= cs.getSchema()){
								m_schemaName = cs.getSchema();
							}
					        SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections = selectedSchema.functionSelections();
					        SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections = selectedSchema.procedureSelections();
					        boolean bAllFunctionsSelected = m_objectSelectionsToolkit.allSelected(functionSelections);
					        boolean bAllProceduresSelected = m_objectSelectionsToolkit.allSelected(procedureSelections);
					        // Each mix of all-selected and picked functions or procedures issues
					        // one getProcedureColumns call per routine name. If both kinds are all
					        // selected, a single call is made with a null routine name.
					        if(bAllFunctionsSelected && bAllProceduresSelected){
					        	summary = getRoutineArgumentsGeneric(connection, null, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);	
					        }
					        else if(bAllFunctionsSelected && !bAllProceduresSelected){
					        	String escapedSchemaName = escapeObject.escape(m_schemaName);
					        	// The names are fetched through getProcedures, and only rows whose
					        	// type column parses to 2 are treated as functions.
					        	// Integer.parseInt throws on a null type value, and that exception
					        	// is not a SQLException, so it is not caught here.
					        	ResultSet rsFunctions = md.getProcedures(m_catalogName, escapedSchemaName, null);
					        	//collect the names first; the arguments are read with separate metadata queries afterwards
					        	ArrayList<String> functionNames = new ArrayList<String>();
					        	while(rsFunctions.next()){
					        		String strFunctionType = rsFunctions.getString(PROCEDURE_TYPE);
					        		String strFunctionName = rsFunctions.getString(PROCEDURE_NAME);
					        		//Check if it is function
					        		if(Integer.parseInt(strFunctionType)==2 && !functionNames.contains(strFunctionName)){
								        functionNames.add(strFunctionName);
					        		}
					        	}
					        	//close the result set
								if (rsFunctions != null) {
									rsFunctions.close();
								}
					        	// Argument queries run only after the procedure listing has been
					        	// closed, so two metadata result sets are never open at once on
					        	// this connection.
					        	for(String functionName : functionNames){
						        	summary = getRoutineArgumentsGeneric(connection, functionName, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
						        }					        	
					        	ReferenceableSet<ProcedureSelection> selectedProcedures = procedureSelections.selectedObjects();
					        	if (null != selectedProcedures) {
									Iterator<ProcedureSelection> procedureCollectionIter = selectedProcedures.iterator();
									while (procedureCollectionIter.hasNext()) {
										ProcedureSelection selectedProcedure = procedureCollectionIter.next();
										String procedureName = selectedProcedure.objectName();
										summary = getRoutineArgumentsGeneric(connection, procedureName, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);							
									}
								}
					        }
					        else if(!bAllFunctionsSelected && bAllProceduresSelected){
					        	String escapedSchemaName = escapeObject.escape(m_schemaName);
					        	ResultSet rsProcedures = md.getProcedures(m_catalogName, escapedSchemaName, null);
					        	//collect the distinct names first; the arguments are read with separate metadata queries afterwards
				        		ArrayList<String> procedureNames = new ArrayList<String>();
					        	while(rsProcedures.next()){
					        		String procedureName = rsProcedures.getString(PROCEDURE_NAME);
					        		// Names are de-duplicated because getProcedures can return the
					        		// same name more than once, for example for overloads. Those
					        		// overloads are then read in a single getProcedureColumns
					        		// call.
					        		if(procedureNames != null && !procedureNames.contains(procedureName)){
							        	procedureNames.add(procedureName);
					        		}
					        	}
					        	//close the result set
								if (rsProcedures != null) {
									rsProcedures.close();
								}
					        	for(String procedureName : procedureNames){
						        	summary = getRoutineArgumentsGeneric(connection, procedureName, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
					        	}
					        	ReferenceableSet<FunctionSelection> selectedFunctions = functionSelections.selectedObjects();
					        	if (null != selectedFunctions) {
									Iterator<FunctionSelection> functionCollectionIter = selectedFunctions.iterator();
									while (functionCollectionIter.hasNext()) {
										FunctionSelection selectedFunction = functionCollectionIter.next();
										String functionName = selectedFunction.objectName();
										summary = getRoutineArgumentsGeneric(connection, functionName, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);							
									}
								}
					        }
					        else if(!bAllFunctionsSelected && !bAllProceduresSelected){
					        	ReferenceableSet<FunctionSelection> selectedFunctions = functionSelections.selectedObjects();
					        	
					        	if (null != selectedFunctions) {
									Iterator<FunctionSelection> functionCollectionIter = selectedFunctions.iterator();
									while (functionCollectionIter.hasNext()) {
										FunctionSelection selectedFunction = functionCollectionIter.next();
										String functionName = selectedFunction.objectName();
										summary = getRoutineArgumentsGeneric(connection, functionName, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);							
									}
								}
					        	ReferenceableSet<ProcedureSelection> selectedProcedures = procedureSelections.selectedObjects();
					        	if (null != selectedProcedures) {
									Iterator<ProcedureSelection> procedureCollectionIter = selectedProcedures.iterator();
									while (procedureCollectionIter.hasNext()) {
										ProcedureSelection selectedProcedure = procedureCollectionIter.next();
										String procedureName = selectedProcedure.objectName();
										summary = getRoutineArgumentsGeneric(connection, procedureName, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);							
									}
								}
					        }
						}
					}
				}
			} 
			catch (SQLException e) {
	    }
		return summary;
	}

	private ExtractionSummary getRoutineArgumentsGeneric(Connection connection, String routineName, ExtractionSummary summary, Handler<SchemaPath> parentCatalogSchemaHandler, QueryObjectChildIndexes queryObjectChildRules, VendorAccessResultSetHandler resultSetHandler){
		Statement statement = null;
		ResultSet rsRoutineArguments = null;
    	try{
    		DatabaseMetaData md = connection.getMetaData();	
    		statement = connection.createStatement();			
			// Empty names are turned into null, which in JDBC means the catalog or schema does not
			// narrow the search. This also changes the fields for later calls.
			if(m_catalogName!=null && m_catalogName.isEmpty()){
				m_catalogName = null;
			}	
			if(m_schemaName!=null && m_schemaName.isEmpty()){
				m_schemaName = null;
			}
			EscapeObjectName escapeObject = new EscapeObjectName(md);
			String escapedSchemaName = escapeObject.escape(m_schemaName);
			String escapedRoutineName = escapeObject.escape(routineName);
    		// The escaped names are passed as search patterns. A null routine name returns the
    		// columns of every routine in the catalog and schema.
    		rsRoutineArguments = md.getProcedureColumns(m_catalogName,escapedSchemaName,escapedRoutineName,null);
			RelmdResultSet relmdResultSet = new RelmdResultSet(statement, rsRoutineArguments, m_vendorAccessHandler);
			summary = m_schemaChildLevelExtraction.handleResultSet(parentCatalogSchemaHandler, queryObjectChildRules, summary, relmdResultSet, this, resultSetHandler, Database.EVendorType.generic);
    	}    
    	catch(SQLException e)
    	{
    	} 
    	finally{			
			// The result set and statement are always handed back to be closed, even when the
			// query fails.
			m_schemaChildLevelExtraction.close(rsRoutineArguments, statement);
    	}		
		done();
		return summary;
	}
}
