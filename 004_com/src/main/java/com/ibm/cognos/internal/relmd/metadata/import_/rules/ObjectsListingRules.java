/*
 * Supplies the record layout and the system-name sets used when listing database objects. The
 * column positions are fixed: catalog name 1, schema name 2, object name 3, object type 4, and
 * description -1. The three name sets are filled from the constructor's collections. The getters
 * return those same sets rather than copies, so changes a caller makes to a returned set change
 * these rules too.
 */
package com.ibm.cognos.internal.relmd.metadata.import_.rules;

import com.ibm.cognos.internal.relmd.xmlapi.XmlAttributeGroup;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.cognos.relmd.metadata.browse.rules.ObjectListingsRules;

import java.util.Collection;
import java.util.HashSet;

public class ObjectsListingRules extends ImportRuleElem implements ObjectListingsRules
{
	/**
	 * Nothing in this class changes these values after initialization.
	 */
	private int m_objectNameRecordIndex=3;
	private int m_objectTypeRecordIndex=4;
	private int m_descriptionRecordIndex=-1;
	
	
	public HashSet<String> systemCatalogNames = new HashSet<String>();
	public HashSet<String> systemSchemaNames  = new HashSet<String>();
	public HashSet<String> systemObjectNames  = new HashSet<String>();

	
	/**
	 * None of the three collections may be null, because addAll throws NullPointerException on
	 * null. Names repeated across the inputs collapse to one entry in each set.
	 */
	public ObjectsListingRules(
			Database.ECatalogSupport parentCatalogSupport, 
			XmlAttributeGroup attributes,
			Collection<String> systemCatalogs,
			Collection<String> systemSchemas,
			Collection<String> systemObjects)
	{
		super(parentCatalogSupport, "objectListingsRules", attributes);
		// add inherited lists of system objects, if any.
		systemCatalogNames.addAll(systemCatalogs);
		systemSchemaNames .addAll(systemSchemas );
		systemObjectNames .addAll(systemObjects );
	}

	@Override
	public int nameRecordIndex() {
		return m_objectNameRecordIndex;
	}

	@Override
	public int descriptionRecordIndex() {
		return m_descriptionRecordIndex;
	}
	
	/**
	 * The key columns come in the same catalog, schema, object order as positions 1, 2 and 3.
	 */
	protected String[] getRecordKeyColumnNames()
	{
		return new String[]{"CATALOG_NAME","SCHEMA_NAME","OBJECT_NAME"};
	}

	@Override
	public int parentCatalogNameRecordIndex()
	{
		return 1;
	}
	
	@Override
	public int parentSchemaNameRecordIndex()
	{
		return 2;
	}
	
	@Override
	public int objectTypeRecordIndex()
	{
		return m_objectTypeRecordIndex;
	}

	@Override
	public Collection<String> getSystemSchemaNames() {
		return systemSchemaNames;
	}
	
	@Override
	public Collection<String> getSystemCatalogNames() {
		return systemCatalogNames;
	}
	
	@Override
	public Collection<String> getSystemObjectNames() {
		return systemObjectNames;
	}
}
