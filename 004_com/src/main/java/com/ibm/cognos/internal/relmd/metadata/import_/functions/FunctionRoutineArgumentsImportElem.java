/*
 * Imports the arguments of database functions and procedures and passes each one, grouped under
 * routine signatures, to a RoutineArgumentHandler. run picks one of two paths by vendor type. When
 * the vendor type name contains "generic", this class walks the catalog, schema, function and
 * procedure selections itself and reads arguments through JDBC DatabaseMetaData. Otherwise it
 * hands the rules' extraction query to a SchemaChildLevelExtraction. Both paths pass this object
 * as the result-set handler, so rows come back through handleResultSetRecord. In the generic path
 * the current catalog and schema live in fields that each selection level sets before it calls
 * getRoutineArgumentsGeneric.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata._schema.RoutineArgumentElem;
import com.ibm.cognos.internal.relmd.metadata._schema.RoutineSignatureElem;
import com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions.SchemaChildLevelExtraction;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.I_ChildElementHandler;
import com.ibm.cognos.internal.relmd.utilities.EscapeObjectName;
import com.ibm.cognos.internal.relmd.utilities.QualifierList;
import com.ibm.cognos.internal.relmd.vendor.access.resultset.RelmdResultSet;
import com.ibm.cognos.jdbc.adaptor.IAdaptorDBMetadata;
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
import com.ibm.norbevia.relmd.metadata.import_.functions.FunctionRoutineArgumentsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionRoutineArgumentsImportRules;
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

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Acts as its own result-set handler and child-element handler, so the rules, handlers, signature
 * state and current catalog and schema are all held in fields that each run overwrites.
 */
