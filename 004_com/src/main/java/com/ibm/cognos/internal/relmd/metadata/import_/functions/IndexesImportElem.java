/*
 * Imports database index metadata by turning index-info rows into Index elements and handing each
 * finished one to an IndexHandler. run chooses a path from the vendor type set beforehand. For
 * genericHive it returns an unstarted ExtractionSummary and extracts nothing. For other vendor
 * types whose name contains "generic", it walks the catalog, schema and table selections with JDBC
 * DatabaseMetaData and reads getIndexInfo one table at a time. For every other vendor type,
 * including null, it hands the work to a SchemaChildLevelExtraction. In both working paths, rows
 * come back through handleResultSetRecord, which joins consecutive rows with the same index name
 * into one Index, while handleParentObjectChanged and done hand over the index still being built.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata._schema.ExternalSchemaReferenceElem;
import com.ibm.cognos.internal.relmd.metadata._schema.IndexElem;
import com.ibm.cognos.internal.relmd.metadata._schema.IndexedColumnRefElem;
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
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.IndexHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.elements.Index;
import com.ibm.norbevia.relmd.metadata._schema.properties.IndexedColumnRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.functions.IndexesImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.IndexesImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefColumnIndexes;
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
import java.util.Collection;
import java.util.Iterator;

public class IndexesImportElem extends ExtractionElement implements VendorAccessResultSetHandler, I_ChildElementHandler, IndexesImport {
	private IndexesImportRules m_indexesRules;
	/**
	 * Index being assembled from consecutive rows; null when nothing is pending, and handed over
	 * when the index name changes or the parent changes.
	 */
	private Index m_currentIndex;
	private IndexHandler m_indexHandler;
	private SchemaChildLevelExtraction m_schemaChildLevelExtraction;
	/**
	 * Read by run to pick the extraction path and by computeIsUniqueValue to choose how the flag
	 * is read; if it was never set, run takes the delegated path.
	 */
	private Database.EVendorType m_vendorType;
	private Database.EVendorType m_rawVendorType;
	/**
	 * Catalog and schema for the generic path, set by the selection walkers and read by
	 * getIndexesGeneric; getIndexesGeneric turns empty strings into null in place, so later tables
	 * see null too.
	 */
	private String m_catalogName;
	private String m_schemaName;

	private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit;
	private Handler<SchemaPath> m_schemaPathHandler;
	private SessionAccess m_sessionAccess;
	/**
	 * Set only on the generic path and passed into every RelmdResultSet built in
	 * getIndexesGeneric.
	 */
	private VendorAccessHandler m_vendorAccessHandler = null;
	/**
	 * In the JDBC getTables result, column 3 is TABLE_NAME.
	 */
	private static final int TABLE_NAME_INDEX = 3;
	/**
	 * Kept for callers through getQualifierList and setQualifierList.
	 */
	ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList = null;
	/**
	 * Supplies the catalog and schema names when a selected name is empty in
	 * handleSchemaSelections.
	 */
	QualifierList.CatalogSchemaPath m_qualifiedCatalogSchema = null;
	
	
	/**
	 * Registers the importIndexes function type; everything needed for a run is filled in by run
	 * itself.
	 */
	public IndexesImportElem() {
		super(ImportMetadataFunction.EImportFunctionType.importIndexes);
		m_catalogName= null;
		m_schemaName = null;
		m_indexesRules = null;
		m_currentIndex = null;
		m_schemaChildLevelExtraction = null;
	}
	
	@Override
	public ImportSummary run(VendorAccessConnection relmdConnection, IndexesImportRules indexesImportRules, MetadataObjectSelections objectSelections, 
			IndexHandler indexHandler, ParentTableHandler parentTableHandler, ParentCatalogSchemaHandler parentCatalogSchemaHandler)
	{
		m_schemaChildLevelExtraction = null;
		m_indexesRules = indexesImportRules;
		m_indexHandler = indexHandler;
		// A new extraction object is made for each run, so cancel reaches the run in progress
		// rather than an earlier one.
		m_schemaChildLevelExtraction = new SchemaChildLevelExtraction(parentTableHandler);
		// The extraction query is used only on the delegated path.
		VendorAccess extractionQuery = m_indexesRules.extractionQuery();
		Relmd relmd = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		SessionToolkit sessionToolkit = relmd.sessionToolkit();
		SessionAccessToolkit sessionAccessToolkit = sessionToolkit.sessionAccessToolkit();
		m_sessionAccess = sessionAccessToolkit.sessionAccess(relmdConnection);
		Connection jdbcConnection = relmdConnection.jdbcConnection();
		ImportSummary summary = null;
		// genericHive gets a summary that is never started and nothing is extracted.
		if(null != m_vendorType && m_vendorType == Database.EVendorType.genericHive) {
			String className = this.getClass().getName();
			summary = new ExtractionSummary(className);
		} else if (m_vendorType != null && m_vendorType.toString().indexOf("generic") != -1) {
			VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
			VendorAccessResultSetHandler resultSetHandler = this;
			m_vendorAccessHandler = vendorAccessResults.vendorAccessHandler();			
			m_schemaPathHandler = metadataToolkit.contextHandler(parentCatalogSchemaHandler);
			summary = runIndexesImportGeneric(jdbcConnection, objectSelections, m_schemaPathHandler, m_indexesRules, resultSetHandler);
		} else {
			// This object is passed both as the child element handler and as the result-set
			// handler, so rows come back to handleResultSetRecord.
			summary = m_schemaChildLevelExtraction.run(relmdConnection.jdbcConnection(), m_indexesRules,
					extractionQuery,
					relmdConnection,
					objectSelections,
					m_indexesRules.objectSelectionsInclusionCollection(),
					this, parentCatalogSchemaHandler, this, m_vendorType);
		}
		return summary;
	}
	
	@Override
	public ImportSummary run(VendorAccessConnection relmdConnection, MetadataImportRules metadataImportRules, MetadataObjectSelections objectSelections,
		MetadataElementHandler modelElementHandler)
	{
		// One MetadataElementHandler serves as the index handler, the parent-table handler and the
		// parent catalog/schema handler.
		return run(relmdConnection, metadataImportRules.indexesImportRules(), objectSelections,
				modelElementHandler, modelElementHandler, modelElementHandler);
	}

	public IndexesImportRules indexesImportRule() {
		return m_indexesRules;
	}

	@Override
	public void done()
	{
		// Hands over the last index built, because no later name change will trigger it.
		handleParentObjectChanged();
	}

	@Override
	public void cancel() {
		// Calling cancel before any run has created an extraction does nothing.
		if(m_schemaChildLevelExtraction != null) {
			m_schemaChildLevelExtraction.cancel();
		}
	}

	@Override
	public void handleResultSetRecord(
			VendorAccessResultSetValues resultSetValueRetrieval)
	{
		// Rows without an index name are skipped; for example, JDBC getIndexInfo statistic rows
		// have a null INDEX_NAME.
		String indexName = resultSetValueRetrieval.stringValue(m_indexesRules.indexNameRecordIndex());
		if(indexName == null || indexName.equals("")) {
			return;
		}
		// A new index name starts a new index; the previous one is handed over first
		if(m_currentIndex == null ||
				!indexName.equals( m_currentIndex.objectName()))
		{		
			if(m_currentIndex != null) {
				m_indexHandler.handleIndex(m_currentIndex);
			}
			// Catalog, schema, table, description, uniqueness and storage type are read only from
			// the first row of each index; later rows add only columns.
			int parentCatalogNameRecordIndex = m_indexesRules.parentCatalogNameRecordIndex();
			String m_catalog = resultSetValueRetrieval.stringValue(parentCatalogNameRecordIndex);
			int parentSchemaNameRecordIndex = m_indexesRules.parentSchemaNameRecordIndex();
			String m_schema = resultSetValueRetrieval.stringValue(parentSchemaNameRecordIndex);
			RefColumnIndexes refColumnRules = m_indexesRules.refColumnRules();
			ExternalSchemaReferenceElem externalSchemaReference = new ExternalSchemaReferenceElem(
					null,
					m_catalog,
					m_schema,
					resultSetValueRetrieval, 
					refColumnRules);
			int refQueryObjectRecordIndex =  refColumnRules.refQueryObjectRecordIndex();
			String tableName = resultSetValueRetrieval.stringValue(refQueryObjectRecordIndex);
			int descriptionRecordIndex = m_indexesRules.descriptionRecordIndex();
			String description = resultSetValueRetrieval.stringValue(descriptionRecordIndex);
			boolean computeIsUniqueValue = computeIsUniqueValue(resultSetValueRetrieval);
			Index.EStorageType computeStorageTypeValue = computeStorageTypeValue(resultSetValueRetrieval);
			m_currentIndex = new IndexElem(indexName, description, 
					computeIsUniqueValue,
					computeStorageTypeValue,
					externalSchemaReference,
					tableName);
		}
		 // Every row, including the one that started the index, adds one indexed column reference.
		 IndexedColumnRefElem columnRef = new IndexedColumnRefElem(resultSetValueRetrieval, m_indexesRules);
		 Collection<IndexedColumnRef> indexedColumnRefCollection = m_currentIndex.indexedColumnRefsCollection();
		 indexedColumnRefCollection.add(columnRef);
	}

	@Override
	public void handleParentObjectChanged() {
		// Clearing the field after hand-over means a second call does nothing and the next row
		// starts a new index.
		if(m_currentIndex != null) {
			m_indexHandler.handleIndex(m_currentIndex);
			m_currentIndex = null;
		}
	}
	
	private boolean computeIsUniqueValue(VendorAccessResultSetValues resultSetValueRetrieval) {
		// For generic vendors the extracted flag is read the other way round: a true-like value means non-unique
		String extractedIsUniqueValue = resultSetValueRetrieval.stringValue(m_indexesRules.isUniqueRecordIndex());
		// Example: "1" gives true on the normal branch and false on the generic branch; a null
		// value gives false on both branches.
		if(null != m_vendorType && m_vendorType.toString().indexOf("generic") != -1) {
			return !(null == extractedIsUniqueValue || extractedIsUniqueValue.startsWith("T") || 	extractedIsUniqueValue.startsWith("t") ||
					extractedIsUniqueValue.startsWith("Y") ||	extractedIsUniqueValue.startsWith("y") ||  extractedIsUniqueValue.startsWith("1"));
		}
		else {
			return (null != extractedIsUniqueValue && (extractedIsUniqueValue.startsWith("T") || 
				extractedIsUniqueValue.startsWith("t") || 
				extractedIsUniqueValue.startsWith("Y") ||
				extractedIsUniqueValue.startsWith("y") || 
				extractedIsUniqueValue.startsWith("1")));
		}
	}
	
	
	private Index.EStorageType computeStorageTypeValue(VendorAccessResultSetValues resultSetValueRetrieval) {
		
		// Codes "0" to "3" map to unknown, regular, hash and clustered; null, empty or any other
		// code such as "7" stays regular.
		String extractedStorageType =  resultSetValueRetrieval.stringValue(m_indexesRules.storageTypeRecordIndex());
		Index.EStorageType realStorageType = Index.EStorageType.regular;
		if(extractedStorageType != null && extractedStorageType.length() > 0) {			
			if(extractedStorageType.equals("0")) {
		    	 realStorageType =  Index.EStorageType.unknown; 
		     } else if(extractedStorageType.equals("1")) {
		    	 realStorageType =  Index.EStorageType.regular;
		     } else if(extractedStorageType.equals("2")) {
		    	 realStorageType =  Index.EStorageType.hash;
		     } else if(extractedStorageType.equals("3")) {
		    	 realStorageType =  Index.EStorageType.clustered;
		     }
		}
		return realStorageType;
	}
	
	@Override
	public void setVendorType(Database.EVendorType vendorType) {
		// Must be set before run, because run and computeIsUniqueValue both read it.
		m_vendorType = vendorType;
		
	}
	
	@Override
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
	public void setQualifiedCatalogSchema(
			QualifierList.CatalogSchemaPath qualifiedCatalogSchema) {
		m_qualifiedCatalogSchema = qualifiedCatalogSchema;
		
	}
	
	
	/**
	 * Walks the selections and calls getIndexesGeneric once per table, returning the summary
	 * started here.
	 */
	private ExtractionSummary runIndexesImportGeneric(Connection connection, MetadataObjectSelections metadataObjectSelections,  
			Handler<SchemaPath> parentCatalogSchemaHandler,
			QueryObjectChildIndexes queryObjectChildRules,
			VendorAccessResultSetHandler resultSetHandler) {

		String className =this.getClass().getName();
		ExtractionSummary summary = new ExtractionSummary(className);
		summary.start();
		Relmd relmd = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		SelectionChoice<CatalogSelection,AllCatalogsSelection> catalogSelections = metadataObjectSelections.catalogSelections() ;
		// When all catalogs are selected, every table is read without a catalog or schema filter.
		boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections) ;
		try {
			String tableName;
			DatabaseMetaData md = connection.getMetaData();  
			TableTypeMapper tableTypeMapper = new TableTypeMapper(md);
			ResultSet rsTables = null;
			/*
			 * All objects selected
			 */
			if(bAllCatalogsSelected) {
				// Adaptor metadata gets the mapper's table-type list; other drivers get the
				// mapper's default table types.
				if(md instanceof IAdaptorDBMetadata) {
					rsTables = md.getTables(null, null, null, tableTypeMapper.getListOfTable_TableTypes());
				} else {
					rsTables = md.getTables(null, null, null, tableTypeMapper.defaultTable_tableTypes);
				}
				/*
				 * Index info is read per table, so the table names are collected first
				 */
				ArrayList<String> tableNames = new ArrayList<String>();
				while(rsTables!=null && rsTables.next()) {
					tableName = rsTables.getString(TABLE_NAME_INDEX);
					tableNames.add(tableName); 
				}
				
				// The table result set is closed before any per-table index query opens;
				// m_catalogName and m_schemaName keep their current values, which are null on a
				// fresh instance.
				if(rsTables != null){
					rsTables.close();  
				}
				for (String tableName2 : tableNames) {
					summary = getIndexesGeneric(connection, tableName2, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);					
				}
			} else {
				/*
				 * Filtered selection of objects
				 */
				ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects() ;
				// With no catalogs picked, the top-level schema selections are walked and
				// m_catalogName keeps its current value.
				if(selectedCatalogs.isEmpty()) {
					SelectionChoice<SchemaSelection,AllSchemasSelection> schemaSelections = metadataObjectSelections.schemaSelections() ;
					handleSchemaSelections(connection, schemaSelections, summary,
							parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
				} else {
					Iterator <CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
					while(catalogCollectionIter.hasNext()) {
						CatalogSelection selectedCatalog = catalogCollectionIter.next();
						// Each catalog name is set before its schemas are walked, because
						// getIndexesGeneric reads the field and not a parameter.
						m_catalogName = selectedCatalog.objectName();
						SelectionChoice<SchemaSelection,AllSchemasSelection> schemaSelections = selectedCatalog.schemaSelections() ;
						handleSchemaSelections(connection, schemaSelections, summary,
								parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
					}
				}
			}

		}catch(SQLException e) {
		}

		return summary;
	}

	private ExtractionSummary handleSchemaSelections(Connection connection,
			SelectionChoice<SchemaSelection,AllSchemasSelection> schemaSelections, ExtractionSummary summary,
			Handler<SchemaPath> parentCatalogSchemaHandler, QueryObjectChildIndexes queryObjectChildRules,
			VendorAccessResultSetHandler resultSetHandler) {
		// The same summary object is passed through every call and also returned.
		boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);
		ResultSet rsTables = null;
		String tableName;
		try {
			DatabaseMetaData md = connection.getMetaData();
			TableTypeMapper tableTypeMapper = new TableTypeMapper(md);
			if(bAllSchemaSelected) {
				if(md instanceof IAdaptorDBMetadata) {
					// With all schemas selected, m_schemaName is taken from each table row
					// below, so getIndexesGeneric uses the table's own schema.
					rsTables = md.getTables(m_catalogName, null, null, tableTypeMapper.getListOfTable_TableTypes());
				} else { 
					rsTables = md.getTables(m_catalogName, null, null, tableTypeMapper.defaultTable_tableTypes );
				}
				
				// Each table row supplies its own schema, so getIndexInfo is filtered by the
				// schema the table belongs to.
				while(rsTables!=null && rsTables.next()) {
					tableName = rsTables.getString(TABLE_NAME_INDEX);
					m_schemaName = rsTables.getString("TABLE_SCHEM");

					summary = getIndexesGeneric(connection, tableName, summary,
							parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
				}				
			} else {
				ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections.selectedObjects() ;
				if(null != selectedSchemas) { 
					// The schema argument of getTables is a search pattern, so the name is escaped
					// for that call only; getIndexInfo gets the plain m_schemaName.
					EscapeObjectName escapeObject = new EscapeObjectName(md);

					Iterator <SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
					while(schemaCollectionIter.hasNext()) {
						SchemaSelection selectedSchema = schemaCollectionIter.next();
						m_schemaName = selectedSchema.objectName();

						// Empty names fall back to the qualified catalog/schema
						QualifierList.CatalogSchemaPath cs = getQualifiedCatalogSchema();
						// Only an empty name is replaced, and only when the qualified
						// catalog/schema has a value; a null name stays null.
						if (null != m_catalogName && m_catalogName.isEmpty()) {
							if (null != cs && null != cs.getCatalog())
								m_catalogName = cs.getCatalog();
						}
						if (null != m_schemaName && m_schemaName.isEmpty()) {
							if (null != cs && null != cs.getSchema())
								m_schemaName = cs.getSchema();
						}
						
						String escapedSchemaName = escapeObject.escape(m_schemaName);
						SelectionChoice<TableSelection,AllTablesSelection>tableSelections = selectedSchema.tableSelections() ;
						boolean bAllTablesSelected = m_objectSelectionsToolkit.allSelected(tableSelections);
						// When all tables are selected, the schema's tables are listed with
						// getTables; otherwise the selected table names are used as given.
						if(bAllTablesSelected) {
							if(md instanceof IAdaptorDBMetadata) {
								rsTables = md.getTables(m_catalogName, escapedSchemaName, null, tableTypeMapper.getListOfTable_TableTypes());
							} else {
								rsTables = md.getTables(m_catalogName, escapedSchemaName, null, tableTypeMapper.defaultTable_tableTypes );
							}
							while(rsTables!=null && rsTables.next()) {								
								tableName = rsTables.getString(TABLE_NAME_INDEX);
								summary = getIndexesGeneric(connection, tableName, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
							}							
						}
						else {		
							ReferenceableSet <TableSelection> selectedTables = tableSelections.selectedObjects() ;
							// Selected table names go straight to getIndexGeneric without checking
							// them against getTables.
							if(null != selectedTables) {
								Iterator <TableSelection> tableCollectionIter = selectedTables.iterator();
								while(tableCollectionIter.hasNext()) {
									TableSelection selectedTable = tableCollectionIter.next();
									tableName = selectedTable.objectName();
									summary = getIndexesGeneric(connection, tableName, summary, parentCatalogSchemaHandler, queryObjectChildRules, resultSetHandler);
								}
							}
						}
					}						
				}
			}
		}catch(SQLException e) {

		}
		return summary;
	}


	/**
	 * Reads the index info of one table in the current catalog and schema and passes it to the extraction.
	 */
	private ExtractionSummary getIndexesGeneric(Connection connection, String tableName, ExtractionSummary summary, 
			Handler<SchemaPath> parentCatalogSchemaHandler, QueryObjectChildIndexes queryObjectChildRules,
			VendorAccessResultSetHandler resultSetHandler) throws SQLException {
		DatabaseMetaData md;
		try {
			md = connection.getMetaData();  
			Statement statement = connection.createStatement();
			// In getIndexInfo an empty string means objects without a catalog or schema, while
			// null means no filter, so empty names are widened to null.
			if(null !=  m_catalogName && m_catalogName.isEmpty() )m_catalogName = null;
			if(null != m_schemaName && m_schemaName.isEmpty()) m_schemaName = null;
			// unique=false asks for all indexes, not just unique ones; approximate=true lets the
			// driver return values that may be approximate.
			ResultSet rsIndexes = md.getIndexInfo(m_catalogName, m_schemaName, tableName, false, true);
			RelmdResultSet relmdResultSet = new RelmdResultSet(statement, rsIndexes, m_vendorAccessHandler );	
			// handleResultSet feeds each row to handleResultSetRecord through the given handler,
			// with the vendor type fixed to generic.
			summary = m_schemaChildLevelExtraction.handleResultSet(parentCatalogSchemaHandler, queryObjectChildRules, 
					summary, relmdResultSet,  this, resultSetHandler, Database.EVendorType.generic);	
			
		} catch (SQLException e) {
		}
		
		// Handing over the pending index after each table means the next table's rows start a new
		// index, even if they use the same index name.
		done();		
		return summary;
	}
}
