/*
 * Browse function for the stored procedures within a schema path, with a query type.
 */
package com.ibm.norbevia.relmd.metadata.browse.functions;

import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface ProceduresBrowse extends BrowseMetadataFunction, SchemaPath, BrowseQueryType, ApiElement {
	public static final String TAGNAME = BrowseMetadataFunction.EBrowseFunctionType.proceduresBrowse.toString();
}