public
class FunctionRoutineArgumentsImportElem extends ExtractionElement implements
    ImportMetadataFunction, VendorAccessResultSetHandler, I_ChildElementHandler, FunctionRoutineArgumentsImport
{
  /**
   * Sentinel meaning no signature has been emitted yet for the current parent routine; while it is
   * held, the next row always emits a RoutineSignatureElem first.
   */
  private static final int DEFAULT_SIGNATURE_INDEX = -99999;
  
  /**
   * Last signature index seen, or 1 when the ordinal column is unmapped; each row is compared with
   * it to detect the start of a new signature.
   */
  private int m_signatureIndex = DEFAULT_SIGNATURE_INDEX;
  private RoutineArgumentHandler m_routineArgumentHandler;
  private FunctionRoutineArgumentsImportRules m_functionRoutineArgumentsImportRules;
  private SchemaChildLevelExtraction m_schemaChildLevelExtraction;
  /**
   * Checked for the substring "generic" in run and per row; a null value selects the non-generic
   * behaviour in both places.
   */
  private Database.EVendorType m_vendorType;
  private Database.EVendorType m_rawVendorType;
  /**
   * Current catalog and schema for the generic path; null means the JDBC metadata calls are not
   * narrowed by that level.
   */
  private String              m_catalogName = null;
  private String              m_schemaName = null;
  private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;
	private Handler<SchemaPath> m_schemaPathHandler;
  private SessionAccess m_sessionAccess;
  /**
   * Assigned only in the generic branch of run, which is the only route into
   * getRoutineArgumentsGeneric, where it wraps each JDBC result set.
   */
  private VendorAccessHandler m_vendorAccessHandler = null;
  /**
   * Column positions in JDBC getProcedures and getFunctions result sets: 3 is the routine name and
   * 8 is the PROCEDURE_TYPE column of getProcedures.
   */
  final int PROCEDURE_TYPE = 8;
  final int PROCEDURE_NAME = 3; 
  final int FUNCTION_TYPE = 5;
  final int FUNCTION_NAME = 3;
  
  /**
   * Set and read through the accessor pair below; m_qualifiedCatalogSchema supplies replacement
   * names when a selected catalog or schema name is empty.
   */
  ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList = null;
  QualifierList.CatalogSchemaPath m_qualifiedCatalogSchema = null;

  /**
   * Registers the routine-arguments import type with the base class; the rules, handler and
   * extraction are supplied later by run.
   */
  public
  FunctionRoutineArgumentsImportElem() {
    super(ImportMetadataFunction.EImportFunctionType.importFunctionRoutineArguments);
    m_functionRoutineArgumentsImportRules = null;
    m_routineArgumentHandler = null;
    m_schemaChildLevelExtraction = null;
  }

  /**
   * Stores the rules and argument handler in fields because handleResultSetRecord, called back
   * during extraction, needs them. A new SchemaChildLevelExtraction is created on each call, so
   * cancel reaches the one currently running.
   */
  public ImportSummary run(VendorAccessConnection relmdConnection, FunctionRoutineArgumentsImportRules functionRoutineArgumentsImportRules,
			MetadataObjectSelections objectSelections, RoutineArgumentHandler routineArgumentHandler,
			ParentRoutineHandler parentRoutineHandler, ParentCatalogSchemaHandler parentCatalogSchemaHandler) {
		m_schemaChildLevelExtraction = null;
		m_functionRoutineArgumentsImportRules = functionRoutineArgumentsImportRules;
		m_routineArgumentHandler = routineArgumentHandler;

		m_schemaChildLevelExtraction = new SchemaChildLevelExtraction(
				parentRoutineHandler);
		Relmd relmd = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit
				.metadataObjectSelectionsToolkit();
		SessionToolkit sessionToolkit = relmd.sessionToolkit();
		SessionAccessToolkit sessionAccessToolkit = sessionToolkit
				.sessionAccessToolkit();
		// Session access is looked up for this connection; in the generic branch it supplies the
		// vendor access handler used to wrap JDBC result sets.
		m_sessionAccess = sessionAccessToolkit.sessionAccess(relmdConnection);

		java.sql.Connection jdbcConnection = relmdConnection.jdbcConnection();
		ImportSummary summary = null;
		// Vendor type names containing "generic" go through JDBC DatabaseMetaData; any other
		// vendor, or a null vendor type, uses the rules' vendor-specific extraction query.
		if (m_vendorType != null
				&& m_vendorType.toString().indexOf("generic") != -1) {
			VendorAccessResults vendorAccessResults = m_sessionAccess
					.vendorAccessResults();
			VendorAccessResultSetHandler resultSetHandler = this;
			m_vendorAccessHandler = vendorAccessResults.vendorAccessHandler();

			// contextHandler turns the parent catalog-schema handler into the Handler<SchemaPath>
			// form that the generic walk takes.
			summary = runRoutineArgumentsImportGeneric(jdbcConnection,
					objectSelections, metadataToolkit.contextHandler(parentCatalogSchemaHandler),
					m_functionRoutineArgumentsImportRules, resultSetHandler);
		} else {
			VendorAccess extractionQuery = m_functionRoutineArgumentsImportRules
					.extractionQuery();
			// This object is passed twice, once as the child-element handler and once as the
			// result-set handler, so parent changes and rows both come back here.
			summary = m_schemaChildLevelExtraction.run(
					relmdConnection.jdbcConnection(),
					m_functionRoutineArgumentsImportRules, extractionQuery,
					relmdConnection, objectSelections,
					m_functionRoutineArgumentsImportRules
							.objectSelectionsInclusionCollection(), this,
					parentCatalogSchemaHandler, this, m_vendorType);
		}
		return summary;
	}
  
  /**
   * The single model element handler serves as argument handler, parent-routine handler and parent
   * catalog-schema handler, and the routine-argument rules are taken from the full import rules.
   */
  public ImportSummary
  run(VendorAccessConnection relmdConnection, MetadataImportRules metadataImportRules, MetadataObjectSelections objectSelections,
      MetadataElementHandler modelElementHandler) {
    return run(relmdConnection, metadataImportRules.functionRoutineArgumentsImportRules(), objectSelections, modelElementHandler, modelElementHandler,
        modelElementHandler);
  }

  /**
   * Called once per argument row. It first decides whether the row starts a new routine signature
   * and, if so, emits an empty RoutineSignatureElem before the argument. It then converts the mode
   * and emits a RoutineArgumentElem. Example with a mapped signature column holding 1, 1, 2:
   * signature, arg, arg, signature, arg.
   */
  public void
  handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval) {
    int signatureIndex = m_functionRoutineArgumentsImportRules.signatureIndex();
    
    // indicates the OrdinalPosition has not been mapped, so handle provider quirk
    if (signatureIndex == -1) {
      // The mode column is read as an int and treated as a column type; a value of 4 starts a new
      // signature, as does the first row after a reset. m_signatureIndex is then set to 1, which
      // only serves to leave the sentinel state.
      int columnTypeIndex = m_functionRoutineArgumentsImportRules.mode();
      int columnType = resultSetValueRetrieval.intValue(columnTypeIndex);
      if (m_signatureIndex == DEFAULT_SIGNATURE_INDEX || columnType == 4) {
        //encountered first routine argument so far, so return proc signature
        // or encountered column type 4, so get routine signature.
        RoutineSignatureElem routineSignature = new RoutineSignatureElem();
        m_routineArgumentHandler.handleRoutineSignature(routineSignature);
        m_signatureIndex = 1;
      }
    } else {
      int signatureIdx = resultSetValueRetrieval.intValue(signatureIndex);
      // Any change in the signature column, up or down, starts a new signature, so rows must
      // arrive grouped by signature; alternating values would emit one signature per switch.
      if (m_signatureIndex == DEFAULT_SIGNATURE_INDEX || m_signatureIndex != signatureIdx) {
        // encountered first routine argument so far, so return proc signature
        // or encountered an index reset, so return proc signature
        RoutineSignatureElem routineSignature = new RoutineSignatureElem();
        m_routineArgumentHandler.handleRoutineSignature(routineSignature);
        m_signatureIndex = signatureIdx;
      }
    }
    
    int mode = m_functionRoutineArgumentsImportRules.mode();
    String modeValue = resultSetValueRetrieval.stringValue(mode);
    // Generic sources report the mode as a number: 1 becomes in, 2 inout, 3 out, 4 ret and 5
    // resultset, and any other number, such as 0, becomes the placeholder. The value must be a
    // numeric string, because Integer.parseInt throws NumberFormatException otherwise.
    if(null != m_vendorType && m_vendorType.toString().indexOf("generic") != -1){
      int modeValueIntType = Integer.parseInt(modeValue);
      if( modeValueIntType == 1)
        modeValue = "in";
      else if(modeValueIntType == 2  )
        modeValue = "inout";
      else if(modeValueIntType == 3  )
        modeValue = "out";
      else if(modeValueIntType == 4  )
        modeValue = "ret";
      else if(modeValueIntType == 5  )
        modeValue = "resultset";
      else
        modeValue = "emptyArgumentListPlacholder";
    }
  //Ignore empty argument list place holder for generic datasources 
    if(!modeValue.equals("emptyArgumentListPlacholder")){    
      // The signature decision above has already run for a placeholder row, so a routine with no
      // arguments still yields its signature even though no argument is emitted.
      RoutineArgumentElem argument = new RoutineArgumentElem("argument", modeValue,
              m_functionRoutineArgumentsImportRules, resultSetValueRetrieval,m_vendorType);
      m_routineArgumentHandler.handleRoutineArgument(argument);
    }
  }

  /**
   * Called when the extraction moves to another parent routine; restoring the sentinel makes the
   * next row emit a fresh signature even if its signature index equals the previous routine's.
   */
  public
  void handleParentObjectChanged() {
    m_signatureIndex = DEFAULT_SIGNATURE_INDEX;
  }

  /**
   * Empty; getRoutineArgumentsGeneric calls it after each routine query.
   */
  public void done() {}

  /**
   * Forwards to the extraction created by the latest run; before any run there is none, and the
   * call does nothing.
   */
  public void cancel() {
    if (m_schemaChildLevelExtraction != null) {
      m_schemaChildLevelExtraction.cancel();
    }
  }
  
  /**
   * Must be called before run for the generic path to be chosen; it is also read for every row in
   * handleResultSetRecord.
   */
  public void setVendorType(Database.EVendorType vendorType) {
    m_vendorType = vendorType;
  }
  
  public void setRawVendorType(Database.EVendorType rawVendorType) {
    m_rawVendorType = rawVendorType;   
  }
  
