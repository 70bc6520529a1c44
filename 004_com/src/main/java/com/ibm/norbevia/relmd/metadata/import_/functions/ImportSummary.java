package com.ibm.norbevia.relmd.metadata.import_.functions;

import com.ibm.cognos.relmd.metadata.import_.FunctionSummary;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

import java.util.Collection;

/**
 * Result of a single run call, written out as an API element.
 */
public interface ImportSummary extends FunctionSummary, ApiElement {
	
	
	/**
	 * The name of the function, e.g. "importTables"
	 */
	public String functionName();
	
	/**
	 * The total number of rows/objects processed by the function during the import  
	 */
	public long rowsProcessed();
	
	/**
	 * Time taken by the run; the unit is set by the implementation.
	 */
	public float elapsedTime();

	public Collection<Event> eventCollection();

	public SchemaSummaryElem schemaSummaryElem();
	
	/**
	 * One SchemaSummary per schema touched, holding its object counts.
	 */
	public Collection<SchemaSummary> schemaSummaryCollection();
	

}
