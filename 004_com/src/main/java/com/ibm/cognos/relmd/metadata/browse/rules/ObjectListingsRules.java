package com.ibm.cognos.relmd.metadata.browse.rules;

import com.ibm.cognos.relmd.metadata.import_.rules.query.ImportRule;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.DatabaseObjectIndexes;
import com.ibm.cognos.relmd.metadata.import_.rules.resultset.SchemaChildIndexes;

import java.util.Collection;

/**
 * Use this interface to make the distinction between real database
 * objects, tables, views, functions, and so on, and other system
 * objects that are part of the database schema but do not represent
 * database elements of interest for metadata analysis.
 */
public interface ObjectListingsRules extends SchemaChildIndexes, ImportRule, DatabaseObjectIndexes {
	//XML element tag for this element.
	public static final String TAGNAME = "objectListingsRules";
	/**
	 * Values that name the kind of each result set record index, one for the object name and one
	 * for the object type.
	 */
	public static final String RECORDINDEXTYPE_OBJECTNAME = "name";
	public static final String RECORDINDEXTYPE_OBJECTTYPE = "objectType";

	/**
	 * Position of the object type column in a listing result set, which sits alongside the schema
	 * child and database object indexes this interface inherits.
	 */
	int objectTypeRecordIndex();
	
	/**
	 * This method should return all possible names of
	 * schemas containing system objects.
	 */
	Collection<String> getSystemSchemaNames();
	
	/**
	 * This method should return all possible names of
	 * catalogs containing system objects.
	 */
	Collection<String> getSystemCatalogNames();
	
	/**
	 * This method should return all possible names of
	 * objects to be considered system objects.
	 */
	Collection<String> getSystemObjectNames();
}
