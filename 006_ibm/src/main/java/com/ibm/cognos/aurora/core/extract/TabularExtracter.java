package com.ibm.cognos.aurora.core.extract;

/**
 * Reads a document (a spreadsheet, a delimited or an XML file) into the tabular data sets of an
 * extraction context.
 */
public abstract class TabularExtracter {

	/**
	 * Creates the data sets the document holds in the context and fills them.
	 */
	public abstract void extractDatasets(ExtractionContext context);

	/**
	 * Frees what the extracter holds open.
	 */
	public abstract void close();
}
