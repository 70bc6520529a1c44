package com.ibm.jndisp;

/**
 * FSConstants contains the constants and limits used by the Filesystem Service
 * Provider
 * 
 */
public class FSConstants
{
	// The types of data held by binary files
	protected static final String PROPERTIES = "properties";
	protected static final String BOOKMARK = "bookmark";
	protected static final String APP = "app";
	protected static final String XML = "xml";
	protected static final String XML_FRAGMENT = "xml_fragment";
	/**
	 * Type names whose files are treated as property maps alongside the plain properties type;
	 * kept in the same order as SPECIAL_PROPMAP_ENDING.
	 */
	protected static final String[] SPECIAL_PROPMAP = { "chart", "data", "datalayout", "grid", "page", "present", "repository", "toolbar" };

	// The endings used for binary files
	protected static final String PROPERTIES_ENDING = ".properties";
	protected static final String BOOKMARK_ENDING = ".bookmark";
	protected static final String APP_ENDING = ".app";
	protected static final String XML_ENDING = ".xml";
	protected static final String XML_FRAGMENT_ENDING = ".xml_fragment";
	/**
	 * Each entry is the matching SPECIAL_PROPMAP type with a leading dot, so the two arrays must
	 * stay the same length and order.
	 */
	protected static final String[] SPECIAL_PROPMAP_ENDING = { ".chart", ".data", ".datalayout", ".grid", ".page", ".present", ".repository", ".toolbar" };
	
	// The endings types of data held by text files
	protected static final String QUERY = "query";
	
	// The endings used for text files
	protected static final String QUERY_ENDING = ".query";
	
	// The endings used for image files
	protected static final String DATA_ENDING = ".dat";
	protected static final String MAP_ENDING = ".map";
	protected static final String GIF_ENDING = ".gif";
	protected static final String JPEG_ENDING = ".jpg";
	
	// The names of special locations in the tree
	protected static final String APPLICATIONS = "applications/";
	protected static final String USERS = "users/";
	protected static final String GROUPS = "groups/";
	
	// Special name for retrieving the Instance Name
	protected static final String INSTANCENAME_PROP = "InstanceName";

	// Types of data
	protected static final int TYPE_UNKNOWN = 0;
	protected static final int TYPE_PROPMAP = 1;
	protected static final int TYPE_CONTAINER = 2;
	protected static final int TYPE_TEXTFILE = 3;
	protected static final int TYPE_BINARY = 4;
	
	/**
	 * Same text as BOOKMARK but used as a path segment rather than a data type.
	 */
	protected static final String CUSTOM_BOOKMARK_PATH = "bookmark";
}
