/*
 * Defines per-schema import counts for tables, views, synonyms, procedures and functions, each
 * with a setter and a getter.
 */
package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface SchemaSummary extends ApiElement {
	
	/**
	 * Shared XML tag name, which SchemaSummaryElem reuses for its element.
	 */
	static final String TAGNAME = "schemaSummary";
	
	public void tablesCount(long tablesCount);
	
	public void viewsCount(long viewsCount);
	
	public void synonymsCount(long synonymsCount);
	
	public void proceduresCount(long proceduresCount);
	
	public void functionsCount(long functionsCount);
	
	public long getTablesCount();
	
	public long getViewsCount();
	
	public long getSynonymsCount();
	
	public long getProceduresCount();
		
	public long getFunctionsCount();
	

}