@Override
public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList() {
	return m_qualifierList;
}

@Override
public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
	m_qualifierList = qualifierList;
}

@Override
public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema() {
	return m_qualifiedCatalogSchema;
}

@Override
public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
	m_qualifiedCatalogSchema = qualifiedCatalogSchema;
}

/**
 * Entry point of the generic walk. It starts an ExtractionSummary and clears the catalog and
 * schema fields. It then either queries everything at once when all catalogs are selected, or sets
 * m_catalogName for each selected catalog and passes that catalog's schema selections to
 * handleSchemaSelections.
 */
private ExtractionSummary
runRoutineArgumentsImportGeneric(java.sql.Connection connection,
    MetadataObjectSelections metadataObjectSelections, Handler<SchemaPath> parentCatalogSchemaHandler,
    QueryObjectChildIndexes queryObjectChildRules, VendorAccessResultSetHandler resultSetHandler) {
  String className = getClass().getName();
  ExtractionSummary summary = new ExtractionSummary(className);
  summary.start();
  
  Relmd relmd = RelmdGateway.relmd();
  MetadataToolkit metadataToolkit = relmd.metadataToolkit();
  m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
  
  SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections 
  = metadataObjectSelections.catalogSelections();
  boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections);
  m_catalogName = null;
  m_schemaName = null;
  if (bAllCatalogsSelected) {
    // With all catalogs selected, the catalog name, schema name and routine name are all null, so
    // one JDBC call covers every routine the driver reports.
    summary = getRoutineArgumentsGeneric(connection, null,
        summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
  } else {
    ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();
    // An empty catalog selection is not treated as "nothing selected". Schema selections are taken
    // from the top level instead, with m_catalogName null.
    if(selectedCatalogs.isEmpty()){
      SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections 
      = metadataObjectSelections.schemaSelections();
      handleSchemaSelections(connection,
          schemaSelections, summary, parentCatalogSchemaHandler,
          queryObjectChildRules, resultSetHandler);      
    } else {
      java.util.Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
      while (catalogCollectionIter.hasNext()) {
        CatalogSelection selectedCatalog = catalogCollectionIter.next();
        // m_catalogName stays set while handleSchemaSelections runs and is read by every metadata
        // call it makes for this catalog.
        m_catalogName = selectedCatalog.objectName();
        SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections 
        = selectedCatalog.schemaSelections();
        
        handleSchemaSelections(connection,
        		schemaSelections, summary, parentCatalogSchemaHandler,
            queryObjectChildRules, resultSetHandler);
      }
    }
  }
  return summary;
}

