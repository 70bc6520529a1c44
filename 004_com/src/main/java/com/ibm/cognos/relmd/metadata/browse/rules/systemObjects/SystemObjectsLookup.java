package com.ibm.cognos.relmd.metadata.browse.rules.systemObjects;

/**
 * Lookup telling whether a catalog, schema or object name
 * belongs to the system.
 */
public interface SystemObjectsLookup {

	/**
	 * Each check takes a bare name at its own level, so a catalog, schema and object with the same
	 * name are answered separately.
	 */
	boolean isSystemCatalog(String catalogName);
	
	boolean isSystemSchema(String schemaName);
	
	boolean isSystemObject(String objectName);
	
}
