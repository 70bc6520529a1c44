/*
 * Browse function for the columns of a synonym, found through a column parent path.
 */
package com.ibm.norbevia.relmd.metadata.browse.functions;

import com.ibm.cognos.relmd.metadata.objectPaths.ColumnParentPath;
import com.ibm.cognos.relmd.xmlapi.ApiElement;

public interface SynonymColumnsBrowse extends BrowseMetadataFunction, ColumnParentPath, BrowseQueryType, ApiElement {
	public static final String TAGNAME = BrowseMetadataFunction.EBrowseFunctionType.synonymColumnsBrowse.toString();
	/**
	 * The same attribute name is declared in ColumnsBrowse.
	 */
	public static final String ATTRIBUTE_PARENTOBJECTAME = "parentObjectName"; 
}
