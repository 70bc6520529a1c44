package com.ibm.cognos.relmd.vendor.access.rules.sql;

public interface CatalogGrainSql extends Sql
{
	/**
	 * XML tag name for this element.
	 */
	public final static String TAGNAME = "catalogGrainSql";
	
	// In SQL text, use this keyword to specify the substitution position(s). It is case sensitive.
	public final static String TAGNAME_CATALOGSUBSTITUTION = "catalogSubstitution";

	/**
	 * Method names read "Subtitution"; implementations must use this spelling.
	 */
	public String getCatalogSubtitution();
}
