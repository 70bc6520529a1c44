package com.ibm.cognos.relmd.vendor.access.rules.sql;

public interface SchemaGrainSql extends Sql
{
	// In SQL text, use this keyword to specify the substitution position. It is case sensitive.
	public final static String TAGNAME_SCHEMASUBSTITUTION = "schemaSubstitution";

	/**
	 * A schema-grain query may also take a catalog substitution.
	 */
	public boolean hasCatalogSubtitution();
	public String getSchemaSubtitution();
}
