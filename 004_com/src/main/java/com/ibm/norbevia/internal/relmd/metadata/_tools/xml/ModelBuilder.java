package com.ibm.norbevia.internal.relmd.metadata._tools.xml;

import com.ibm.cognos.internal.relmd.metadata._schema.CatalogElem;
import com.ibm.cognos.internal.relmd.metadata._schema.SchemaElem;
import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.StoredProcedure;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.UserDefinedFunction;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema._handlers.elements.MetadataElementHandler;
import com.ibm.norbevia.relmd.metadata._schema.elements.Argument;
import com.ibm.norbevia.relmd.metadata._schema.elements.Column;
import com.ibm.norbevia.relmd.metadata._schema.elements.ForeignKey;
import com.ibm.norbevia.relmd.metadata._schema.elements.Index;
import com.ibm.norbevia.relmd.metadata._schema.elements.NestedArgument;
import com.ibm.norbevia.relmd.metadata._schema.elements.Signature;
import com.ibm.norbevia.relmd.metadata._schema.elements.TableParameter;
import com.ibm.norbevia.relmd.metadata._schema.elements.UniqueKey;
import com.ibm.norbevia.relmd.metadata._schema.properties.ColumnContainer;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata._schema.properties.Routine;
import com.ibm.norbevia.relmd.metadata._schema.properties.RoutineArgumentBase;
import com.ibm.norbevia.relmd.metadata._schema.properties.SchemaParent;
import com.ibm.norbevia.relmd.metadata._tools.xml.ImportResultsMetadataBuilder;
import com.ibm.norbevia.relmd.metadata._tools.xml.MergeSource;
import com.ibm.norbevia.relmd.metadata._tools.xml.MetadataLoader;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.results.ImportMetadataResultHandler;

import java.util.Collection;
import java.util.Iterator;

/**
 * Builds a Metadata tree from streamed callbacks. Each callback attaches the object to the current
 * parent and may make it the new current parent. Callbacks must arrive in order: metadata, then
 * database, then catalog or schema, then the objects inside them. Otherwise the current-parent
 * fields are null and the calls throw NullPointerException.
 */
public class ModelBuilder implements ImportMetadataResultHandler, MetadataLoader, MergeSource, ImportResultsMetadataBuilder, MetadataElementHandler
{
	/**
	 * The top level container of metadata database objects.
	 */
	private Metadata m_model;

	/**
	 * The parent which a child object will be placed into.
	 */
	private SchemaParent m_schemaParent;

	/**
	 * The current schema.
	 */
	private Schema m_schema;

	/**
	 * The current database.
	 */
	private Database m_database;

	/**
	 * The current columns set, which a child object will be placed into.
	 */
	private ColumnContainer m_columnsContainer;

	/**
	 * The current table.
	 */
	private Table m_table;
	
	/**
	 * The current routine.
	 */
	private Routine m_routine;

	/**
	 * The current routine signature.
	 */
	private Signature m_routineSignature;
	
	/**
	 * The parent for the next nested routine argument.
	 */
	private RoutineArgumentBase m_nestedRoutineArgumentParent;

	public Metadata metadata()
	{
		return m_model;
	}

	public void handleMetadata(Metadata model)
	{
		m_model = model;
	}

	public void handleDatabase(Database database)
	{
		// Needs handleMetadata to have run first, or m_model is null.
		m_model.databaseCollection().add(database);
		m_schemaParent = database;

		m_database = database;
	}

	public void handleTable(Table table)
	{
		Collection<Table> tables = m_schema.tablesSet();
		// m_table is updated only for tables, so after a view m_table still refers to the earlier
		// table.
		tables.add(table);
		m_table = table;
		m_columnsContainer = table;
	}

	public void handleView(View view)
	{
		Collection<View> views = m_schema.viewsSet();
		views.add(view);
		// Leaves m_table unchanged, so later keys and indexes still go to the previous table.
		m_columnsContainer = view;
	}
	
