/*
 * Extends FunctionSummary so one report holds child import summaries and per-schema summaries,
 * each added one at a time.
 */
package com.ibm.cognos.relmd.metadata.import_;

import com.ibm.norbevia.relmd.metadata.import_.functions.SchemaSummary;

import java.util.Collection;

/**
 * Function summary that also holds per-schema summaries.
 * 
 */
public interface SummaryReport extends FunctionSummary {

	Collection<SchemaSummary> schemaSummaryCollection();
	
	void addChildSchemaSummary(SchemaSummary childSummary);
}
