/*
 * Imports foreign keys for the selected catalogs, schemas and tables, and hands each finished key
 * to a ForeignKeyHandler. run picks one of three paths from the vendor type set beforehand. A Hive
 * source yields an empty summary. Other generic sources walk the JDBC DatabaseMetaData table by
 * table and call getImportedKeys. All other sources run the vendor extraction query through
 * SchemaChildLevelExtraction. In both live paths every result row comes back through
 * handleResultSetRecord, which builds the current key in m_currentForeignKey until
 * handleParentObjectChanged or done passes it on.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.functions;

import com.ibm.cognos.internal.relmd.metadata._schema.ColumnRefElement;
import com.ibm.cognos.internal.relmd.metadata._schema.ExternalSchemaReferenceElem;
import com.ibm.cognos.internal.relmd.metadata._schema.ForeignKeyElem;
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
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentTableHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.ForeignKeyHandler;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.elements.ForeignKey;
import com.ibm.norbevia.relmd.metadata._schema.properties.ExportedColumnRef;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportRules;
import com.ibm.norbevia.relmd.metadata.import_.functions.ForeignKeysImport;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportMetadataFunction;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.rules.ForeignKeysImportRules;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.QueryObjectChildIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefColumnIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.RefUniqueKeyIndexes;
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
import java.util.Objects;

/**
 * Import function that extracts foreign keys, either through the vendor extraction query or,
 * for generic sources, through the JDBC database metadata.
 */