	public void handleStoredProcedure(StoredProcedure storedProcedure)
	{
		Collection<StoredProcedure> storedProcedures=m_schema.storedProcedureSet();
		storedProcedures.add(storedProcedure);
	}

	public void handleUserDefinedFunction(UserDefinedFunction userDefinedFunction)
	{
		Collection<UserDefinedFunction> userDefinedFunctions=m_schema.userDefinedFunctionSet();
		userDefinedFunctions.add(userDefinedFunction);
	}

	public void handleSynonym(Synonym synonym)
	{
		Collection<Synonym> synonyms=m_schema.synonymsSet();
		synonyms.add(synonym);
	}
	

	public ColumnContainer getCurrentColumnsContainer() {
		return m_columnsContainer;
	}

	/**
	 * Adds the given column to the current columns container, if any.
	 * 
	 * @param column
	 *            - the column to add. May be a nested column object.
	 */
	public void handleColumn(Column column)
	{
		// A null container happens after a parent reference that matched no table or view. Those
		// columns are dropped quietly.
		if (null != m_columnsContainer)
			m_columnsContainer.columnsSet().add(column);
	}

	/**
	 * Adds the given table parameter to the current columns container, if any.
	 * 
	 * @param param
	 *            - the table parameter to add.
	 */
	public void handleTableParameter(TableParameter param)
	{
		if(null != m_columnsContainer)
			m_columnsContainer.tableParametersSet().add(param);
	}

	/**
	 * Adds the given unique key object to the unique key collection of the
	 * current table, if any.
	 * 
	 * @param uniqueKey
	 *            - the unique key to add.
	 */
	public void handleUniqueKey(UniqueKey uniqueKey) {
		if (null != m_table)
			m_table.uniqueKeysSet().add(uniqueKey);
	}

	/**
	 * Adds the given index object to the index collection of the current
	 * table, if any.
	 * 
	 * @param index
	 *            - the index to add.
	 */
	public void handleIndex(Index index) {
		if (null != m_table)
			m_table.indexesCollection().add(index);
	}

	/**
	 * Adds the given foreign key object to the foreign key collection of the
	 * current table, if any.
	 * 
	 * @param foreignKey
	 *            - the foreign key to add.
	 */
	public void handleForeignKey(ForeignKey foreignKey) {
		if (null != m_table)
			m_table.foreignKeysCollection().add(foreignKey);
	}
	

	
	public void handleNestedRoutineArgument(NestedArgument nestedRoutineArgument) 
	{
		if (m_nestedRoutineArgumentParent != null)
		{
			m_nestedRoutineArgumentParent.nestedArgumentsCollection().add(nestedRoutineArgument);

			// Each nested argument becomes the parent of the next one, so a run of nested
			// arguments builds a chain that only goes deeper.
			m_nestedRoutineArgumentParent = nestedRoutineArgument;
		}
	}

	public void handleRoutineArgument(Argument routineArgument) 
	{
		if (m_routine != null)
		{
			// Assumes a signature has already been handled for this routine. Otherwise
			// m_routineSignature is null or belongs to an earlier routine.
			m_routineSignature.routineArgumentsCollection().add(routineArgument);

			m_nestedRoutineArgumentParent = routineArgument;
		}
	}

	public void handleRoutineSignature(Signature routineSignature) 
	{
		if (m_routine != null)
		{
			m_routine.routineSignaturesCollection().add(routineSignature);
			
			// Resets nesting, so nested arguments arriving before the first argument of the new
			// signature are dropped.
			m_nestedRoutineArgumentParent = null;

			m_routineSignature = routineSignature;
			
		}
	}
	
	public void handleCatalog(Catalog catalog)
	{
		ReferenceableSet<Catalog> catalogCollection = m_database.catalogsSet();
		// Catalogs are matched by name, so a repeated catalog reuses the existing entry and the
		// new object is discarded.
		Catalog existingCatalog = catalogCollection.find(catalog.objectName());
		if (existingCatalog != null)
		{
			m_schemaParent = existingCatalog;
		}
		else
		{
			catalogCollection.add(catalog);
			m_schemaParent = catalog;
		}
	}

