/*
 * Browse function for the schemas under a schema parent path, with a query type.
 */
package com.ibm.norbevia.relmd.metadata.browse.functions;

import com.ibm.cognos.relmd.metadata.objectPaths.SchemaParentPath;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface SchemasBrowse extends BrowseMetadataFunction, SchemaParentPath, BrowseQueryType, ApiElement {
	public static final String TAGNAME = BrowseMetadataFunction.EBrowseFunctionType.schemasBrowse.toString();
}
