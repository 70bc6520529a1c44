package com.norbevia.xqemoser;

import com.ibm.json.java.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface for Moser and WA Moser to send HTTP requests & process HTTP responses for module retrieval and data source retrieval
 * information when needed
 * 
 *
 */
public interface IMoserModuleReader {

	/**
	 * The following related strings are used in the json return string. This includes the empty moduleDef in a 304 response. It also include
	 * the json object that Moser adds to the real moduleDef after it looks up a 304 response from the cache, in which case it wraps the old
	 * module in this json prior to returning it so we know if it was cached or not
	 */
	public static final String STR_MODULEDEF = "moduleDef";
	/**
	 * Keys used in the JSON that wraps a moduleDef, including the wrapper added around a cached
	 * 304 result.
	 */
	public static final String STR_CACHEKEY = "cacheKey";
	public static final String STR_LAST_MODIFIED = "lastModified";
	public static final String STR_RESPONSESTATUS = "responseStatus";

	// does not display in json unless an embedded module is being returned
	public static final String STR_MODULETYPE = "type";

	/* The life time of the module in milliseconds */
	public static final String STR_MODULE_LIFETIME = "lifeTime";

	/**
	 * retrieves a particular module from the metadata web service.
	 * Depending on the Moser it may or may not return the first level lines in a contained model. That is why we need xqeMoser and can skip
	 * getting it twice in scenarios that return it anyway.
	 * 
	 * @param modulePath
	 *            - the name of the moduleDef to get (note: this can include % values)
	 * @param xqeMoser
	 *            - the xqeMoser we received from the properties object
	 * @param cookies
	 *            - Set cookies for authentication (may be empty)
	 * @param potentialSubModule
	 *            - a subModule that the original module may contain, if null then the module contained by Moser is used.
	 * @param metadataInstanceURLComponent
	 * @param httpServletRequest
	 *            - used to log in WA Moser
	 * @return the contents of the moduleDef from the service
	 */
	public abstract JSONObject read(String modulePath, String xqeMoser, Map<String, String> cookies, String potentialSubModule,
			String metadataInstanceURLComponent, HttpServletRequest httpServletRequest);

	/**
	 * retrieve last modified information on the entity (so we can not bother checking for other information when it has changed)
	 * 
	 * @param modulePath
	 *            the path to the module we are trying to find modification times for
	 * @param metadataInstanceURLComponent
	 * @param cookies
	 *            the user credentials
	 * 
	 * @return a string representation of the Date
	 */
	public abstract String getModificationTime(String modulePath, String metadataInstanceURLComponent, Map<String, String> cookies);

	/**
	 * Tells whether this reader gets the whole XQE Moser in a single read.
	 */
	public abstract boolean isXQEMoserWhole();

	public abstract JSONObject getDataSourceConnectionInfo(String dataSourceName, Map<String, String> cookies, HttpServletRequest httpServletRequest);

	/**
	 * Returns a connection-properties string for a CSV module converted to Parquet.
	 */
	public abstract String getCSVToParquet(String moduleName, String module, Map<String, String> cookies, HttpServletRequest httpServletRequest);

	/**
	 * @return True if conditional gets, i.e. when the "If-modified-since" HTTP header is used is allowed in Moser.
	 */
	public abstract boolean is304Capable();
}