/**
 * Resolves the schema level under the current m_catalogName and then, for each selected schema,
 * the function and procedure level. It calls getRoutineArgumentsGeneric either once with a null
 * routine name or once per routine name. An SQLException from the metadata calls here ends the
 * walk for the remaining schemas, and the summary built so far is returned.
 */
private ExtractionSummary handleSchemaSelections(java.sql.Connection connection,
		SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections, ExtractionSummary summary,
		Handler<SchemaPath> parentCatalogSchemaHandler, QueryObjectChildIndexes queryObjectChildRules,
		VendorAccessResultSetHandler resultSetHandler) {
      boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);
      DatabaseMetaData md;
      try {
        md = connection.getMetaData();
        if (bAllSchemaSelected) {
         // All schemas selected: clearing the schema name widens the query to every schema of the
         // current catalog.
         m_schemaName = null;
         summary = getRoutineArgumentsGeneric(connection,
                  null, summary, parentCatalogSchemaHandler,
                  queryObjectChildRules, resultSetHandler);
        } else {
          ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections.selectedObjects();
          if (null != selectedSchemas) {
      EscapeObjectName escapeObject = new EscapeObjectName(md);        
      java.util.Iterator<SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
      while (schemaCollectionIter.hasNext()) {
        SchemaSelection selectedSchema = schemaCollectionIter.next();
        m_schemaName = selectedSchema.objectName();
        // An empty selected name is replaced from the qualified catalog schema if one was set; a
        // null catalog name, as with top-level schema selections, is left alone. The catalog
        // replacement writes the field, so it also holds for later schemas of the same catalog.
        QualifierList.CatalogSchemaPath cs = getQualifiedCatalogSchema();
        if(null != m_catalogName
            &&  m_catalogName.isEmpty()
            && null != cs 
            && null != cs.getCatalog() )
          m_catalogName = cs.getCatalog();
        if(null != m_schemaName
            && m_schemaName.isEmpty()
            && null != cs 
            && null != cs.getSchema())
          m_schemaName = cs.getSchema();
                
        // Escaped with the driver's metadata before use as a JDBC schema pattern, in which
        // underscore and percent act as wildcards.
        String escapedSchemaName = escapeObject.escape(m_schemaName);
        SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections 
            = selectedSchema.functionSelections();
        SelectionChoice<ProcedureSelection, AllProceduresSelection> procedureSelections 
            = selectedSchema.procedureSelections();
        boolean bAllFunctionsSelected = m_objectSelectionsToolkit.allSelected(functionSelections);
        boolean bAllProceduresSelected = m_objectSelectionsToolkit.allSelected(procedureSelections);
        // Both kinds all-selected: one call with a null routine name covers every function and
        // procedure in the schema.
        if(bAllFunctionsSelected && bAllProceduresSelected){
          summary = getRoutineArgumentsGeneric(connection,
            null, summary, parentCatalogSchemaHandler,
            queryObjectChildRules, resultSetHandler);
        }
        else if(bAllFunctionsSelected && !bAllProceduresSelected) {
          // All functions but only some procedures: function names are listed first so each can be
          // queried by name, then the selected procedures are added. Adaptor metadata supplies
          // getFunctions, and other drivers use getProcedures without the type filter used in the
          // all-procedures branch.
          java.sql.ResultSet rsFunctions = null;
          if(md instanceof IAdaptorDBMetadata)
          {
            rsFunctions = ((IAdaptorDBMetadata)md).getFunctions(m_catalogName, escapedSchemaName,null);
          } 
          else 
            rsFunctions = md.getProcedures(m_catalogName, escapedSchemaName,null);
          ArrayList<String> functionNames = new ArrayList<String>();

          while(rsFunctions != null && rsFunctions.next()){
            String functionName =  rsFunctions.getString(FUNCTION_NAME);
            // Overloaded routines repeat a name across rows, so the list keeps each name once and
            // one column query per name is made.
            if (!functionNames.contains(functionName)) functionNames.add(functionName);
          }
          
          if(rsFunctions != null){
            rsFunctions.close();
          }
          
          for (String functionName : functionNames) {
            summary = getRoutineArgumentsGeneric(connection, functionName, summary,
                          parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
          }
          
          ReferenceableSet<ProcedureSelection> selectedProcedures = procedureSelections.selectedObjects();
          if (null != selectedProcedures) {
              java.util.Iterator<ProcedureSelection> procedureCollectionIter = selectedProcedures.iterator();
            while (procedureCollectionIter.hasNext()) {
              ProcedureSelection selectedProcedure = procedureCollectionIter.next();
              String procedureName = selectedProcedure.objectName();
              summary = getRoutineArgumentsGeneric(connection, procedureName, summary,
                   parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
            }
          }
        }
        else if(!bAllFunctionsSelected && bAllProceduresSelected){
          // All procedures but only some functions: a listed procedure is kept only when its
          // PROCEDURE_TYPE equals procedureNoResult, parsed from its string form. The selected
          // functions are added afterwards.
          java.sql.ResultSet rsProcedures = null;
          rsProcedures = md.getProcedures(m_catalogName, escapedSchemaName,null);
          ArrayList<String> procedureNames = new ArrayList<String>();
          while(rsProcedures != null && rsProcedures.next()){
          String procedureType =  rsProcedures.getString(PROCEDURE_TYPE);
          String procedureName =  rsProcedures.getString(PROCEDURE_NAME);
            if( (Integer.parseInt(procedureType) == DatabaseMetaData.procedureNoResult) && !procedureNames.contains(procedureName))
                procedureNames.add(procedureName);
          }
          
          if(rsProcedures != null){
            rsProcedures.close();
          }
          
          for (String procedureName : procedureNames) {
            summary = getRoutineArgumentsGeneric(connection, procedureName, summary,
                  parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
          }
          
          ReferenceableSet<FunctionSelection> selectedFunctions = functionSelections.selectedObjects();
          if (null != selectedFunctions) {
            java.util.Iterator<FunctionSelection> functionCollectionIter = selectedFunctions.iterator();
            while (functionCollectionIter.hasNext()) {
              FunctionSelection selectedFunction = functionCollectionIter.next();
              String functionName = selectedFunction.objectName();
              summary = getRoutineArgumentsGeneric(connection, functionName, summary,
                  parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
            }
          }
        }
        else if(!bAllFunctionsSelected && !bAllProceduresSelected){
          // Neither kind all-selected: only the explicitly selected functions, then the explicitly
          // selected procedures, are queried, one call per name.
          ReferenceableSet<FunctionSelection> selectedFunctions = functionSelections.selectedObjects();
          if (null != selectedFunctions) {
            java.util.Iterator<FunctionSelection> functionCollectionIter = selectedFunctions.iterator();
            while (functionCollectionIter.hasNext()) {
              FunctionSelection selectedFunction = functionCollectionIter.next();
              String functionName = selectedFunction.objectName();
              summary = getRoutineArgumentsGeneric(connection, functionName, summary,
                  parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
            }
          }

          ReferenceableSet<ProcedureSelection> selectedProcedures = procedureSelections.selectedObjects();
          if (null != selectedProcedures) {
              java.util.Iterator<ProcedureSelection> procedureCollectionIter = selectedProcedures.iterator();
              while (procedureCollectionIter.hasNext()) {
              ProcedureSelection selectedProcedure = procedureCollectionIter.next();
              String procedureName = selectedProcedure.objectName();
              summary = getRoutineArgumentsGeneric(connection, procedureName, summary,
                  parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
            }
          }
        }
      }
    }
        }
      } catch (SQLException e) {
      }
      return summary;
}

/**
 * Runs one JDBC column query for the current catalog and schema and the given routine name, where
 * null means no name filter. The rows go through the shared extraction with this object as both
 * handlers and the vendor type forced to generic. The statement does not run the query: it is
 * handed to RelmdResultSet and closed with the result set.
 */
private ExtractionSummary getRoutineArgumentsGeneric(java.sql.Connection connection,
    String routineName, ExtractionSummary summary,
    Handler<SchemaPath> parentCatalogSchemaHandler,
    QueryObjectChildIndexes queryObjectChildRules,
    VendorAccessResultSetHandler resultSetHandler)   {
  java.sql.Statement  statement = null;
  java.sql.ResultSet  rsRoutineArguments = null;
  try {
    DatabaseMetaData md = connection.getMetaData();
    statement = connection.createStatement();
    
    // An empty name becomes null because, in JDBC metadata calls, an empty catalog or schema
    // selects objects without one, while null applies no filter. The fields themselves are
    // overwritten, so later calls see null as well.
    if(m_catalogName != null && m_catalogName.isEmpty())
      m_catalogName = null;
    if(m_schemaName != null && m_schemaName.isEmpty())
      m_schemaName = null;

    EscapeObjectName escapeObject = new EscapeObjectName(md);
    String escapedSchemaName = escapeObject.escape(m_schemaName);
    String escapedRoutineName = escapeObject.escape(routineName);
    if(escapedSchemaName != null && escapedSchemaName.isEmpty())
      escapedSchemaName = null;
    // Adaptor metadata exposes getFunctionColumns, and other drivers use getProcedureColumns; the
    // final null column pattern asks for every argument column.
    if(md instanceof IAdaptorDBMetadata){
      rsRoutineArguments = ((IAdaptorDBMetadata)md).getFunctionColumns(m_catalogName, 
          escapedSchemaName, escapedRoutineName,null);
    }
    else {
    rsRoutineArguments = md.getProcedureColumns(m_catalogName, 
        escapedSchemaName, escapedRoutineName,null);
    }
    RelmdResultSet relmdResultSet = new RelmdResultSet(statement, rsRoutineArguments, m_vendorAccessHandler);
    summary = m_schemaChildLevelExtraction.handleResultSet(parentCatalogSchemaHandler,
        queryObjectChildRules, summary, relmdResultSet, this,
        resultSetHandler, Database.EVendorType.generic);
  } catch (SQLException sqlEx) {
  }
  finally {
    // Runs on both success and failure; either argument may be null if the failure came before it
    // was created. After an SQLException the summary is returned as passed in, and the walk goes
    // on with the next routine.
    m_schemaChildLevelExtraction.close(rsRoutineArguments, statement);
  }   
  done();
  return summary;
  }
}
