/*
 * Fans each metadata callback out to a fixed array of handlers, so one import pass can feed
 * several consumers at once. Every forwarding method loops over the array in its given order, so
 * an earlier handler sees each object before a later one. Calls are passed on in the order they
 * arrive, so each delegate gets the same sequence, and an empty array makes every call do nothing.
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
import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;
import com.ibm.norbevia.relmd.metadata.import_.results.ImportMetadataResultHandler;

public class CompositeModelObjectHandler implements ImportMetadataResultHandler
{
	/**
	 * Holds the varargs array exactly as passed to the constructor; it is the only state, so its
	 * contents decide who receives each call.
	 */
	private final MetadataObjectHandler[] m_objectHandlers;

	public CompositeModelObjectHandler(MetadataObjectHandler... objectHandlers)
	{
		m_objectHandlers = objectHandlers;
	}


	public void handleDatabase(Database database)
	{
		for (MetadataObjectHandler objectHandler : m_objectHandlers)
		{
			objectHandler.handleDatabase(database);
		}
	}

	public void handleMetadata(Metadata model)
	{
		for (MetadataObjectHandler objectHandler : m_objectHandlers)
		{
			objectHandler.handleMetadata(model);
		}
	}

	public void handleCatalog(Catalog catalog)
	{
		for (MetadataObjectHandler objectHandler : m_objectHandlers)
		{
			objectHandler.handleCatalog(catalog);
		}
	}

	public void handleSchema(Schema schema)
	{
		for (MetadataObjectHandler objectHandler : m_objectHandlers)
		{
			objectHandler.handleSchema(schema);
		}
	}

	public void handleTable(Table table)
	{
		for (MetadataObjectHandler objectHandler : m_objectHandlers)
		{
			objectHandler.handleTable(table);
		}
	}

	public void handleView(View view)
	{
		for (MetadataObjectHandler objectHandler : m_objectHandlers)
		{
			objectHandler.handleView(view);
		}
	}

	public void handleSynonym(Synonym synonym)
	{
		for (MetadataObjectHandler objectHandler : m_objectHandlers)
		{
			objectHandler.handleSynonym(synonym);
		}
	}

	public void handleStoredProcedure(StoredProcedure storedProcedure)
	{
		for (MetadataObjectHandler objectHandler : m_objectHandlers)
		{
			objectHandler.handleStoredProcedure(storedProcedure);
		}
	}

	public void handleUserDefinedFunction(UserDefinedFunction userDefinedFunction)
	{
		for (MetadataObjectHandler objectHandler : m_objectHandlers)
		{
			objectHandler.handleUserDefinedFunction(userDefinedFunction);
		}
	}

	/**
	 * The end-of-stream signal is forwarded like the other events, so each delegate can finish its
	 * own work after the last object.
	 */
	public void done()
	{
		for (MetadataObjectHandler objectHandler : m_objectHandlers)
		{
			objectHandler.done();
		}
	}

	/**
	 * Unlike the other callbacks, the summary is not passed to any delegate, so this call has no
	 * effect.
	 */
	public void handleSummary(ImportSummary summary)
	{
	}
	}