public class ForeignKeysImportElem extends ExtractionElement
						implements 	ImportMetadataFunction,
									VendorAccessResultSetHandler,
									I_ChildElementHandler,
									ForeignKeysImport
{
	/**
	 * Receives each completed foreign key and also supplies the parent table that is searched for
	 * an existing key; run sets it, so no record may arrive before run.
	 */
	private ForeignKeyHandler m_foreignKeyHandler = null;
	/**
	 * Key that incoming rows are added to; null before the first row and after each flush by
	 * handleParentObjectChanged.
	 */
	private ForeignKey m_currentForeignKey = null;
	/**
	 * Rules giving the record indexes read for every row in handleResultSetRecord, and the
	 * extraction query and inclusion collection used by run.
	 */
	private ForeignKeysImportRules m_foreignKeysRules = null;
	/**
	 * Created anew in each run call because it needs that call's parent table handler; while it is
	 * still null, cancel does nothing.
	 */
	private SchemaChildLevelExtraction m_schemaChildLevelExtraction = null;
	/**
	 * Chooses the import path in run and the index rules and column reference form in
	 * handleResultSetRecord; when it is null, run takes the vendor query path.
	 */
	private Database.EVendorType m_vendorType = null;
	private Database.EVendorType m_rawVendorType = null;
	/**
	 * Catalog and schema passed to getImportedKeys; the selection walk sets them before each call
	 * instead of passing them as parameters, and getForeignKeysGeneric turns empty names into
	 * null.
	 */
	private String m_catalogName = null;
	private String m_schemaName  = null;
	private MetadataObjectSelectionsToolkit m_objectSelectionsToolkit = null;
	private Handler<SchemaPath> m_schemaPathHandler = null;
	private SessionAccess m_sessionAccess = null;
	/**
	 * Vendor access handler from the session's results, given to every RelmdResultSet that wraps a
	 * generic getImportedKeys result.
	 */
	private VendorAccessHandler m_vendorAccessHandler = null;
	/**
	 * Column 3 of a JDBC getTables result is TABLE_NAME.
	 */
	private final static int TABLE_NAME_INDEX = 3;
	
	//list of catalog schema objects that is used to match exported result table model
	ArrayList<QualifierList.CatalogSchemaPath> m_qualifierList = null;
	/**
	 * Read in handleSchemaSelections to replace an empty catalog or schema name taken from the
	 * selection.
	 */
	QualifierList.CatalogSchemaPath m_qualifiedCatalogSchema = null;

	public ForeignKeysImportElem(){
		super(EImportFunctionType.importForeignKeys);
		// The extraction helper needs the parent table handler passed to run, so it is only
		// created there.
		m_schemaChildLevelExtraction = null;
	}

	@Override
	public ImportSummary run( VendorAccessConnection relmdConnection,
								ForeignKeysImportRules foreignKeysImportRules,
								MetadataObjectSelections objectSelections,
								ForeignKeyHandler foreignKeyHandler,
								ParentTableHandler parentTableHandler,
								ParentCatalogSchemaHandler parentCatalogSchemaHandler)
	{
		// Both fields must be set before any record arrives, since handleResultSetRecord and
		// handleParentObjectChanged use them for every row.
		m_foreignKeyHandler = foreignKeyHandler;
		m_foreignKeysRules = foreignKeysImportRules;

		VendorAccess extractionQuery = m_foreignKeysRules.extractionQuery();
		Collection< ? extends ObjectSelectionsInclusion> objectSelectionsInclusionCollection =
															m_foreignKeysRules.objectSelectionsInclusionCollection();

		m_schemaChildLevelExtraction = new SchemaChildLevelExtraction( parentTableHandler );

		//get an instance of the session access
		Relmd relmd = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		SessionToolkit sessionToolkit = relmd.sessionToolkit();
		SessionAccessToolkit sessionAccessToolkit = sessionToolkit.sessionAccessToolkit();
		// The session access is kept because the generic path takes its vendor access results and
		// handler from it.
		m_sessionAccess = sessionAccessToolkit.sessionAccess(relmdConnection);


		//execute first import function
		ImportSummary summary = null;

		Connection jdbcConnection = relmdConnection.jdbcConnection();

		// Hive sources return an empty summary, other generic sources use the JDBC metadata
		if (null != m_vendorType && m_vendorType == Database.EVendorType.genericHive){	
			// The summary is created but no query runs, so no key reaches the foreign key handler.
			String className = this.getClass().getName();
			summary =  new ExtractionSummary(className);
		}
		else if (null != m_vendorType && (m_vendorType.toString().indexOf("generic") != -1)) {
			VendorAccessResults vendorAccessResults = m_sessionAccess.vendorAccessResults();
			VendorAccessResultSetHandler resultSetHandler = this;
			m_vendorAccessHandler = vendorAccessResults.vendorAccessHandler();
			m_schemaPathHandler = metadataToolkit.contextHandler(parentCatalogSchemaHandler);

			summary = runForeignKeysImportGeneric(jdbcConnection,
									objectSelections,
									m_schemaPathHandler,
									m_foreignKeysRules,
									resultSetHandler);

		} else {

			// This object is passed both as the record handler and as the child element handler,
			// so the extraction calls handleResultSetRecord for rows and handleParentObjectChanged
			// when the parent table changes.
			summary = m_schemaChildLevelExtraction.run(	relmdConnection.jdbcConnection(),
														m_foreignKeysRules,
														extractionQuery,
														relmdConnection,
														objectSelections,
														objectSelectionsInclusionCollection,
														this, // results handler
														parentCatalogSchemaHandler,
														this, // parent table handler,
														m_vendorType);
		}

		return summary;
	}


	@Override
	public ImportSummary run(VendorAccessConnection relmdConnection,
							MetadataImportRules metadataImportRules,
							MetadataObjectSelections objectSelections,
							MetadataElementHandler modelElementHandler)
	{
		// The single element handler serves as key, parent table and parent catalog schema
		// handler; this compiles only because MetadataElementHandler is a subtype of all three.
		return run( relmdConnection,
					metadataImportRules.foreignKeysImportRules(),
					objectSelections,
					modelElementHandler,
					modelElementHandler,
					modelElementHandler);
	}


	@Override
	public void handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval){

		//get index values
		RefUniqueKeyIndexes importedKeyRules = null;
		RefColumnIndexes exportedColumnsRules = null;

		// Generic rows come from JDBC getImportedKeys, whose columns differ from the vendor query,
		// so separate index rules pick the values.
		if (null != m_vendorType && (m_vendorType.toString().indexOf("generic") != -1)){
			importedKeyRules = m_foreignKeysRules.importedKeyRulesForGeneric();
			exportedColumnsRules = m_foreignKeysRules.exportedColumnsRulesForGeneric();
		} else {
			importedKeyRules = m_foreignKeysRules.importedKeyRules();
			exportedColumnsRules = m_foreignKeysRules.exportedColumnsRules();
		}

		String description = resultSetValueRetrieval.stringValue(m_foreignKeysRules.descriptionRecordIndex());
		String catalog = resultSetValueRetrieval.stringValue(m_foreignKeysRules.parentCatalogNameRecordIndex());
		String schema = resultSetValueRetrieval.stringValue(m_foreignKeysRules.parentSchemaNameRecordIndex());
		String refQueryObject = resultSetValueRetrieval.stringValue(importedKeyRules.refQueryObjectRecordIndex());
		String exportedColumnRef = resultSetValueRetrieval.stringValue(exportedColumnsRules.refColumnNameRecordIndex());
		String foreignKeyName = resultSetValueRetrieval.stringValue(m_foreignKeysRules.foreignKeyNameRecordIndex());
		String importedUniqueKeyRef  = resultSetValueRetrieval.stringValue(importedKeyRules.importedUniqueKeyRefIndex());
		
		//check for an existing foreign key with the same name and imported table on the parent table.
		//if exists populate m_currentForeignKey and use to populate columnRef pair.
		//otherwise proceed as usual.
		if ((m_currentForeignKey == null) || !Objects.equals(foreignKeyName, m_currentForeignKey.objectName())) {

			// A new name means the previous key is complete, so it is handed on before another
			// starts. Example: rows FK_A, FK_A, FK_B give key FK_A with two column references,
			// passed on when the FK_B row arrives.
			if (m_currentForeignKey != null) {
				m_foreignKeyHandler.handleForeignKey(m_currentForeignKey);
			}

			//create the metadata element
			ExternalSchemaReferenceElem externalSchemaReference = new ExternalSchemaReferenceElem( null,
																	catalog, schema, resultSetValueRetrieval, importedKeyRules );

			//check to see that the imported key already existing don't create another instance of the same key.
			boolean bExists = false;
			//possible existing foreign key
			Table table = m_foreignKeyHandler.getParentTable();
			// Reusing a key already held by the parent table stops a second instance being made
			// when rows of one key are not consecutive.
			if (null != table) {
				Collection<ForeignKey> foreignKeys = table.foreignKeysCollection();
				Iterator<ForeignKey> iter = foreignKeys.iterator();
				while(iter.hasNext()){
					ForeignKey foreignKeyInCollection = iter.next();
					String foreignKeyNameInCollection = foreignKeyInCollection.objectName();
					String importedTableInCollection = foreignKeyInCollection.importedTableRef();
					// A match needs both the same key name and the same imported table, so two
					// keys with one name that point at different tables stay separate. The key
					// name may be null.
					if (Objects.equals(foreignKeyNameInCollection, foreignKeyName) && (importedTableInCollection.equals(refQueryObject))){
						m_currentForeignKey = foreignKeyInCollection;
						bExists = true;
						break;
					}

				}
			}

			// Only when no match was found is a new key built from this row's description, name,
			// imported table and unique key reference.
			if (bExists == false) {
				m_currentForeignKey = new ForeignKeyElem(	description,
						foreignKeyName,
						refQueryObject,
						importedUniqueKeyRef,
						externalSchemaReference
						);
			}
		}

		//create the columnRef pair
		ColumnRefElement columnRef = null;
		// Generic rows build the reference from the column name alone; vendor rows let
		// ColumnRefElement read the record through the exported column index rules.
		if (null != m_vendorType && (m_vendorType.toString().indexOf("generic") != -1)){
			columnRef = new ColumnRefElement("exportedColumnRef", exportedColumnRef);
		} else {
			columnRef = new ColumnRefElement("exportedColumnRef", resultSetValueRetrieval, exportedColumnsRules );
		}

		//check if exported column ref exists.
		Collection<ExportedColumnRef> exportedForeignKeyRefCollection = m_currentForeignKey.exportedColumnRefsCollection();
		// A row that repeats a column already on the key adds nothing, so a key reached twice
		// keeps one reference per column.
		boolean bColumnRefExist = bColumnRefExist(columnRef, exportedForeignKeyRefCollection);
		
		if (!bColumnRefExist){
			exportedForeignKeyRefCollection.add(columnRef);
		}
	}
	
	/**
	 * Reports whether any reference in the collection has the new reference's column name; the
	 * loop visits every entry. A null name never matches, so such a reference is always added.
	 * Example: existing ID and CODE, new CODE gives true.
	 */
	private boolean bColumnRefExist(ColumnRefElement columnRef, Collection<ExportedColumnRef> exportedForeignKeyRefCollection) {
		
		boolean bColumnRefExist = false;
		String columnRefName = columnRef.columnName();
		Iterator<ExportedColumnRef> columnRefIter = exportedForeignKeyRefCollection.iterator();
		while(columnRefIter.hasNext()){
			ExportedColumnRef columnRefInCollection = columnRefIter.next();
			String columnName = columnRefInCollection.columnName();
			if ((columnRefName != null) && (columnRefName.equals(columnName))){
				bColumnRefExist = true;
			}
		}
		return bColumnRefExist;
	}

	@Override
	public void handleParentObjectChanged() {
		
		// Hands on the key being built and clears it so the next row starts fresh; with no key in
		// progress this does nothing.
		if (m_currentForeignKey!= null){

			m_foreignKeyHandler.handleForeignKey(m_currentForeignKey);
			m_currentForeignKey = null;
		}
	}

	@Override
	public void done() {

		// Ending a result set flushes the last key the same way a parent change does.
		handleParentObjectChanged();
	}

	@Override
	public void cancel(){
		//if in the SchemaChildLevelExtraction, cancel there.
		if (m_schemaChildLevelExtraction != null){
			// Cancelling is passed to the extraction helper, which is present only after run has
			// been called.
			m_schemaChildLevelExtraction.cancel();
		}
	}

	// Vendor type.
	@Override
	public void setVendorType(Database.EVendorType vendorType)
	{
		// Must be called before run, since run and every record read this field to pick a path.
		m_vendorType = vendorType;
	}

	// Vendor type.
	@Override
	public void setRawVendorType(Database.EVendorType rawVendorType)
	{
		m_rawVendorType = rawVendorType;
	}
	
	//list of catalog/schema objects to match exported result table qualifier.
	@Override
	public ArrayList<QualifierList.CatalogSchemaPath> getQualifierList(){
		// Holds the list given to setQualifierList; this class does not read it elsewhere.
		return m_qualifierList;
	}
	@Override
	public void setQualifierList (ArrayList<QualifierList.CatalogSchemaPath> qualifierList){
		m_qualifierList = qualifierList;
	}
	
	//qualified catalog schema object to resolve unqualified catalog/schema for exported result table
	@Override
	public QualifierList.CatalogSchemaPath getQualifiedCatalogSchema(){
		return m_qualifiedCatalogSchema;
	}
	@Override
	public void setQualifiedCatalogSchema(QualifierList.CatalogSchemaPath qualifiedCatalogSchema){
		m_qualifiedCatalogSchema = qualifiedCatalogSchema;
	}

	//Get foreign keys Generic
	private ExtractionSummary runForeignKeysImportGeneric( Connection connection,
							MetadataObjectSelections metadataObjectSelections,
							Handler<SchemaPath> parentCatalogSchemaHandler,
							QueryObjectChildIndexes queryObjectChildRules,
							VendorAccessResultSetHandler resultSetHandler)
	{
		// Walks the selection tree. When all catalogs are selected, every table comes from
		// getTables with null filters. Otherwise each selected catalog, or with none selected the
		// top-level schema selections, goes to handleSchemaSelections. Each table reached is
		// passed to getForeignKeysGeneric, whose returned summary is carried on.
		String className = this.getClass().getName();
		ExtractionSummary summary =  new ExtractionSummary(className);
		summary.start();

		//get the metadataObjectsSelections  (lists of catalogs, schemas, and tables that were selected by the user)
		Relmd relmd = RelmdGateway.relmd();
		MetadataToolkit metadataToolkit = relmd.metadataToolkit();
		m_objectSelectionsToolkit = metadataToolkit.metadataObjectSelectionsToolkit();
		SelectionChoice<CatalogSelection, AllCatalogsSelection>
							catalogSelections = metadataObjectSelections.catalogSelections();
		// The catalog level decides whether to list every table or to descend into schema
		// selections.
		boolean bAllCatalogsSelected = m_objectSelectionsToolkit.allSelected(catalogSelections);

		try {
			DatabaseMetaData md = connection.getMetaData();

			TableTypeMapper tableTypeMapper = new TableTypeMapper(md);

			//Handle all Catalogs selected.
			if (bAllCatalogsSelected){
				ResultSet rsTables = null;
				// Adaptor metadata supplies its own list of table types; other drivers get the
				// mapper's default list.
				if (md instanceof IAdaptorDBMetadata){
					rsTables = md.getTables(null, null, null, tableTypeMapper.getListOfTable_TableTypes());
				} else {
					rsTables = md.getTables(null, null, null, tableTypeMapper.defaultTable_tableTypes);
				}
				// Names are gathered and the tables cursor closed before any foreign key query
				// starts.
				ArrayList<String> tableNames = new ArrayList<String>();
				while (rsTables != null && rsTables.next()){
					String tableName = rsTables.getString(TABLE_NAME_INDEX);
					tableNames.add(tableName);
				}

				if (rsTables != null) {
					rsTables.close();
				}

				for (String tableName: tableNames){
					summary = getForeignKeysGeneric( connection,
													tableName,
													summary,
													parentCatalogSchemaHandler,
													queryObjectChildRules,
													resultSetHandler);
				}
			}
			else {
				ReferenceableSet<CatalogSelection> selectedCatalogs = catalogSelections.selectedObjects();
				// With no catalog selected, the top-level schema selections are used and
				// m_catalogName keeps its current value.
				if (selectedCatalogs.isEmpty()){
					SelectionChoice<SchemaSelection, AllSchemasSelection>
														schemaSelections = metadataObjectSelections.schemaSelections();
					handleSchemaSelections(	connection,
											schemaSelections,
											summary,
											parentCatalogSchemaHandler,
											queryObjectChildRules,
											resultSetHandler);
				} else {
					//Handle selected catalogs (schemas)
					Iterator<CatalogSelection> catalogCollectionIter = selectedCatalogs.iterator();
					while (catalogCollectionIter.hasNext()){
						CatalogSelection selectedCatalog = catalogCollectionIter.next();
						// Stored in the field so that handleSchemaSelections and
						// getForeignKeysGeneric use it without a parameter.
						m_catalogName = selectedCatalog.objectName();
						// Get the schema selections for this catalog
						SelectionChoice<SchemaSelection, AllSchemasSelection>
															schemaSelections = selectedCatalog.schemaSelections();
						handleSchemaSelections(	connection,
												schemaSelections,
												summary,
												parentCatalogSchemaHandler,
												queryObjectChildRules,
												resultSetHandler);
					}
				}
			}
		} catch (SQLException e) { }

		// An SQLException anywhere in the walk ends it, and the summary built so far is returned.
		return summary;
	}

	private ExtractionSummary handleSchemaSelections(Connection connection,
													SelectionChoice<SchemaSelection, AllSchemasSelection> schemaSelections,
													ExtractionSummary summary,
													Handler<SchemaPath> parentCatalogSchemaHandler,
													QueryObjectChildIndexes queryObjectChildRules,
													VendorAccessResultSetHandler resultSetHandler)
	{
		// The schema level decides between every table in m_catalogName and the selected schemas
		// with their table selections.
		boolean bAllSchemaSelected = m_objectSelectionsToolkit.allSelected(schemaSelections);
		try {
			DatabaseMetaData md = connection.getMetaData();
			TableTypeMapper tableTypeMapper = new TableTypeMapper(md);

			//if all schemas selected, get foreign keys for every table in the catalog
			if (bAllSchemaSelected){
				ResultSet rsTables = null;
				if (md instanceof IAdaptorDBMetadata){
					rsTables = md.getTables(m_catalogName, null, null, tableTypeMapper.getListOfTable_TableTypes());
				} else {
					rsTables = md.getTables(m_catalogName, null, null, tableTypeMapper.defaultTable_tableTypes);
				}
				ArrayList<String> tableNames = new ArrayList<String>();
				ArrayList<String> schemaNames = new ArrayList<String>();
				while (rsTables != null && rsTables.next()){
					String tableName = rsTables.getString(TABLE_NAME_INDEX);
					tableNames.add(tableName);
					// Schema names are kept in a parallel list so each table's getImportedKeys
					// call uses the schema the table was found in.
					schemaNames.add(rsTables.getString("TABLE_SCHEM"));
				}
				if (rsTables != null) {
					rsTables.close();
				}

				for (int i = 0; i < tableNames.size(); i++){
					String tableName = tableNames.get(i);
					// Setting the field per table is how the schema reaches getImportedKeys.
					m_schemaName = schemaNames.get(i);
					summary = getForeignKeysGeneric( connection,
													tableName,
													summary,
													parentCatalogSchemaHandler,
													queryObjectChildRules,
													resultSetHandler);
				}
			} else {
				ReferenceableSet<SchemaSelection> selectedSchemas = schemaSelections.selectedObjects();
				if (null != selectedSchemas){
					// getTables takes a schema pattern, so the name passed there goes through
					// EscapeObjectName; getImportedKeys later takes m_schemaName as it is.
					EscapeObjectName escapeObject = new EscapeObjectName(md);
					Iterator<SchemaSelection> schemaCollectionIter = selectedSchemas.iterator();
					while (schemaCollectionIter.hasNext()){
						SchemaSelection selectedSchema = schemaCollectionIter.next();
						m_schemaName = selectedSchema.objectName();
						QualifierList.CatalogSchemaPath cs = getQualifiedCatalogSchema();
						// An empty catalog or schema name is replaced from the qualified catalog
						// schema when that has a value. Example: schema "" with a qualified schema
						// of SALES makes m_schemaName SALES.
						if (m_catalogName != null && m_catalogName.isEmpty() && null != cs && null != cs.getCatalog()){
							m_catalogName = cs.getCatalog();
						}
						if (m_schemaName != null && m_schemaName.isEmpty() && null != cs && null != cs.getSchema()){
							m_schemaName = cs.getSchema();
						}
						// Get the table (or cube) selections for this schema
						SelectionChoice<TableSelection, AllTablesSelection>
						tableSelections = selectedSchema.tableSelections();

						boolean bAllTablesSelected = m_objectSelectionsToolkit.allSelected(tableSelections);
						
						String escapedSchemaName = escapeObject.escape(m_schemaName);
						
						// handle case where all tables in a schema are selected
						if (bAllTablesSelected){
							ResultSet rsTables = null;
							if (md instanceof IAdaptorDBMetadata){
								rsTables = md.getTables(m_catalogName, escapedSchemaName, null, tableTypeMapper.getListOfTable_TableTypes());
							} else {
								rsTables = md.getTables(m_catalogName, escapedSchemaName, null, tableTypeMapper.defaultTable_tableTypes);
							}
							ArrayList<String> objectNames = new ArrayList<String>();
							while (rsTables != null && rsTables.next()){
								String tableName = rsTables.getString(TABLE_NAME_INDEX);
								objectNames.add(tableName);
							}
							if (rsTables != null) {
								rsTables.close();
							}

							for (String tableName: objectNames){
								summary = getForeignKeysGeneric( connection,
																tableName,
																summary,
																parentCatalogSchemaHandler,
																queryObjectChildRules,
																resultSetHandler);
							}
						// handle case where selected tables in a schema are selected
						} else {
							// Selected tables are queried by name directly, with no getTables call
							// to check them.
							ReferenceableSet<TableSelection> selectedTables = tableSelections.selectedObjects();
							if (null != selectedTables){
								Iterator<TableSelection> tableCollectionIter = selectedTables.iterator();
								while (tableCollectionIter.hasNext()){
									TableSelection selectedTable = tableCollectionIter.next();
									String tableName = selectedTable.objectName();
									summary = getForeignKeysGeneric( connection,
																	tableName,
																	summary,
																	parentCatalogSchemaHandler,
																	queryObjectChildRules,
																	resultSetHandler);
								}
							}
						}
					}
				}
			}
		} catch (SQLException e) { }

		// As in the catalog walk, an SQLException stops this walk and the summary so far is
		// returned.
		return summary;
	}


	//Get Foreign Keys for each table in a catalog/schema selected for a generic source
	private ExtractionSummary getForeignKeysGeneric( Connection connection,
													String tableName,
													ExtractionSummary summary,
													Handler<SchemaPath> parentCatalogSchemaHandler,
													QueryObjectChildIndexes queryObjectChildRules,
													VendorAccessResultSetHandler resultSetHandler)
	{

		Statement statement = null;
		ResultSet rsForeignKeys = null;

		try {

			DatabaseMetaData md = connection.getMetaData();
			statement = connection.createStatement();

			// Empty names are turned into null, which getImportedKeys treats as not narrowing the
			// search by catalog or schema.
			if (m_catalogName != null && m_catalogName.isEmpty()){
				m_catalogName = null;
			}
			if (m_schemaName != null && m_schemaName.isEmpty()){
				m_schemaName = null;
			}

			// One row comes back per column of each foreign key of tableName, naming the key and
			// the table it refers to.
			rsForeignKeys = md.getImportedKeys(m_catalogName, m_schemaName, tableName);
			
			RelmdResultSet relmdResultSet = new RelmdResultSet( statement, rsForeignKeys, m_vendorAccessHandler );

			// handleResultSet feeds the rows to resultSetHandler, which is this object, so each
			// row reaches handleResultSetRecord.
			summary = m_schemaChildLevelExtraction.handleResultSet( parentCatalogSchemaHandler,
																	queryObjectChildRules,
																	summary,
																	relmdResultSet,
																	this, //child element handler
																	resultSetHandler,
																	Database.EVendorType.generic);

		}catch (SQLException e){ }
		finally {
			// The result set and statement are closed whether the query succeeded or threw.
			m_schemaChildLevelExtraction.close( rsForeignKeys, statement );
		}

		// Flushing after every table means a key never gathers rows from two tables.
		done();

		return summary;
	}

}
