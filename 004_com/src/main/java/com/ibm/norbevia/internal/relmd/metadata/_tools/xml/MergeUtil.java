/*
 * Merges an incoming stream of metadata callbacks with a previously loaded source model and passes
 * the result to one downstream handler. For each incoming database, catalog, schema and schema
 * object it looks up a matching source object, and each match is removed from the source so it is
 * emitted once. Before moving to a new container, and at done, whatever the source still holds
 * under the previous container is emitted, so objects found only in the source survive. Calls must
 * arrive depth-first: database, catalog, schema, then that schema's objects.
 */
package com.ibm.norbevia.internal.relmd.metadata._tools.xml;

import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.norbevia.relmd.metadata._schema.Catalog;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._schema.Schema;
import com.ibm.norbevia.relmd.metadata._schema.StoredProcedure;
import com.ibm.norbevia.relmd.metadata._schema.Synonym;
import com.ibm.norbevia.relmd.metadata._schema.Table;
import com.ibm.norbevia.relmd.metadata._schema.UserDefinedFunction;
import com.ibm.norbevia.relmd.metadata._schema.View;
import com.ibm.norbevia.relmd.metadata._schema._handlers.MetadataObjectHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.Referenceable;
import com.ibm.norbevia.relmd.metadata._schema.properties.ReferenceableSet;
import com.ibm.norbevia.relmd.metadata._schema.properties.SchemaParent;
import com.ibm.norbevia.relmd.metadata._tools.xml.MergeSource;
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;

import java.util.Collection;

public class MergeUtil implements MetadataObjectHandler
{
	/**
	 * Its collections are drained as objects are matched or flushed, and getNewModel returns this
	 * same object.
	 */
	private Metadata m_sourceMetadata;

	private Database m_currentSourceDatabase;

	/**
	 * Holds the matched database until a catalog arrives, then the matched catalog; null means no
	 * match, so children pass through unmerged.
	 */
	private SchemaParent m_currentSourceSchemaParent;

	private Schema m_currentSourceSchema;

	private final MetadataObjectHandler m_objectHandler;

	public MergeUtil(MergeSource mergee, MetadataObjectHandler objectHandler)
	{
		m_sourceMetadata = mergee.metadata();
		m_objectHandler = objectHandler;
	}

	public Metadata getNewModel()
	{
		return m_sourceMetadata;
	}

	public void handleSummary(ImportSummary summary)
	{
	}

	public void handleMetadata(Metadata model)
	{
		m_objectHandler.handleMetadata(model);
	}

	public void handleDatabase(Database database)
	{
		// Emits the leftovers of the previous source database first, keeping each source subtree
		// next to its incoming counterpart.
		flushSourceDatabase();

		String dataSource = database.dataSourceName();

		Collection<Database> databaseCollection = m_sourceMetadata.databaseCollection();

		for (Database sourceDatabase : databaseCollection)
		{
			String sourceDataSource = sourceDatabase.dataSourceName();

			// By now the parent field is null, so the first case-insensitive data source match
			// wins, e.g. an incoming "Sales" claims a source "SALES".
			if (m_currentSourceSchemaParent == null && sourceDataSource.equalsIgnoreCase(dataSource))
			{
				m_currentSourceSchemaParent = sourceDatabase;
				m_currentSourceDatabase = sourceDatabase;

				// The loop stops right after the removal, so the iterator is not used again.
				databaseCollection.remove(m_currentSourceDatabase);
				break;
			}
		}

		// The incoming database itself, not the source copy, is forwarded.
		m_objectHandler.handleDatabase(database);
	}

	public void handleCatalog(Catalog catalog)
	{
		// Emits leftover schemas of the previous container: the source database itself for the
		// first catalog, otherwise the prior source catalog.
		flushSourceSchemaParent();

		if (m_currentSourceDatabase != null)
		{
			Catalog sourceCatalog = m_currentSourceDatabase.catalogsSet().find(catalog);
			if (sourceCatalog != null)
			{
				m_currentSourceDatabase.catalogsSet().remove(sourceCatalog);
			}
			// When no source catalog matches this becomes null, so its schemas pass through
			// unmerged.
			m_currentSourceSchemaParent = (SchemaParent) sourceCatalog;
		}

		m_objectHandler.handleCatalog(catalog);
	}

	public void handleSchema(Schema schema)
	{
		flushSourceSchema();

		if (m_currentSourceSchemaParent != null)
		{
			// Not removed here; flushSourceSchema removes it from this parent after emitting its
			// leftovers.
			m_currentSourceSchema = m_currentSourceSchemaParent.schemasSet().find(schema);
		}

		m_objectHandler.handleSchema(schema);
	}

	public void handleTable(Table table)
	{
		Table mergedTable=(m_currentSourceSchema == null)?table:resolveSchemaLevelObject(table, m_currentSourceSchema.tablesSet());

		m_objectHandler.handleTable(mergedTable);
	}

	public void handleView(View view)
	{
		View mergedView=(m_currentSourceSchema == null)?view:resolveSchemaLevelObject(view, m_currentSourceSchema.viewsSet());

		m_objectHandler.handleView(mergedView);
	}

	public void handleSynonym(Synonym synonym)
	{
		Synonym mergedObj=(m_currentSourceSchema == null)?synonym:resolveSchemaLevelObject(synonym, m_currentSourceSchema.synonymsSet());
		
		m_objectHandler.handleSynonym(mergedObj);
	}

