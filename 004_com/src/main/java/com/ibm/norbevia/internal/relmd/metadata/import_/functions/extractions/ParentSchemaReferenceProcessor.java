/*
 * Tracks which catalog and schema the current result-set rows belong to and reacts only when that
 * pair changes. For each row it gets the two names, either from the record at the indexes given by
 * the rules or from the caller directly, and compares them with the remembered pair. On a change
 * it first tells the child element handler that the parent changed, then passes the new
 * catalog/schema path to the schema path handler, and then remembers the new names. This state
 * lasts across calls, so rows must arrive grouped by catalog and schema for each group to be
 * reported once.
 */
package com.ibm.norbevia.internal.relmd.metadata.import_.functions.extractions;

import com.ibm.cognos.internal.relmd.metadata.import_.handlers.I_ChildElementHandler;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema._handlers.containment.ParentCatalogSchemaHandler;
import com.ibm.norbevia.relmd.metadata._schema.properties.ParentCatalogSchema;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetHandler;
import com.ibm.cognos.relmd.vendor.access.results.VendorAccessResultSetValues;
import com.ibm.cognos.relmd.xmlapi.Handler;

public class ParentSchemaReferenceProcessor implements VendorAccessResultSetHandler{

	private final	I_ChildElementHandler 			m_childElementHandler;
	private final	Handler<SchemaPath> 			m_schemaPathHandler;
	/**
	 * Last schema name recorded; it stays null until the first change is recorded.
	 */
	private				String										m_currentSchema = null;
	private				MetadataToolkit						m_metadataToolkit;
	/**
	 * Last non-empty catalog recorded; a row with a null or empty catalog never overwrites it.
	 */
	private				String 										m_currentCatalog = null;
	private final SchemaChildIndexes 				m_schemaChildRules;


	//---------------------------------------------------------------
	public ParentSchemaReferenceProcessor(
				SchemaChildIndexes schemaChildRules
			, Handler<SchemaPath> schemaPathHandler
			, I_ChildElementHandler childElementHandler
			)
	{
		// Uses the given path handler as is. The toolkit comes from the global Relmd gateway and
		// builds ParentCatalogSchema values from names.
		Relmd relmd = RelmdGateway.relmd();
		m_metadataToolkit = relmd.metadataToolkit();
		m_schemaChildRules = schemaChildRules;
		m_schemaPathHandler = schemaPathHandler;
		m_childElementHandler = childElementHandler;
	}


  //---------------------------------------------------------------------------
	public ParentSchemaReferenceProcessor(
				SchemaChildIndexes schemaChildRules
			, ParentCatalogSchemaHandler parentCatalogSchemaHandler
			, I_ChildElementHandler childElementHandler
			)
	{
		Relmd relmd = RelmdGateway.relmd();
		m_metadataToolkit = relmd.metadataToolkit();

		m_schemaChildRules = schemaChildRules;
		m_childElementHandler = childElementHandler;
		// Adapts the containment handler. A catalog reference is sent only when the path has a
		// parent catalog, and always before the schema reference.
		m_schemaPathHandler = new Handler<SchemaPath>(){

			public	void handle(SchemaPath obj){

				boolean 		hasParentCatalog = obj.hasParentCatalog();

				if(hasParentCatalog){
					String 	catalogName = obj.parentCatalogName();
					//---------
					parentCatalogSchemaHandler.handleParentCatalogReference(catalogName);
				} //endif

				String 		schemaName = obj.parentSchemaName();

				//---------
				parentCatalogSchemaHandler.handleParentSchemaReference(schemaName);
			} //end-handle()
		}; //end-new
	}

	//---------------------------------------------------------------
	@Override
	public void handleResultSetRecord(VendorAccessResultSetValues resultSetValueRetrieval){

		String 					catalog = resultSetValueRetrieval.stringValue(m_schemaChildRules.parentCatalogNameRecordIndex());
		
		String 					schema = resultSetValueRetrieval.stringValue(m_schemaChildRules.parentSchemaNameRecordIndex());
		ParentCatalogSchema parentCatalogSchema = m_metadataToolkit.parentCatalogSchema(
				catalog, schema);

		boolean 		hasChanged = true;
		boolean 		bCatalogChanged = false;

		// A null or empty catalog never counts as a change, so sources without catalogs are
		// compared on the schema alone.
		if ( catalog != null  && catalog.length() > 0 )
			bCatalogChanged = ! compareObjectsByName( m_currentCatalog, catalog );

		// Example: with (C1, S1) remembered and a row of (C1, S2), the catalog is unchanged but
		// the schema differs, so hasChanged is true and only the schema is replaced.
		hasChanged = bCatalogChanged || (! compareObjectsByName(m_currentSchema, schema));

		if ( hasChanged )
		{
			// Runs before the new path is handed on, so the child handler sees the boundary ahead
			// of the next parent reference.
			m_childElementHandler.handleParentObjectChanged();
		}

		if ( hasChanged )
			m_schemaPathHandler.handle(parentCatalogSchema);

		if ( bCatalogChanged )
			m_currentCatalog = catalog;

		if ( hasChanged )
			m_currentSchema = schema;

	} //end-handleResultSetRecord(VendorAccessResultSetValues)

	//---------------------------------------------------------------
	public void handleResultSetRecord(String catalogName, String schemaName){

		// Same logic as the record overload, for names the caller supplies directly.
		ParentCatalogSchema parentCatalogSchema = m_metadataToolkit.parentCatalogSchema(
				catalogName, schemaName);

		boolean 		hasChanged = true;
		boolean 		bCatalogChanged = false;

		if ( catalogName != null  && catalogName.length() > 0 )
			bCatalogChanged = ! compareObjectsByName( m_currentCatalog, catalogName );

		hasChanged = bCatalogChanged || (! compareObjectsByName(m_currentSchema, schemaName));

		if ( hasChanged )
		{
			m_childElementHandler.handleParentObjectChanged();
		}

		if ( hasChanged )
			m_schemaPathHandler.handle(parentCatalogSchema);

		if ( bCatalogChanged )
			m_currentCatalog = catalogName;

		if ( hasChanged )
			m_currentSchema = schemaName;

	} //end-handleResultSetRecord(String, String)

	//---------------------------------------------------------------
	private boolean compareObjectsByName ( final String currentObject , final String newObject )
	{
		boolean result;

		// Names match when both are equal non-null strings, or when the current one is null or
		// empty and the new one is null. Examples: ("", null) is true, (null, null) is true, ("S",
		// "S") is true, (null, "") is false and ("A", "B") is false.
		result = ( currentObject == null || currentObject.length() == 0 ) && ( newObject == null );

		result = result || ( currentObject != null && newObject != null && newObject.equals( currentObject ) );

		return result;
	}

	//---------------------------------------------------------------
	@Override
	public void done()
	{
		// Forwards completion to the child element handler.
		m_childElementHandler.done();
	}

} //end-ParentSchemaReferenceProcessor()
