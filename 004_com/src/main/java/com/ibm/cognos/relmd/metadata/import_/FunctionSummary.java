package com.ibm.cognos.relmd.metadata.import_;

import com.ibm.norbevia.relmd.metadata.import_.functions.ImportSummary;

import java.util.Collection;

/**
 * Holds the import summaries collected by an import function.
 */
public interface FunctionSummary {

	/**
	 * @return The collection of direct child import summaries.
	 */
	Collection<ImportSummary> importSummaryCollection();
	
	/**
	 * @param summary the ImportSummary element to save to the collection returned
	 * by {@link #importSummaryCollection()}
	 */
	void addChildImportSummary(ImportSummary summary);
}
