package com.ibm.cognos.relmd.metadata.browse.rules.query;

import com.ibm.cognos.relmd.vendor.access.rules.sql.SchemaGrainSql;

/**
 * Browse queries that provide schema grain SQL, returning
 * object names grouped with their schemas.
 * 
 */
public interface SchemaLevelBrowseQuery {
	
	/**
	 * SQL run at schema grain, where each row pairs an object name with its schema.
	 */
	SchemaGrainSql getSchemaGrainSql();
}