	public void handleSchema(Schema schema)
	{
		ReferenceableSet<Schema> schemaCollection = m_schemaParent.schemasSet();
		Schema existingSchema = schemaCollection.find(schema.objectName());
		if (existingSchema != null)
		{
			m_schema = existingSchema;
		}
		else
		{
			schemaCollection.add(schema);
			m_schema = schema;
		}
	}

	public void handleParentCatalogReference(String catalogName)
	{
		ReferenceableSet<Catalog> catalogCollection = m_database.catalogsSet();
		Catalog existingCatalog = catalogCollection.find(catalogName);
		if (existingCatalog != null)
		{
			m_schemaParent = existingCatalog;
		}
		else
		{
			// Creates a placeholder catalog when the reference is unknown. The second argument is
			// an empty string.
			CatalogElem catalog = new CatalogElem(catalogName, "");
			catalogCollection.add(catalog);
			m_schemaParent = catalog;
		}
	}

	public void handleParentSchemaReference(String schemaName) {
		ReferenceableSet<Schema> schemaCollection = m_schemaParent.schemasSet();
		// Throws NullPointerException when schemaName is null, because equals is called on it just
		// below.
		Schema existingSchema = schemaCollection.find(schemaName);
		// an empty schema name refers to the last schema already in the collection
		if (schemaName.equals(""))
		{
			// Walks to the last element, so the result depends on the set's iteration order. An
			// empty collection falls through and creates a schema with an empty name.
			for(Iterator<Schema> iter = schemaCollection.iterator(); iter.hasNext();)
			{
				existingSchema = iter.next();
			}
			
		}
		
		if (existingSchema != null) {
			m_schema = existingSchema;
		} else {
			SchemaElem schema = new SchemaElem(schemaName);
			schemaCollection.add(schema);
			m_schema = schema;
		}
	}

	public void handleParentTableViewReference(String parentTableViewName) {
		ReferenceableSet<Table> tables = m_schema.tablesSet();
		Table table = tables.find(parentTableViewName);
		if (table != null) {
			m_table = table;
			m_columnsContainer = table;
		} else {
			// table not found, check for the view.
			ReferenceableSet<View> views = m_schema.viewsSet();
			View view = views.find(parentTableViewName);
			if (view != null) {
				m_columnsContainer = view;
			} else {
				// Clearing the container makes following columns be dropped. m_table is left as it
				// was.
				m_columnsContainer = null;
			}
		}
	}

	public void handleParentTableReference(String parentTableName) {
		// With no current schema this call changes nothing, so the previous table and container
		// remain current.
		if(null != m_schema) {
			ReferenceableSet<Table> tables = m_schema.tablesSet();
			Table table = tables.find(parentTableName);
			if (table != null) {
				m_table = table;
				m_columnsContainer = table;
			} else {
				m_table = null;
				m_columnsContainer = null;
			}
		}
	}
	
	public void handleParentRoutineReference(String parentRoutineName)
	{
		ReferenceableSet<StoredProcedure> tables = m_schema.storedProcedureSet();
		Routine routine = tables.find(parentRoutineName);

		// A stored procedure wins over a user-defined function with the same name.
		m_routine = routine;

		
		if (m_routine == null)
		{
			ReferenceableSet<UserDefinedFunction> userDefinedFunctions = m_schema.userDefinedFunctionSet();
			UserDefinedFunction userDefinedFunction = userDefinedFunctions.find(parentRoutineName);
			if (userDefinedFunction != null)
			{
				m_routine = userDefinedFunction;
			}
		}
	}


	public void handleSummary(ImportSummary summary) {
	}

	public void done() {
		// do nothing
	}

	public Table getParentTable() {
		return m_table;
	}

}
