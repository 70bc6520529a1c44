/*
 * Walks a result set of child rows belonging to schema-level objects and turns it into
 * parent-change events plus a callback for each row. The constructor chosen decides how each new
 * parent object name is reported: as a routine reference, as a table reference, or as a
 * ColumnContainerObjectRef built by the metadata toolkit. A run gets the rows either through the
 * given VendorAccess query or, for a generic vendor type, through JDBC
 * DatabaseMetaData.getColumns. For each row it first lets a ParentSchemaReferenceProcessor report
 * catalog or schema changes, then reports a change of object name, then passes the row to the
 * result-set handler. This instance is registered as the processor's child handler, so a schema
 * change resets the remembered object name, and done is called after the last row and before the
 * result set is closed.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions;

import com.ibm.norbevia.internal.relmd.bibus.RelmdException;
import com.ibm.cognos.internal.relmd.metadata.import_.functions.ExtractionSummary;
import com.ibm.cognos.internal.relmd.metadata.import_.handlers.I_ChildElementHandler;
import com.ibm.cognos.internal.relmd.utilities.EscapeObjectName;
import com.ibm.cognos.internal.relmd.vendor.access.resultset.RelmdResultSet;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentRoutineHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentTableHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainerObjectRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.SchemaLevelObjectRef;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.MetadataImportSelectionsChoice;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.metadata.objectSelections.MetadataObjectSelections;
import com.ibm.cognos.relmd.session.access.SessionAccess;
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
import java.util.Collection;

public class SchemaChildLevelExtraction implements I_ChildElementHandler{

	//components
	private	VendorAccessResultSetHandler  			m_resultSetHandler = null;
	//
	private VendorAccessResultSet						 	m_resultSet = null;
	//state
	private String 		m_currentSchemaObjectName = null;
	//support
	private Handler<SchemaLevelObjectRef>		m_schemaLevelObjectRefHandler = null;
	/**
	 * Receives parent-changed notifications. Each run and handleResultSet set it, so it reflects
	 * the most recent call.
	 */
	private I_ChildElementHandler						 		m_childElementHandler = null;


	//=================================================================
	public SchemaChildLevelExtraction(
		final ParentRoutineHandler parentRoutineHandler
	){

		// Routine variant: each new object name becomes a parent routine reference, and with a
		// null handler the names are dropped.
		m_schemaLevelObjectRefHandler = new Handler<SchemaLevelObjectRef>(){

				@Override
				public void handle(SchemaLevelObjectRef obj) {
					if (null != parentRoutineHandler) {
						String objectName = obj.objectName();
						parentRoutineHandler.handleParentRoutineReference(objectName);
					}
				} //end-handle()
		}; //end-new
	} //end-SchemaChildLevelExtraction(parentRoutineHandler)

	//=================================================================
	public SchemaChildLevelExtraction(
		final ParentTableHandler parentTableHandler){

		// Table variant: same pattern, reporting a parent table reference, and a null handler also
		// drops the names.
		m_schemaLevelObjectRefHandler = new Handler<SchemaLevelObjectRef>(){

				public	void handle(SchemaLevelObjectRef obj){

					if ( null != parentTableHandler ){
						String objectName = obj.objectName();
						//--------	
						parentTableHandler.handleParentTableReference(objectName);
					}
				} //end-handle()
		}; //end-new
	} //end-SchemaChildLevelExtraction(ParentTableHandler parentTableHandler)

	//=================================================================
	public SchemaChildLevelExtraction(
		final Handler<ColumnContainerObjectRef> columnContainerObjectRefHandler){

		// Column-container variant: the toolkit is looked up once here and reused for every object
		// ref.
		Relmd relmd = RelmdGateway.relmd();
		final MetadataToolkit metadataToolkit = relmd.metadataToolkit();

		m_schemaLevelObjectRefHandler = new Handler<SchemaLevelObjectRef>(){

				public	void handle(SchemaLevelObjectRef obj){

					//create the ColumnContainerObjectRef
					ColumnContainerObjectRef columnContainerObjectRef =
							metadataToolkit.columnContainerObjectRef(obj);

					// Unlike the other two variants there is no null check here, so the handler
					// must be non-null.
					columnContainerObjectRefHandler.handle(columnContainerObjectRef);
				} //end-handle()
		}; //end-new
	} //end-SchemaChildLevelExtraction(Handler<ColumnContainerObjectRef> columnContainerObjectRefHandler)


	//=================================================================
	//import_type-specific entry method
	public ImportSummary run(
				Connection connection
			, QueryObjectChildIndexes queryObjectChildRules
			, VendorAccess extractionQuery
			, VendorAccessConnection relmdConnection
			, MetadataObjectSelections databaseObjectSelections
			, Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionRulesCollection
			, VendorAccessResultSetHandler resultSetHandler
			, ParentCatalogSchemaHandler parentCatalogSchemaHandler
			, I_ChildElementHandler childElementHandler
      , Database.EVendorType vendorType
			)
	{
		//state
		m_resultSetHandler = resultSetHandler;
		// Run state is kept in fields because done and handleParentObjectChanged, which the schema
		// processor calls back, read them.
		m_childElementHandler = childElementHandler;

		//summary
		String className = m_resultSetHandler.getClass().getName();
		// The summary is labelled with the result-set handler's class name.
		ExtractionSummary summary = new ExtractionSummary(className);
		summary.start();

		// This overload always goes through the vendor query and has no generic JDBC path.
		m_resultSet = extractionQuery.run(
		    relmdConnection
			, databaseObjectSelections
			, objectSelectionsInclusionRulesCollection
			);

		//common
		ParentSchemaReferenceProcessor resultSetSchemaLocator = null;
		// Without a containment handler there is no schema tracking, and only object-name changes
		// are reported.
		if ( parentCatalogSchemaHandler != null )
			resultSetSchemaLocator = new ParentSchemaReferenceProcessor(
											queryObjectChildRules
										, parentCatalogSchemaHandler
										, this);

		int rowCount = 0;
		VendorAccessResultSetIterator resultSetIterator = m_resultSet.iterator();
		// The order for each row is fixed: schema change first, then object change, then the row
		// itself, so handlers see parents before their children.
		while ( resultSetIterator.next() ){
			++rowCount;
			summary.incrementRowCount();
			VendorAccessResultSetValues resultSetValueRetrieval = m_resultSet.values();
			if ( resultSetSchemaLocator != null) {
				resultSetSchemaLocator.handleResultSetRecord(resultSetValueRetrieval);
			} //endif

			int queryObjectNameRecordIndex = queryObjectChildRules.queryObjectNameRecordIndex();
			String schemaObjectName = resultSetValueRetrieval.stringValue(queryObjectNameRecordIndex);

			// The object name is compared with the last one. A schema change sets it back to null
			// through handleParentObjectChanged, so the same name under a new schema still counts
			// as new; for example, rows (S1, T) and (S2, T) report T twice. The name is not reset
			// when a run starts, so it carries over between runs on the same instance.
			if ( m_currentSchemaObjectName == null || ! m_currentSchemaObjectName.equals(schemaObjectName) ){

				m_childElementHandler.handleParentObjectChanged();

				final String schemaObjectName1 = schemaObjectName;
				// A final copy of the name lets the anonymous ref return it.
				SchemaLevelObjectRef schemaObjectRef = new SchemaLevelObjectRef(){

						@Override
						public String objectName() {
							return schemaObjectName1;
						}
				};
				m_schemaLevelObjectRefHandler.handle(schemaObjectRef);
				m_currentSchemaObjectName = schemaObjectName;
			} //end-if

			m_resultSetHandler.handleResultSetRecord(resultSetValueRetrieval);
		}  //end-while

		// The result-set handler's done runs before the result set is closed.
		done();
		summary.stop();
		m_resultSet.close(); //close the VendorAccessResultSet
		return summary;
	} //end-run()

	//---------------------------------------------------------------
	//support
	@Override
	public void done(){
		// Completion goes only to the result-set handler.
		m_resultSetHandler.done();
	} //end-done()

	//---------------------------------------------------------------
	public void cancel(){
		// Needs a prior run to have set m_resultSet.
		m_resultSet.close();

	} //end-cancel()

	//-------------------------------------------
	//implements I_ChildElementHandler

	@Override
	public void handleParentObjectChanged(){
		// Called by the schema processor on a catalog or schema change. It forwards the event and
		// clears the remembered object name, so the next row's object is reported afresh.
		m_childElementHandler.handleParentObjectChanged();
		m_currentSchemaObjectName = null;

	} //end- handleParentObjectChanged()
	//=================================================================

	public ImportSummary run(
			  Connection connection
			, QueryObjectChildIndexes queryObjectChildRules
			, VendorAccess extractionQuery
			, SessionAccess relmdConnection
			, final MetadataImportSelectionsChoice metadataImportSelectionsChoice
			, Collection<? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection
			, Handler<SchemaPath> parentCatalogSchemaHandler
			, VendorAccessResultSetHandler resultSetHandler
			, I_ChildElementHandler childElementHandler
      , Database.EVendorType vendorType
		)
	{
		//state
		m_resultSetHandler = resultSetHandler;
		m_childElementHandler = childElementHandler;

		//summary
		String className = m_resultSetHandler.getClass().getName();
		ExtractionSummary summary = new ExtractionSummary(className);
		summary.start();

		// Both stay null unless the generic JDBC path opens them, which lets the error path close
		// whatever exists.
		Statement statement = null;
		ResultSet rsColumns = null;

		// For the generic driver the columns are read through the JDBC metadata
		try {
			// A vendor type whose text contains "generic" selects reading through JDBC
			// DatabaseMetaData instead of the vendor query.
			if (null != vendorType && vendorType.toString().indexOf("generic") != -1) {
        
				DatabaseMetaData md = connection.getMetaData();

				// Create a VendorAccess wrapper around the JDBC ResultSet
				// This later comes back to ParentSchemaReferenceProcessor
				VendorAccessResults vendorAccessResults = relmdConnection
						.vendorAccessResults();
				VendorAccessHandler vendorAccessHandler = vendorAccessResults
						.vendorAccessHandler();

				// The generic path builds a result set only for an SQL object query path choice.
				MetadataImportSelectionsChoice.EChoice choice = metadataImportSelectionsChoice.choice();
				if (choice.equals(MetadataImportSelectionsChoice.EChoice.sqlObjectQueryPath)) {
					SqlObjectQueryPath sqlObjectQueryPath = metadataImportSelectionsChoice.sqlObjectQueryPath();
					// The statement is kept together with the JDBC result inside RelmdResultSet.
					statement = connection.createStatement();

					String catalogName = sqlObjectQueryPath.schemaPath()
							.parentCatalogName();
					String schemaName = sqlObjectQueryPath.schemaPath().parentSchemaName();
					String objectName = sqlObjectQueryPath.objectName();

					// Escape possible special characters inside the specified names such as wildcards, single quotes, etc.
					// The driver expects escaped parameters when the DatabaseMetadata
					// APIs are called.
					EscapeObjectName escapeObject = new EscapeObjectName(md);
					// Schema and object names are patterns in getColumns, so their wildcards and
					// quotes are escaped, while the catalog argument is a plain name and passes
					// unchanged.
					String escapedSchemaName = escapeObject.escape(schemaName);
					String escapedObjectName = escapeObject.escape(objectName); 

					// A null column-name pattern leaves the columns unfiltered, so every column of
					// the matching objects comes back.
					rsColumns = md.getColumns(catalogName, escapedSchemaName, escapedObjectName, null);

					// Wraps the statement, the rows and the session's VendorAccessHandler, so the
					// rows flow through the same VendorAccessResultSet interface as the vendor
					// path.
					RelmdResultSet relmdResultSet = new RelmdResultSet(statement, rsColumns, vendorAccessHandler);

					m_resultSet = relmdResultSet;
				} //endif

			} else {
				//else - not the generic driver
  			//Use the vendor access for the particular RDB
  			m_resultSet = extractionQuery.run(
  					connection
  					, relmdConnection
  					, metadataImportSelectionsChoice
  					, objectSelectionsInclusionCollection
  					);
		  }

		}
		catch(SQLException  e){
			// Closes whatever was opened, skipping nulls, then rethrows as a client RelmdException
			// with the SQL error as its cause.
			close(rsColumns, statement);
			throw new RelmdException(
					RelmdException.EErrorType.client
					,RelmdException.EErrorCode.jdbcSQLException
					,e
					);
		}

		// Row handling is shared with callers that already hold a result set.
		summary = handleResultSet(
				parentCatalogSchemaHandler,
				queryObjectChildRules,
				summary,
				m_resultSet,
				m_childElementHandler,
				m_resultSetHandler,
        vendorType
				);

		done();
		summary.stop();

		// m_resultSet can still be null here, in which case handleResultSet already skipped the
		// loop.
		if (m_resultSet != null)
		 m_resultSet.close(); //close the VendorAccessResultSet

		return summary;

	} //end-run()


  /**
   * Public entry point for iterating an existing result set. It also replaces the stored handlers,
   * so done and the schema processor's callbacks reach the ones passed here.
   */
  public ExtractionSummary handleResultSet(
          final Handler<SchemaPath> parentCatalogSchemaHandler
          , QueryObjectChildIndexes queryObjectChildRules
          , ExtractionSummary summary
          , VendorAccessResultSet resultSet
          , I_ChildElementHandler childElementHandler
          , VendorAccessResultSetHandler resultSetHandler
          , Database.EVendorType vendorType
          )
  {
    // state
    m_resultSetHandler = resultSetHandler;
    m_childElementHandler = childElementHandler;

    // common
    ParentSchemaReferenceProcessor resultSetSchemaLocator = null;

    // Wraps the SchemaPath handler through the processor's constructor that takes a path handler,
    // with this instance as the child handler.
    if (parentCatalogSchemaHandler != null) {
      resultSetSchemaLocator = new ParentSchemaReferenceProcessor(
              queryObjectChildRules, parentCatalogSchemaHandler, this);
    }

    int rowCount = 0;
    // A null result set returns the summary unchanged, with no rows counted.
    if (resultSet != null) {
			VendorAccessResultSetIterator resultSetIterator = resultSet.iterator();
			while (resultSetIterator.next()) {
				++rowCount;
				summary.incrementRowCount();
				VendorAccessResultSetValues resultSetValueRetrieval = resultSet.values();

				if (resultSetSchemaLocator != null) {
					resultSetSchemaLocator
							.handleResultSetRecord(resultSetValueRetrieval);
				} // endif

				int queryObjectNameRecordIndex = queryObjectChildRules
						.queryObjectNameRecordIndex();

				// For a generic vendor type and a handler whose class name contains "ForeignKeys",
				// the object name is read from the fixed index 7 instead of the rule's index.
				// Renaming that handler class changes which column is read.
				if (null != vendorType && vendorType.toString().indexOf("generic") != -1) {
					String className = m_resultSetHandler.getClass().getName();
					boolean bForeignKeysImport = className.indexOf("ForeignKeys") != -1; // check
																									      // if we
																									      // are
																								        // importing
																								        // foreign
																								        // keys
					if (bForeignKeysImport) {
						// we must not adjust the queryObjectNameRecordIndex for Columns and
						// UniqueKeys Import.
						// For ForeignKeys Import, the object name is read from index 7.
						queryObjectNameRecordIndex = 7;
					}
				}

				String schemaObjectName = resultSetValueRetrieval.stringValue(queryObjectNameRecordIndex);

				// Same object-name check as in run, using the name remembered on this instance.
				if (m_currentSchemaObjectName == null || !m_currentSchemaObjectName.equals(schemaObjectName)) {

					// Uses the childElementHandler argument, which is the same object as the field
					// just set.
					childElementHandler.handleParentObjectChanged();

					final String schemaObjectName1 = schemaObjectName;
					SchemaLevelObjectRef schemaObjectRef = new SchemaLevelObjectRef() {

						@Override
						public String objectName() {
							return schemaObjectName1;
						}
					};
					m_schemaLevelObjectRefHandler.handle(schemaObjectRef);
					m_currentSchemaObjectName = schemaObjectName;
				} // end-if

				// Every row reaches the handler, whether or not the parent changed.
				resultSetHandler.handleResultSetRecord(resultSetValueRetrieval);
			} // end-while
		} // endif rs exists
		return summary;
	} //end-handleResultSet()


  /**
   * Closes the result set before the statement, each only if it is non-null, and rethrows a close
   * failure as a client RelmdException.
   */
  public void close( ResultSet rs, Statement stmt  ) {

    if ( rs != null ){
      try {
        rs.close();
      } catch(SQLException  e){
        throw new RelmdException(
            RelmdException.EErrorType.client
            ,RelmdException.EErrorCode.jdbcSQLException
            ,e
            );
      }
    }

    if ( stmt != null ){
      try {
        stmt.close();
      } catch(SQLException  e){
        throw new RelmdException(
            RelmdException.EErrorType.client
            ,RelmdException.EErrorCode.jdbcSQLException
            ,e
            );
      }
    }
  }



} //end-SchemaChildLevelExtraction
