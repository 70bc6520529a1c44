/*
 * Browse function for catalogs; it needs no parent path, only a query type.
 */
package com.ibm.norbevia.relmd.metadata.browse.functions;

import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface CatalogsBrowse extends BrowseMetadataFunction, BrowseQueryType, ApiElement {
	public static final String TAGNAME = BrowseMetadataFunction.EBrowseFunctionType.catalogsBrowse.toString();

}
