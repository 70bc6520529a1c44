/*
 * Adds an object substitution keyword to schema-grain SQL, one grain finer.
 */
package com.ibm.cognos.relmd.vendor.access.rules.sql;

public interface ObjectGrainSql extends SchemaGrainSql
{
	final static String TAGNAME_OBJECTSUBSTITUTION = "objectSubstitution";
	
	public String getObjectSubtitution();
}
