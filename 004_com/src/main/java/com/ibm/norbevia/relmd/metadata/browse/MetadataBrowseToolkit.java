/*
 * Builds each kind of browse function from the path of the object it browses under, and for most
 * kinds a query type. Catalogs need no path, schemas take a SchemaParentPath, and tables, views,
 * synonyms, procedures and functions take a SchemaPath. Columns and synonym columns take a
 * ColumnParentPath.
 */
package com.ibm.norbevia.relmd.metadata.browse;

import com.ibm.norbevia.relmd.metadata.browse.functions.BrowseQueryType;
import com.ibm.norbevia.relmd.metadata.browse.functions.CatalogsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.ColumnsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.FunctionsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.ProceduresBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.SchemasBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.SynonymColumnsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.SynonymsBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.TablesBrowse;
import com.ibm.norbevia.relmd.metadata.browse.functions.ViewsBrowse;
import com.ibm.cognos.relmd.metadata.objectPaths.ColumnParentPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaParentPath;
import com.ibm.cognos.relmd.metadata.objectPaths.SchemaPath;

public interface MetadataBrowseToolkit {
	CatalogsBrowse catalogsBrowse(BrowseQueryType.EQueryType queryType);
	
	SchemasBrowse schemasBrowse(SchemaParentPath parent, BrowseQueryType.EQueryType queryType);
	
	TablesBrowse tablesBrowse(SchemaPath schema, BrowseQueryType.EQueryType queryType);
	
	ViewsBrowse viewsBrowse(SchemaPath schema, BrowseQueryType.EQueryType queryType);
	
	/**
	 * The two column browses take no query type argument, even though both interfaces extend
	 * BrowseQueryType.
	 */
	ColumnsBrowse columnsBrowse(ColumnParentPath parent);
	
	SynonymsBrowse synonymsBrowse(SchemaPath schema, BrowseQueryType.EQueryType queryType);
	
	SynonymColumnsBrowse synonymColumnsBrowse(ColumnParentPath parent);
	
	ProceduresBrowse proceduresBrowse(SchemaPath schema, BrowseQueryType.EQueryType queryType);
	
	FunctionsBrowse functionsBrowse(SchemaPath schema, BrowseQueryType.EQueryType queryType);
}