	public void handleStoredProcedure(StoredProcedure storedProcedure)
	{
		StoredProcedure mergedObj=(m_currentSourceSchema == null)?storedProcedure:resolveSchemaLevelObject(storedProcedure, m_currentSourceSchema.storedProcedureSet());
	
		m_objectHandler.handleStoredProcedure(mergedObj);
	}

	public void handleUserDefinedFunction(UserDefinedFunction userDefinedFunction)
	{
		UserDefinedFunction mergedObj=(m_currentSourceSchema == null)?userDefinedFunction:resolveSchemaLevelObject(userDefinedFunction, m_currentSourceSchema.userDefinedFunctionSet());

		m_objectHandler.handleUserDefinedFunction(mergedObj);
	}
	

	/**
	 * A found source object replaces the incoming one and leaves the set, so later flushes skip
	 * it; e.g. incoming ORDERS with a source ORDERS yields the source object, while an unmatched
	 * CUSTOMERS is returned unchanged.
	 */
	private <T extends Referenceable> T resolveSchemaLevelObject(T object, ReferenceableSet<T> sourceObjectCollection)
	{
		T foundSourceObj = sourceObjectCollection.find(object);
		if (foundSourceObj != null)
		{
			sourceObjectCollection.remove(foundSourceObj);
		}
		
		return foundSourceObj == null ? object : foundSourceObj;
	}

	
	/**
	 * Unmatched catalogs are passed on by handleCatalog alone, with no separate calls for their
	 * schemas.
	 */
	private void flushSourceDatabase()
	{
		if (m_currentSourceDatabase != null)
		{
			flushSourceSchemaParent();

			// handle child catalogs
			for (Catalog sourceCatalog : m_currentSourceDatabase.catalogsSet())
			{
				m_objectHandler.handleCatalog(sourceCatalog);
			}
			
			// handle any remaining schemas
			for (Schema sourceSchema : m_currentSourceDatabase.schemasSet())
			{
				m_objectHandler.handleSchema(sourceSchema);
			}	
		}
	
		m_currentSourceDatabase = null;
	}
	
	private void flushSourceSchemaParent()
	{
		if (m_currentSourceSchemaParent != null)
		{
			// handle any remaining child items
			flushSourceSchema();

			// handle any remaining schemas
			for (Schema sourceSchema : m_currentSourceSchemaParent.schemasSet())
			{
				m_objectHandler.handleSchema(sourceSchema);
			}

			// Clearing stops flushSourceDatabase from emitting the same schemas again when this
			// parent is the database.
			m_currentSourceSchemaParent.schemasSet().clear();
		}
		m_currentSourceSchemaParent = null;
	}

	private void flushSourceSchema()
	{
		if (m_currentSourceSchema != null)
		{
			flushTables(m_currentSourceSchema.tablesSet());
			flushViews(m_currentSourceSchema.viewsSet());
			flushSynonyms(m_currentSourceSchema.synonymsSet());
			flushStoredProcedures(m_currentSourceSchema.storedProcedureSet());
			flushUserDefinedFunctions(m_currentSourceSchema.userDefinedFunctionSet());
			
			// The parent is still set here: a schema is only matched under a non-null parent, and
			// flushSourceSchemaParent flushes the schema before clearing it.
			m_currentSourceSchemaParent.schemasSet().remove(m_currentSourceSchema);
		}
		m_currentSourceSchema = null;
	}

	
	private void flushStoredProcedures(ReferenceableSet<StoredProcedure> storedProcedureCollection)
	{
		for (StoredProcedure storedProcedure : storedProcedureCollection)
		{
			m_objectHandler.handleStoredProcedure(storedProcedure);
		}
		
		// Each flush helper clears its set after emitting, so no source object is emitted twice.
		storedProcedureCollection.clear();
	}

	private void flushUserDefinedFunctions(ReferenceableSet<UserDefinedFunction> userDefinedFunctionCollection)
	{
		for (UserDefinedFunction userDefinedFunction : userDefinedFunctionCollection)
		{
			m_objectHandler.handleUserDefinedFunction(userDefinedFunction);
		}
		
		userDefinedFunctionCollection.clear();
	}
	
	private void flushSynonyms(ReferenceableSet<Synonym> synonymCollection)
	{
		for (Synonym sourceSynonym : synonymCollection)
		{
			m_objectHandler.handleSynonym(sourceSynonym);
		}
		
		synonymCollection.clear();
	}
	
	private void flushViews(ReferenceableSet<View> viewCollection)
	{
		for (View sourceView : viewCollection)
		{
			m_objectHandler.handleView(sourceView);
		}
		
		viewCollection.clear();
	}

	private void flushTables(ReferenceableSet<Table> tableCollection)
	{
		for (Table sourceTable : tableCollection)
		{
			m_objectHandler.handleTable(sourceTable);
		}
		
		tableCollection.clear();
	}

	/**
	 * Databases that no incoming database matched are passed on by handleDatabase alone.
	 */
	private void flushSourceModel()
	{
		flushSourceDatabase();

		Collection<Database> sourceDatabaseCollection = m_sourceMetadata.databaseCollection();
		for (Database sourceDatabase : sourceDatabaseCollection)
		{
			m_objectHandler.handleDatabase(sourceDatabase);
		}
		
		sourceDatabaseCollection.clear();
	}

	/**
	 * Must follow the last incoming object, or source-only objects are never emitted; it is not
	 * forwarded downstream.
	 */
	public void done()
	{
		flushSourceModel();
	}

}
