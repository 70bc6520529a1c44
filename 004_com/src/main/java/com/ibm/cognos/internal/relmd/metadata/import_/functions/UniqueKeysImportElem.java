package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata._schema.ColumnRefElement;
import com.ibm.cognos.internal.relmd.metadata._schema.UniqueKeyElem;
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
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentTableHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.UniqueKeyHandler;
import com.ibm.norbevia.relmd.metadata._schema.elements.UniqueKey;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata._schema.properties.UniqueKeyColumnRef;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.UniqueKeysImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.UniqueKeysImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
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
import java.util.Collection;
import java.util.Iterator;

/**
 * Class that gathers the import information for model Unique Keys
 *  <p><i>For internal use only</i></p>
 */
public class UniqueKeysImportElem
		extends ExtractionElement
		implements
			ImportMetadataFunction,
			VendorAccessResultSetHandler,
			I_ChildElementHandler, 
			UniqueKeysImport {

	/** Selection rules for this import */
	private UniqueKeysImportRules m_uniqueKeysRules;
	
	/** Handler for unique key import elements */
	private UniqueKeyHandler m_uniqueKeyHandler;
	
	/** Current unique key import element */
	private UniqueKey m_currentUniqueKey;
	
	/** XML Tag name for metadata import unique keys element */
	public static final String TAGNAME = "extractUniqueKeys";

	/**
	 * Get the Unique Keys import rules
	 * 
	 * @return Unique Key import rules
	 */
	public UniqueKeysImportRules uniqueKeysImportRule() {
		return m_uniqueKeysRules;
	}
	
	private Database.EVendorType m_vendorType;
	private Database.EVendorType m_rawVendorType;
	
	/**
	 * Constructs an ImportUniqueKeysElem with no child elements
	 */
	public UniqueKeysImportElem() {
		super(ImportMetadataFunction.EImportFunctionType.importUniqueKeys);		
		m_schemaChildLevelExtraction = null;
	}
	
    /** catalog name */
    private String m_catalogName = null;
    /** schema name */
    private String m_schemaName = null;
    
    private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;
	
	/**Schema Path Handler */
	private Handler< SchemaPath> m_schemaPathHandler;
	private SessionAccess m_sessionAccess;
	private VendorAccessHandler m_vendorAccessHandler = null;
	
    /** index for the column containing table name for generic */
    private static final int TABLE_NAME_INDEX = 3;
    ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList = null;
    QualifierList.CatalogSchemaPath m_qualifiedCatalogSchema = null;
	
	/**
	 * Extract the unique keys from the relational database.  Each returned value is placed in 
	 * its metadata object and returned one at a time to the handler.
	 * 
	 * @param relmdConnection
	 *            Vendor access connection to use for data access
	 * @param uniqueKeysImportRules
	 *            Unique keys import rules to use
	 * @param uniqueKeyHandler
	 *            Handler for unique key values
	 * @param parentTableHandler
	 *            Handler for unique key's parent table path
	 * @param parentCatalogSchemaHandler
	 *            Handler for table's parent catalog or schema path or null if none
	 * @return Summary of the extraction
	 */
	public ImportSummary run(
			VendorAccessConnection relmdConnection,
			UniqueKeysImportRules uniqueKeysImportRules,
			MetadataObjectSelections objectSelections,
			UniqueKeyHandler uniqueKeyHandler,
			ParentTableHandler parentTableHandler,
			ParentCatalogSchemaHandler parentCatalogSchemaHandler) {
		// store rules and objects
		m_schemaChildLevelExtraction = null;
		m_uniqueKeysRules = uniqueKeysImportRules;
		m_uniqueKeyHandler = uniqueKeyHandler;
		// Built before any branch runs, since the generic path also relies on it to handle result
		// sets and close them, and cancel relies on it to stop work.
		m_schemaChildLevelExtraction = new SchemaChildLevelExtraction(parentTableHandler);
	        
		Relmd relmd = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		SessionToolkit sessionToolkit = relmd.sessionToolkit();
		SessionAccessToolkit sessionAccessToolkit = sessionToolkit.sessionAccessToolkit();
		m_sessionAccess = sessionAccessToolkit.sessionAccess(relmdConnection);	
		Connection jdbcConnection = relmdConnection.jdbcConnection();
		ImportSummary summary = null;
        // The genericHive check must come before the generic test, because "genericHive" also
        // contains "generic". For genericHive an empty summary is returned and no keys are read.
        if( null != m_vendorType && m_vendorType == Database.EVendorType.genericHive) {
        	String className = this.getClass().getName();
        	summary = new ExtractionSummary( className);
        }
        else if( null != m_vendorType && m_vendorType.toString().indexOf( "generic") != -1) {
			VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
			VendorAccessResultSetHandler resultSetHandler = this;
			// Stored in a field because getUniqueKeysGeneric wraps each primary key result set
			// with it; outside the generic branch it keeps whatever value it had.
			m_vendorAccessHandler = vendorAccessResults.vendorAccessHandler();
			
			m_schemaPathHandler = metadataToolkit
			.contextHandler(parentCatalogSchemaHandler);
						
        	summary = runUniqueKeysImportGeneric( jdbcConnection, objectSelections, m_schemaPathHandler,
        			m_uniqueKeysRules, resultSetHandler);
        }
		else {
			// When the vendor type was never set it is null, and this vendor query path is taken.
			summary = m_schemaChildLevelExtraction.run(jdbcConnection, m_uniqueKeysRules, m_uniqueKeysRules.extractionQuery(),
				relmdConnection, objectSelections, m_uniqueKeysRules.objectSelectionsInclusionCollection(), this, parentCatalogSchemaHandler,
				this, m_vendorType);
        }
        return summary;

	}
	
	/**
	 * This method is called when the object processing is done.
	 */
	public void done() {
		// Sends the last pending key to the handler.
		handleParentObjectChanged();
	}
	
	private SchemaChildLevelExtraction m_schemaChildLevelExtraction = null; 
	/**
	 * This method is called when the extraction is cancelled.
	 */
	public void cancel() {
		// Null before the first run; there is nothing to stop then.
		if( m_schemaChildLevelExtraction != null) {
			m_schemaChildLevelExtraction.cancel();
		}
	}

	/**
	 * This method is called by the extraction code when the parent object has changed.
	 */
	public void handleParentObjectChanged() {
		// Flushes the last key still being built, since the last row of a result set never
		// triggers a name change in handleResultSetRecord. Clearing the field keeps a later call
		// from handing the same key on twice.
		if( m_currentUniqueKey != null ) {
			m_uniqueKeyHandler.handleUniqueKey( m_currentUniqueKey );
			m_currentUniqueKey = null;
		}
	}

	/**
	 * This method is called when a record is ready to process in the unique keys result set.
	 */
	public void handleResultSetRecord( VendorAccessResultSetValues resultSetValueRetrieval ) {
		// store refColumn data in column ref element
		String refColumnName = resultSetValueRetrieval.stringValue(
							m_uniqueKeysRules.refColumnRules().refColumnNameRecordIndex());
		String uniqueKeyName = resultSetValueRetrieval.stringValue(
				m_uniqueKeysRules.uniqueKeyNameRecordIndex());
		
		// Rows arrive grouped by key name: a change of name (or the first row) closes the current
		// key. Each row adds one column reference to the open key, so a key spanning three rows
		// gets three column references before it is handed on.
		if(  m_currentUniqueKey == null || !( uniqueKeyName.equals( m_currentUniqueKey.objectName())) ) {
		
			// new unique key starting, so flush the current unique key
			if( m_currentUniqueKey != null ) {
				// The finished key is handed to the handler only here or in
				// handleParentObjectChanged; once replaced without this call, its column
				// references would be lost.
				m_uniqueKeyHandler.handleUniqueKey( m_currentUniqueKey );
			}
			
			// setup current unique key for new entry
			String uniqueKeyDesc = resultSetValueRetrieval.stringValue(
									m_uniqueKeysRules.descriptionRecordIndex());
			m_currentUniqueKey = new UniqueKeyElem( m_uniqueKeysRules, uniqueKeyDesc, uniqueKeyName );
		}
		
		ColumnRefElement columnRef;
		Collection<UniqueKeyColumnRef> exportedUniqueKeyRefCollection;
		 
		//	add current database vendor-specific key ref data to current unique key
		if ( null != m_vendorType && m_vendorType.toString().indexOf("generic") != -1) {
			columnRef = new ColumnRefElement ( "uniqueKeyColumnRef", refColumnName);
			exportedUniqueKeyRefCollection = m_currentUniqueKey.uniqueKeyColumnRefsCollection();
			exportedUniqueKeyRefCollection.add( columnRef);
	   	  }
	  else  {
		   // add the current key ref data to the current unique key
		   columnRef = new ColumnRefElement (
					"uniqueKeyColumnRef", resultSetValueRetrieval,
					m_uniqueKeysRules.refColumnRules());
		   exportedUniqueKeyRefCollection = m_currentUniqueKey.uniqueKeyColumnRefsCollection();
                   exportedUniqueKeyRefCollection.add( columnRef );
	    }
   }

	
	/**
	 * Extract the unique keys from the relational database.  Each returned value is placed in 
	 * its metadata object and returned one at a time to the handler.
	 * 
	 * @param connection
	 *            Vendor access connection to use for data access
	 * @param extractionRules
	 *            Extraction rules to use
	 * @param objectSelections
	 *            Selection choices to use
	 * @param modelElementHandler
	 *            Handler for unique key values
	 * @return Summary of the extraction
	 */
	public ImportSummary run(VendorAccessConnection connection, MetadataImportRules extractionRules,
			MetadataObjectSelections objectSelections, MetadataElementHandler modelElementHandler) {
		// A single element handler takes all three roles: key handler, parent table handler and
		// parent catalog/schema handler.
		return run(connection, extractionRules.uniqueKeysImportRules(),
				objectSelections, modelElementHandler,
				modelElementHandler, modelElementHandler);
	}
	public void setVendorType( Database.EVendorType vendorType) {
		m_vendorType = vendorType;
	}
	public void setRawVendorType( Database.EVendorType rawVendorType) {
		m_rawVendorType = rawVendorType;
	}
		/**
	 * @return the m_qualifierList
	 */
	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList() {
		return m_qualifierList;
	}
	/**
	 * @param qualifierList the m_qualifierList to set
	 */
	public void setQualifierList(ArrayList<QualifierList.CatalogSchemaPath> qualifierList) {
		this.m_qualifierList = qualifierList;
	}
	/**
	 * @return the m_qualifiedCatalogSchema
	 */
	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema() {
		return m_qualifiedCatalogSchema;
	}
	/**
	 * @param qualifiedCatalogSchema the m_qualifiedCatalogSchema to set
	 */
	public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
		this.m_qualifiedCatalogSchema = qualifiedCatalogSchema;
	}
		/**
		 * Walks catalog, schema and table selections down to single table names and reads the
		 * primary keys of each table. The SQLException in the catch ends the walk at the first
		 * failure, and the summary as built so far is returned.
		 */
		private ExtractionSummary  runUniqueKeysImportGeneric( Connection connection, 
				MetadataObjectSelections metadataObjectSelections,	
				Handler< SchemaPath> parentCatalogSchemaHandler,
				QueryObjectChildIndexes queryObjectChildRules,
				VendorAccessResultSetHandler resultSetHandler) {
	String className = this.getClass().getName();
	ExtractionSummary summary = new ExtractionSummary( className );
	summary.start();
	
	Relmd relmd = RelmdGateway.relmd();
	MetadataToolkit metadataToolkit = relmd.metadataToolkit();
	 m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
	 
	SelectionChoice<CatalogSelection, AllCatalogsSelection> catalogSelections = metadataObjectSelections
	.catalogSelections();

	boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(
			catalogSelections);

	 ResultSet rsTables = null;  
	 
	 // now dig down into the catalog level
		try {
			DatabaseMetaData md = connection.getMetaData();
	        TableTypeMapper tableTypeMapper = new TableTypeMapper( md );
			// With all catalogs selected every table is listed with a null catalog and schema. The
			// lookup for each table then uses the catalog and schema names left over in the
			// fields, which are null unless set earlier.
			if( bAllCatalogsSelected ) {
		             // Adaptor metadata takes the mapped table type list; other drivers get the
		             // default table types.
		             if ( md instanceof IAdaptorDBMetadata)
		                rsTables = md.getTables(null, null, null, tableTypeMapper.getListOfTable_TableTypes());
		    	     else
		                rsTables = md.getTables(null, null, null, tableTypeMapper.defaultTable_tableTypes);
		             // Table names are collected first and the result set is closed before any key
		             // query runs, so two metadata result sets are never open on the connection at
		             // once.
		             ArrayList<String> tableNames = new ArrayList<String> ();
				while (rsTables != null && rsTables.next()) {
					String tableName = rsTables.getString(TABLE_NAME_INDEX);
					tableNames.add(tableName);
				}
				//Close the result set
				if (rsTables != null)
					rsTables.close();
				for (String tableName : tableNames) {
					summary = getUniqueKeysGeneric( connection, tableName, summary, parentCatalogSchemaHandler, 
							 queryObjectChildRules, resultSetHandler);
				}
			}	else {
				ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();
				// An empty catalog selection means the schemas are chosen directly, without a
				// catalog.
				if (selectedCatalogs.isEmpty()) { 
					SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections = 
						metadataObjectSelections.schemaSelections();
					handleSchemaSelections( connection, schemaSelections, summary,
							parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
				} else {
				// catalog is not null, so start there as the new root
					Iterator<CatalogSelection> catalogCollectionIter =
						selectedCatalogs.iterator();
					while( catalogCollectionIter.hasNext() ) {
						CatalogSelection selectedCatalog = catalogCollectionIter.next();
						
						// Held in a field because handleSchemaSelections and getUniqueKeysGeneric
						// read the catalog from there rather than from a parameter.
						m_catalogName = selectedCatalog.objectName();
						SelectionChoice<SchemaSelection, AllSchemasSelection>
								schemaSelections = selectedCatalog.schemaSelections();
						handleSchemaSelections( connection, schemaSelections, summary,
								parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
					}
				}
			}

		} catch (SQLException e) {
			// errors are ignored; the summary gathered so far is returned
		}
		return summary;
	}
	
	/**
	 * Reads keys for the tables under the given schema selections, inside the catalog held in
	 * m_catalogName.
	 */
	private ExtractionSummary handleSchemaSelections(Connection connection,
									SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections,
									ExtractionSummary summary,
									Handler<SchemaPath> parentCatalogSchemaHandler,
									QueryObjectChildIndexes queryObjectChildRules,
									VendorAccessResultSetHandler resultSetHandler ) {
	boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);
	try {

		// schema is not null, so start there as the new root
		DatabaseMetaData md = connection.getMetaData();
        TableTypeMapper tableTypeMapper = new TableTypeMapper( md );
		ResultSet rsTables = null;
		
		if ( bAllSchemaSelected ) {
            if ( md instanceof IAdaptorDBMetadata)
              rsTables = md.getTables(m_catalogName, null, null, tableTypeMapper.getListOfTable_TableTypes());
		     else
	          rsTables = md.getTables(m_catalogName, null, null, tableTypeMapper.defaultTable_tableTypes);
			// Unlike the other listings, this one queries keys while the table result set is still
			// open and never closes it.
			while( rsTables != null && rsTables.next() ) {
				String tableName = rsTables.getString(TABLE_NAME_INDEX);
				m_schemaName = rsTables.getString("TABLE_SCHEM");
				summary = getUniqueKeysGeneric( connection, tableName, summary, 
						parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler );
			 }
			
		} else  {
			ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections
			.selectedObjects();
	        if( null != selectedSchemas ) {
			    EscapeObjectName escapeObject = new EscapeObjectName(md);
				Iterator<SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
				while( schemaCollectionIter.hasNext() ) {
					SchemaSelection selectedSchema = schemaCollectionIter.next();
					m_schemaName = selectedSchema.objectName();
					QualifierList.CatalogSchemaPath cs = getQualifiedCatalogSchema();
					// An empty catalog or schema name from the selection is replaced by the
					// qualified catalog and schema when one has been set.
					if ( null != m_catalogName && m_catalogName.isEmpty() && null != cs && null != cs.getCatalog())
					     m_catalogName = cs.getCatalog();
					if ( null != m_schemaName && m_schemaName.isEmpty() && null != cs && null != cs.getSchema())
					     m_schemaName = cs.getSchema();
					// The schema name is escaped because getTables treats it as a search pattern;
					// the table lookup in getUniqueKeysGeneric passes the raw name.
					String escapedSchemaName = escapeObject.escape(m_schemaName);
					SelectionChoice<TableSelection, AllTablesSelection> tableSelections =
							selectedSchema.tableSelections();
					boolean bAllTablesSelected = m_objectSelectionsToolkit.allSelected(tableSelections);
					if (bAllTablesSelected) {
			             if ( md instanceof IAdaptorDBMetadata)
			                rsTables = md.getTables(m_catalogName, escapedSchemaName, null, tableTypeMapper.getListOfTable_TableTypes());
			    	     else
			                rsTables = md.getTables(m_catalogName, escapedSchemaName, null, tableTypeMapper.defaultTable_tableTypes);
			             ArrayList<String> tableNames = new ArrayList<String> ();
						while (rsTables != null && rsTables.next()) {
							String tableName = rsTables.getString(TABLE_NAME_INDEX);
							tableNames.add(tableName);
						}
						//Close the result set
						if (rsTables != null)
							rsTables.close();
						for (String tableName : tableNames) {
							summary = getUniqueKeysGeneric( connection, tableName, summary, parentCatalogSchemaHandler,
									queryObjectChildRules, resultSetHandler);
						}
					} else
						{
							ReferenceableSet<TableSelection> selectedTables = 
								tableSelections.selectedObjects();
						if(  null != selectedTables ) {
							Iterator<TableSelection> tableCollectionIter = 
									selectedTables.iterator();
							while( tableCollectionIter.hasNext() ) {
								TableSelection selectedTable = tableCollectionIter.next();
								String tableName = selectedTable.objectName();
							    summary = getUniqueKeysGeneric( connection, tableName, summary, parentCatalogSchemaHandler,
							    		queryObjectChildRules, resultSetHandler);
							}
						}
					}
				}
	        }
		}
	} catch (SQLException e) {
		// errors are ignored; the summary gathered so far is returned
	}
	return summary;
}
	/**
	 * Runs getPrimaryKeys for one table and feeds the rows through the shared result set handling
	 * as the generic vendor. Each call ends by flushing the open key, so keys never carry over
	 * from one table to the next.
	 */
	private ExtractionSummary getUniqueKeysGeneric( Connection connection, String tableName, ExtractionSummary summary,
													Handler<SchemaPath> parentCatalogSchemaHandler,
													QueryObjectChildIndexes queryObjectChildRules,
													VendorAccessResultSetHandler resultSetHandler 		) {
	Statement statement = null;
	ResultSet rsUniqueKeys = null;
	
	try {
		DatabaseMetaData md = connection.getMetaData();
		statement = connection.createStatement();
		// Empty names become null, which for getPrimaryKeys means the catalog or schema is left
		// out of the search. This changes the fields, so later tables in the same run also see
		// null.
		if( m_catalogName != null && m_catalogName.isEmpty() )
			m_catalogName = null;
		if( m_schemaName != null && m_schemaName.isEmpty() )
			m_schemaName = null;
		rsUniqueKeys = md.getPrimaryKeys(m_catalogName, m_schemaName, tableName);
		RelmdResultSet relmdResultSet = new RelmdResultSet( statement, rsUniqueKeys, m_vendorAccessHandler);
		summary = m_schemaChildLevelExtraction.handleResultSet( parentCatalogSchemaHandler, queryObjectChildRules,
				summary, relmdResultSet, this, resultSetHandler, Database.EVendorType.generic );		} 
	catch (SQLException e) {
		// errors are ignored; the summary gathered so far is returned
	}finally {
		// The result set and statement are closed even after an SQLException.
		m_schemaChildLevelExtraction.close(rsUniqueKeys, statement);
	}
	// Flushes the last key of this table before the next table starts.
	done();
	return summary;
}

}
