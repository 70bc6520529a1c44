package com.ibm.cognos.relmd.metadata.import_;

import com.ibm.cognos.internal.relmd.metadata._schema.MetadataElement;
import com.ibm.cognos.relmd.metadata.Metadata;
import com.ibm.cognos.relmd.xmlapi.ApiSpecification;

/**
 * The result of an {@link ImportMetadataRequest}: the imported
 * metadata together with its summary report.
 */
public interface ImportMetadataResult
extends
SummaryReport,
ApiSpecification,
MetadataElement {

	/**
	 * XML element tag for this result.
	 */
	public static final String TAGNAME = "importMetadataResult";
	
	/**
	 * The imported metadata, reported alongside the summaries this result inherits from
	 * SummaryReport.
	 */
	Metadata metadata();
}
