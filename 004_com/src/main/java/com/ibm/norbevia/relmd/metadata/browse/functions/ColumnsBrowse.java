/*
 * Browse function for the columns under a parent object path, with a query type.
 */
package com.ibm.norbevia.relmd.metadata.browse.functions;

import com.ibm.cognos.relmd.metadata.objectPaths.ColumnParentPath;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface ColumnsBrowse extends BrowseMetadataFunction, ColumnParentPath, BrowseQueryType, ApiElement {
	public static final String TAGNAME = BrowseMetadataFunction.EBrowseFunctionType.columnsBrowse.toString();
	/**
	 * The same attribute name is declared in SynonymColumnsBrowse.
	 */
	public static final String ATTRIBUTE_PARENTOBJECTAME = "parentObjectName"; 
}
