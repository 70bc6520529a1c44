/*
 * Imports a database's user-defined functions as FunctionElem objects and reports them to a
 * function handler, by one of two paths chosen in run. Normally the rules' extraction query runs
 * and each row goes first to the parent schema processor and then to handleResultSetRecord. When
 * the vendor type set beforehand contains "generic", the selections are walked by catalog, then
 * schema, then function, and each step makes a JDBC metadata lookup whose rows handleResultSet
 * gathers and, where an empty schema widened the lookup, narrows with the qualifier list. The
 * summary, the current result set and the last function built are instance state shared across
 * these steps.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.cognos.internal.relmd.metadata._schema.FunctionElem;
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
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.FunctionHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.FunctionsImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.norbevia.relmd.metadata.import_.rules.FunctionsImportRules;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelectionsToolkit;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.SelectionChoice;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllCatalogsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllFunctionsSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.all.AllSchemasSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.CatalogSelection;
import com.ibm.norbevia.relmd.metadata.objectSelections._schema.selected.FunctionSelection;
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

////////////////////////////////////////////////////////////////////////////////
// FunctionsImportElem

public class		FunctionsImportElem
					extends ExtractionElement
					implements        VendorAccessResultSetHandler
					,			I_ChildElementHandler
					,			FunctionsImport
{
						// rules governing the extraction of functions.
	private FunctionsImportRules		m_functionsImportRules = null;
	
	/**
	 * Receives each new FunctionElem; set on every run call and needed by both
	 * handleResultSetRecord overloads.
	 */
	private FunctionHandler			m_functionHandler = null;
	
	/**
	 * Last function built, kept so that consecutive rows with the same name yield a single
	 * element; run clears it.
	 */
	private FunctionElem				m_function = null;

	/**
	 * Result set now being read, replaced on each lookup so that cancel closes the current one.
	 */
	private VendorAccessResultSet		m_resultSet = null;



	private SessionAccess			m_sessionAccess = null;

	private SessionAccessToolkit		m_sessionAccessToolkit = null;
	
	/**
	 * Set through setVendorType before run; if it is null, run always takes the extraction query
	 * path.
	 */
	private        Database.EVendorType		m_vendorType = null;
	
	/**
	 * Read only on the function-level selection path of the generic import, where it is
	 * dereferenced, so setRawVendorType must have been called before that path is reached.
	 */
	private        Database.EVendorType		m_rawVendorType = null;

	private MetadataObjectSelectionsToolkit			m_objectSelectionsToolkit = null;

    /**
     * Wraps the selections given to run; the generic path reads the catalog, schema and function
     * choices from it.
     */
    private MetadataImportSelectionsChoice			m_objectSelectionsChoice = null;


	/**
	 * Created fresh on each run; counts rows, and that count becomes the functions count.
	 */
	private		ExtractionSummary			m_importSummary = null;

	/**
	 * True only for a single function-level lookup whose schema name is empty; handleResultSet
	 * reads it and handleSchemaSelections resets it after each lookup.
	 */
	private boolean m_applyQualifierList = false;
	/**
	 * Candidate catalog and schema paths, in order of preference, used to pick one function when a
	 * widened lookup returns several.
	 */
	ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList = null;
	/**
	 * Output of qualifier matching: the path of the single candidate or the qualifier that
	 * matched.
	 */
	QualifierList.CatalogSchemaPath m_qualifiedCatalogSchema = null;

	
	
					// FunctionsImportElem - constructor.
	public				FunctionsImportElem( SessionAccess sessionAccess )
	{
		// Tags this extraction element as the function import kind.
		super(ImportMetadataFunction.EImportFunctionType.importFunctions);
				// rules governing the import of metadata.
		m_functionsImportRules = null;

		m_functionHandler = null;

		m_function = null;

		m_resultSet = null;


				// session access.
		Relmd relmd = RelmdGateway.relmd();
		// The toolkits come from the global Relmd gateway, so construction needs it to be
		// available.
		SessionToolkit sessionToolkit = relmd.sessionToolkit();
		m_sessionAccessToolkit = sessionToolkit.sessionAccessToolkit();

		// May be null from the no-argument constructor; run replaces it with the connection's
		// session access anyway.
		m_sessionAccess = sessionAccess;				

		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();


		m_objectSelectionsChoice = null;
		
		
		m_importSummary = null;
	}
	
					// FunctionsImportElem - constructor.
	public				FunctionsImportElem()
	{
		// Leaves session access null until run derives it from the connection.
		this( null );
	}


					// run - run functions import processing.
	@Override
	public ImportSummary				run( VendorAccessConnection relmdConnection
										   , FunctionsImportRules functionsImportRules
		                                   , MetadataObjectSelections objectSelections
		                                   , FunctionHandler functionHandler
	                                       , ParentCatalogSchemaHandler parentCatalogSchemaHandler
		                                   )
	{
		// Clearing the last function means the first row of this run always builds a new element,
		// even if its name matches the last one from a previous run.
		m_resultSet = null;
		m_function = null;
		
		m_functionHandler = functionHandler;

						// get the rules governing functions import.
		m_functionsImportRules = functionsImportRules;




		// Derived from the connection so handleResultSet can get the vendor access handler for
		// wrapping JDBC result sets.
		m_sessionAccess = m_sessionAccessToolkit.sessionAccess(relmdConnection);
		
		
		
		
		// Stored for the generic path, which reads the selections back from this choice rather
		// than from the parameter.
		m_objectSelectionsChoice = m_objectSelectionsToolkit.metadataImportSelectionsChoice(objectSelections);

						// get extraction query from the functions rules object.
		VendorAccess m_extractionQuery = m_functionsImportRules.extractionQuery();
						// create the parent object name handler to get parent object names.
		ParentSchemaReferenceProcessor resultSetSchemaLocator = null;
		// Without a parent handler no processor is made, and parent catalog and schema values in
		// the rows are ignored.
		if ( parentCatalogSchemaHandler != null )
		{
			resultSetSchemaLocator = new ParentSchemaReferenceProcessor(m_functionsImportRules, parentCatalogSchemaHandler, this);
		}
	    
		// Named after the runtime class, so a subclass reports under its own name.
		m_importSummary = new ExtractionSummary(getClass().getName());
		m_importSummary.start();

		if (m_vendorType != null) 
		{
			// A substring test, so any vendor type whose text contains "generic" uses JDBC
			// metadata instead of the extraction query.
			if (m_vendorType.toString().indexOf("generic") != -1)
			{
				Connection jdbcConnection = relmdConnection.jdbcConnection();
				
				// Runs the selection walk; its summary is returned once the functions count is
				// set, without reaching done.
				runFunctionsImportGeneric(jdbcConnection, resultSetSchemaLocator);
		
				// Functions count equals rows processed, which also counts rows that are
				// comparison operators or repeat the previous name.
				long rowsProcessed = m_importSummary.rowsProcessed();
				m_importSummary.functionsCount(rowsProcessed);
				return m_importSummary;
			}
		}


						// execute the query.
		m_resultSet = m_extractionQuery.run( relmdConnection
		                                   , objectSelections
		                                   , m_functionsImportRules.objectSelectionsInclusionCollection()
		                                   );

				// process records pulled from the data source.
		if ( null != m_resultSet )
		{
			// Each row is counted before the operator and duplicate name checks, so the count can
			// be higher than the number of functions reported.
			VendorAccessResultSetIterator resultSetIterator = m_resultSet.iterator();
			while ( resultSetIterator.next() )
			{
				VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
				
				
				m_importSummary.incrementRowCount();
				
												// handle any parent objects.
				if ( resultSetSchemaLocator != null )
				{
					// Parent catalog and schema are handled before the function itself so the
					// handler sees the parent first.
					resultSetSchemaLocator.handleResultSetRecord(resultSetValueRetrieval);
				}
				
												// call overridable handler for record processing/decoding.
				handleResultSetRecord(resultSetValueRetrieval);
			}
		}
		
						// give a last chance to do any final processing.
		done();
		
		// Same count rule as the generic path: rows processed, not distinct functions.
		long rowsProcessed = m_importSummary.rowsProcessed();
		m_importSummary.functionsCount(rowsProcessed);
		
		m_importSummary.stop();

		return m_importSummary;

	}




					// run - run functions import processing.
	@Override
	public ImportSummary			run( VendorAccessConnection relmdConnection
									   , MetadataImportRules metadataImportRules
									   , MetadataObjectSelections objectSelections
									   , MetadataElementHandler modelElementHandler
									   )
	{
		// The same element handler is passed as both the function handler and the parent catalog
		// and schema handler.
		ImportSummary summary = run( relmdConnection
		                           , metadataImportRules.functionsImportRules()
		                           , objectSelections
		                           , modelElementHandler
		                           , modelElementHandler
		                           );
		return summary;
	}


									// handleResultSetRecord - process a record retrieved from a functions query.
	public void				handleResultSetRecord( VendorAccessResultSetValues resultSetValueRetrieval )
	{
							// get the index for the function's object name.
		int nameRecordIndex = m_functionsImportRules.nameRecordIndex();

							// get the function's name from the resultset.
		String functionName = resultSetValueRetrieval.stringValue(nameRecordIndex);

		// Rows named after the six comparison operators are skipped without building an element.
		if (functionName.equals("<")
				|| functionName.equals("<=")
				|| functionName.equals("<>")
				|| functionName.equals("=")
				|| functionName.equals(">")
				|| functionName.equals(">="))
		{
			return;
		}
							// if  the function element object is not already populated
							// or this isn't a function with the same name as the previous function,
							// populate the function element from the result set record.
		if ( null == m_function || !m_function.objectName().equals(functionName) )
		{
							// create a function object using the result set record, and call the
							// element handler to notify it of the new function.
			m_function = new FunctionElem( "userDefinedFunction", functionName, m_functionsImportRules, resultSetValueRetrieval );

			// Notified only when the name differs from the last one; rows named f, f, g give two
			// notifications, f and g, but f, g, f gives three.
			m_functionHandler.handleUserDefinedFunction(m_function);

		}
	}

	public void				handleResultSetRecord( String desc, String functionName )
	{
		// Same operator skip and repeated name rule as the row overload, for values taken from
		// JDBC metadata rows.
		if (functionName.equals("<")
				|| functionName.equals("<=")
				|| functionName.equals("<>")
				|| functionName.equals("=")
				|| functionName.equals(">")
				|| functionName.equals(">="))
		{
			return;
		}
							// if  the function element object is not already populated
							// or this isn't a function with the same name as the previous function,
							// populate the function element from the given values.
		if ( null == m_function || !m_function.objectName().equals(functionName) )
		{
							// create a function object and call the
							// element handler to notify it of the new function.
			m_function = new FunctionElem( "userDefinedFunction", desc, functionName );

			// This element carries only the description and name, not other row values.
			m_functionHandler.handleUserDefinedFunction(m_function);

		}
	}


						// handleParentObjectChanged - event handler for a parent object change.
						// if a database object has parent objects with related metadata, such as
						// columns with parent tables, this is the method to clean or flush or reset
						// any pointers or attributes to those parent objects.
	public void			handleParentObjectChanged()
	{
	}

					// functionsImportRule - get a reference to the functions' import rules.
	public FunctionsImportRules		functionsImportRule()
	{
		return m_functionsImportRules;
	}
		

					// sessionAccess - get a reference to the vendor access session access;
	public SessionAccess		sessionAccess()
	{
		return m_sessionAccess;
	}
	

					// done - trigger done processing:
	public void			done()
	{
	}

					// cancel - cancel functions import.
	public void			cancel()
	{
							// if we have a resultset, close it.
		if ( null != m_resultSet )
		{
			// Closes only the result set now held; earlier lookups in the generic path have
			// already been read.
			m_resultSet.close();
		}

	}

	public void				setVendorType( Database.EVendorType vendorType )
	{
		m_vendorType = vendorType;
	}
		
	public void				setRawVendorType( Database.EVendorType rawVendorType )
	{
		m_rawVendorType = rawVendorType;
	}
		
	/**
	 * Walks the catalog selection: all catalogs means one lookup, no selected catalogs means
	 * schema selections at database level with a null catalog, otherwise each selected catalog's
	 * schema selections. One statement serves every lookup and is closed here after all of them
	 * return; any SQLException is rethrown as a client RelmdException.
	 */
	private void runFunctionsImportGeneric(Connection connection, ParentSchemaReferenceProcessor resultSetSchemaLocator)
	{
		Statement statement = null;
		ResultSet rsFunctions = null;

		try {
			statement = connection.createStatement();
			
			DatabaseMetaData md = connection.getMetaData();
					
			MetadataObjectSelections metadataObjectSelections = m_objectSelectionsChoice.metadataObjectSelections();
			SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = metadataObjectSelections.catalogSelections();
		
			boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections);
			if (bAllCatalogsSelected)
			{
				if (md instanceof IAdaptorDBMetadata)
				{
						// Adaptor metadata uses its own functions lookup with empty strings, while
						// plain JDBC uses getProcedures with nulls.
						rsFunctions = ((IAdaptorDBMetadata) md).getFunctions("", "", "");
				}
				else {
					rsFunctions = md.getProcedures(null, null, null);
				}
				handleResultSet(statement, rsFunctions, resultSetSchemaLocator); 
			}
			else {
		
				ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();
				// An empty catalog selection is not treated as nothing selected; schema selections
				// are then read from the top level.
				if (selectedCatalogs.isEmpty())
				{
					SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = metadataObjectSelections.schemaSelections();
					handleSchemaSelections(statement, md, resultSetSchemaLocator, schemaSelections, null);
				}
				else {
				
					Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
					while (catalogCollectionIter.hasNext())
					{
						CatalogSelection selectedCatalog = catalogCollectionIter.next();
						
						String catalogName = selectedCatalog.objectName();
						
						SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = selectedCatalog.schemaSelections();
						// Each selected catalog's name narrows all lookups for its schemas.
						handleSchemaSelections(statement, md, resultSetSchemaLocator, schemaSelections, catalogName);
					}												
				}
			}
		} catch (SQLException e) { throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e); } finally { close(rsFunctions, statement); }
	}

	/**
	 * Reads every row of one lookup into a list first, because qualifier matching needs all
	 * candidates before it can choose. When the qualifier flag is on and one candidate is picked,
	 * only that one is reported; if none is picked, every row is reported as when the flag is off.
	 */
	private void handleResultSet(Statement statement, ResultSet rsFunctions, ParentSchemaReferenceProcessor resultSetSchemaLocator)
	{
		VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
		VendorAccessHandler vendorAccessHandler = vendorAccessResults.vendorAccessHandler();
		// Wrapped with the vendor access handler so JDBC rows are read through the same value
		// interface as the query path.
		RelmdResultSet relmdResultSet = new RelmdResultSet(statement, rsFunctions, vendorAccessHandler);
		m_resultSet = relmdResultSet;
		{
			ArrayList<FunctionInfo> functionInfoList = new ArrayList<FunctionInfo>();

			VendorAccessResultSetIterator resultSetIterator = m_resultSet.iterator();
			while ( resultSetIterator.next() )
			{
				VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
								
				// Column positions come from the rules, so they must match the layout of the
				// metadata result set.
				String catalogName = resultSetValueRetrieval.stringValue(m_functionsImportRules.parentCatalogNameRecordIndex());
				String schemaName = resultSetValueRetrieval.stringValue(m_functionsImportRules.parentSchemaNameRecordIndex());
							
				int nameRecordIndex = m_functionsImportRules.nameRecordIndex();
				String functionName = resultSetValueRetrieval.stringValue(nameRecordIndex);

				String description = resultSetValueRetrieval.stringValue(m_functionsImportRules.descriptionRecordIndex());
					
				FunctionInfo functionInfo = new FunctionInfo(catalogName, schemaName, description, functionName);
				functionInfoList.add(functionInfo);
			}


			// Setting the flag false here keeps it off for later lookups too, until
			// handleSchemaSelections sets it again.
			ArrayList<QualifierList.CatalogSchemaPath> qualifierList = getQualifierList();
			// A null qualifier list turns qualifier matching off for this result set.
			if (null == qualifierList)
				m_applyQualifierList = false;

			if (m_applyQualifierList)
			{
				FunctionInfo functionInfo = findFunctionInfoWithQualifierList(functionInfoList, qualifierList);
				if ( null != functionInfo )
				{
					if ( resultSetSchemaLocator != null )
					{
						resultSetSchemaLocator.handleResultSetRecord( functionInfo.getCatalog(), functionInfo.getSchema() );
					}
					
					// Counted once, since only the chosen function is reported.
					m_importSummary.incrementRowCount();
					
					handleResultSetRecord(functionInfo.getDescription(), functionInfo.getFunction());
										
					// Returning here skips the loop below, so the other candidates are not
					// imported.
					return;
				}
			}

			// Each row goes to the parent processor, is counted and then passed on, where operator
			// names and repeated names are still dropped.
			for( FunctionInfo functionInfo : functionInfoList )
			{
				if ( resultSetSchemaLocator != null )
				{
					resultSetSchemaLocator.handleResultSetRecord( functionInfo.getCatalog(), functionInfo.getSchema() );
				}
					
				m_importSummary.incrementRowCount();
				
				handleResultSetRecord(functionInfo.getDescription(), functionInfo.getFunction());
			}
		}						
	}	

	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList() { return m_qualifierList; }
	public void setQualifierList( ArrayList<QualifierList.CatalogSchemaPath> qualifierList )
	{
		m_qualifierList = qualifierList;
	}

	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema() { return m_qualifiedCatalogSchema; }
	public void setQualifiedCatalogSchema( QualifierList.CatalogSchemaPath qualifiedCatalogSchema )
	{
		m_qualifiedCatalogSchema = qualifiedCatalogSchema;
	}

	/**
	 * One gathered row: the catalog and schema path it inherits plus the description and function
	 * name.
	 */
	private class	FunctionInfo
					extends	QualifierList.CatalogSchemaPath
	{
		private String m_description = null;
		private String m_function = null;

		public FunctionInfo( String catalog, String schema, String desc, String function )
		{
			super( catalog, schema );
			m_description = desc;
			m_function = function;
		}

		public String getDescription() { return m_description; }
		public String getFunction() { return m_function; }
	}

	/**
	 * Picks one function from a lookup's rows. One row is taken as is; no rows give null.
	 * Otherwise qualifiers are tried in list order and, within each, rows in result order, so the
	 * first qualifier with any match wins. A qualifier with only a schema matches on schema, one
	 * with only a catalog matches on catalog, one with both needs both, and one with neither never
	 * matches. Example: qualifiers (null, S2) then (C1, null) against rows in C1.S1 and C1.S2 pick
	 * the S2 row.
	 */
	private FunctionInfo findFunctionInfoWithQualifierList(ArrayList<FunctionInfo> functionInfoList, ArrayList<QualifierList.CatalogSchemaPath> qualifierList) 
	{
		// if there is a single candidate, take it without
		// checking the qualifiers since there are no ambiguities
		if (1 == functionInfoList.size())
		{
			// The single row's path becomes the qualified catalog and schema even though no
			// qualifier was compared.
			FunctionInfo functionInfo = functionInfoList.get(0);
			QualifierList.CatalogSchemaPath cs = new QualifierList.CatalogSchemaPath(functionInfo.getCatalog(), functionInfo.getSchema());
			setQualifiedCatalogSchema(cs);
			return functionInfo;
		}
		else if (0 >= functionInfoList.size())
		{
			// An empty list leaves the qualified path unchanged.
			return null;
		}
		else
		{
			// try and match the qualifier list with the candidate selections
			boolean matching = false;

			for( QualifierList.CatalogSchemaPath qualifier : qualifierList )
			{
				String qualifierCatalogName = qualifier.getCatalog();
				String qualifierSchemaName = qualifier.getSchema();
				
				for (FunctionInfo functionInfo : functionInfoList)
				{
					String catalogValue = functionInfo.getCatalog();
					String schemaValue = functionInfo.getSchema();

					// there are four cases;
					//    1) schemaname AND catalogname are not null
					//    2) schemaname != null but catalogname is null
					//    3) catalogname != null but schemaname is null
					//    4) schemaname and catalogname are null

					if ((null == qualifierCatalogName) && (null != qualifierSchemaName))
					{
						matching = qualifierSchemaName.equals(schemaValue);
					}
					else	if ((null != qualifierCatalogName) && (null == qualifierSchemaName))
					{
						matching = qualifierCatalogName.equals(catalogValue);
					}
					else	if ((null == qualifierCatalogName) && (null == qualifierSchemaName))
					{
						matching = false;
					}
					else	matching = (qualifierSchemaName.equals(schemaValue) && 
								qualifierCatalogName.equals(catalogValue));
									
					// The matching qualifier, not the row's own path, is recorded as the qualified
					// catalog and schema.
					if (matching)
					{
						setQualifiedCatalogSchema(qualifier);
						return functionInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Walks one schema selection within a catalog, or at top level when catalogName is null. All
	 * schemas means one lookup for the catalog; otherwise each selected schema gets either one
	 * lookup for all its functions or one lookup per selected function. Schema and function names
	 * are escaped with the connection's metadata before use as lookup patterns.
	 */
	private void handleSchemaSelections(Statement statement, DatabaseMetaData md, ParentSchemaReferenceProcessor resultSetSchemaLocator, SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections, String catalogName) 
	{
		boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);
		ResultSet rsFunctions = null;
		
		try 
		{
			if (bAllSchemaSelected)
			{
				if (md instanceof IAdaptorDBMetadata)
				{
					// Null schema and name leave the lookup narrowed by catalog alone.
					rsFunctions = ((IAdaptorDBMetadata) md).getFunctions(catalogName, null, null);
				}
				else {
					rsFunctions = md.getProcedures(catalogName, null, null);
				}
				handleResultSet(statement, rsFunctions, resultSetSchemaLocator); 
			}
			else {
		
				ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections.selectedObjects();

				// A null selection set leads to no lookups for this catalog.
				if (null != selectedSchemas)
				{
					// Built once per call and reused for every schema and function name below.
					EscapeObjectName escapeObject = new EscapeObjectName(md);
					Iterator<SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
				
					while (schemaCollectionIter.hasNext())
					{
						SchemaSelection selectedSchema = schemaCollectionIter.next();
					
						String schemaName = selectedSchema.objectName();
						String escapedSchemaName = escapeObject.escape(schemaName);
				
						SelectionChoice<FunctionSelection, AllFunctionsSelection> functionSelections = selectedSchema.functionSelections();
					
						boolean bAllFunctionsSelected = m_objectSelectionsToolkit.allSelected(functionSelections);
					
						if (bAllFunctionsSelected)
						{
							if (md instanceof IAdaptorDBMetadata)
							{
								rsFunctions = ((IAdaptorDBMetadata) md).getFunctions(catalogName, escapedSchemaName, null);
							}
							else {
								rsFunctions = md.getProcedures(catalogName, escapedSchemaName, null);
							}
							handleResultSet(statement, rsFunctions, resultSetSchemaLocator);
						} 
						else {
							ReferenceableSet<FunctionSelection> selectedFunctions = functionSelections.selectedObjects();
						
							if (null != selectedFunctions)
							{
								Iterator<FunctionSelection> functionCollectionIter = selectedFunctions.iterator();
								while (functionCollectionIter.hasNext())
								{
									FunctionSelection selectedFunction = functionCollectionIter.next();
								
									String functionName = selectedFunction.objectName();
									String escapedFunctionName = escapeObject.escape(functionName);
									
									// An empty escaped schema is turned into null so it matches
									// any schema instead of only objects without a schema. This
									// happens inside the function loop, but once it is null it
									// stays null for the rest of the loop.
									// The widened lookup can return same-named functions of several
									// schemas, so the qualifier list picks one, for this lookup only.
									m_applyQualifierList = (null != schemaName && schemaName.isEmpty());
									if (escapedSchemaName != null && escapedSchemaName.isEmpty())
											 escapedSchemaName = null;

									// Defaults used when the vendor is not oracle or the name has
									// no dot.
									String resolvedCatalogName = catalogName;
									String resolvedFunctionName = escapedFunctionName;
								
									// for oracle, a dotted function name carries its catalog before the dot
									if (m_rawVendorType.equals(Database.EVendorType.oracle))
									{
										if (!escapedFunctionName.contains("."))
										{
											if (catalogName == null)
											{
												// For oracle, an undotted name with no catalog looks
												// up with an empty catalog instead of null.
												resolvedCatalogName = "";
											}
										}
										else
										{
											// Example: "PKG.FN" gives catalog "PKG" and function
											// "FN"; only the first dot splits, so "A.B.C" gives
											// "A" and "B.C".
											resolvedCatalogName = escapedFunctionName.substring(0, escapedFunctionName.indexOf("."));
											resolvedFunctionName = escapedFunctionName.substring(escapedFunctionName.indexOf(".")+1, escapedFunctionName.length());
										}

									}
							
									if (md instanceof IAdaptorDBMetadata)
									{
										// The resolved catalog and function replace the ones
										// selected, while the schema stays as escaped or nulled
										// above.
										rsFunctions = ((IAdaptorDBMetadata) md).getFunctions(resolvedCatalogName, escapedSchemaName, resolvedFunctionName);
									}
									else {
										rsFunctions = md.getProcedures(resolvedCatalogName, escapedSchemaName, resolvedFunctionName);
									}
									handleResultSet(statement, rsFunctions, resultSetSchemaLocator);
									// Cleared after each lookup so the next function's lookup
									// starts with the flag off and sets it again from its own
									// schema name.
									m_applyQualifierList = false;
								}											
							}
						}																			
					}
				}
			}
		} catch (SQLException e) { throw new RelmdException(RelmdException.EErrorType.client, RelmdException.EErrorCode.jdbcSQLException, e); } finally { close(rsFunctions, null); }
	}

	/**
	 * Closes whichever resources are given, ignoring close errors so that a failure on the result
	 * set still lets the statement be closed.
	 */
	private void close(ResultSet rs, Statement stmt)
	{
		if(rs != null){
			try {rs.close();}
			catch(SQLException e){}
		}
		if(stmt != null){
			try {stmt.close();}
			catch(SQLException e){}
		}
	}
}
