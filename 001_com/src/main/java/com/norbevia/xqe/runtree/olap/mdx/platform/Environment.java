package com.norbevia.xqe.runtree.olap.mdx.platform;

import com.norbevia.xqe.runtree.olap.mdx.util.VersionInformation;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.File;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Class that holds environment specific data. Provides methods to get 
 * information that is provided by the environment.
 * 
 */
public class Environment {
	
	/**
	 * Stays null until setWebContext is called; while null, getDataPath leaves any $WEB-CONTEXT$
	 * placeholder in the path.
	 */
	static String webContext = null;
	/**
	 * Boxed so null means "not yet read": the first getCompressXMLAResponses call caches the
	 * answer, and later changes to the configuration or context are never seen.
	 */
	static Boolean compressXMLAResponses;
    /**
     * Null means "not yet read"; setInfoCubeLogging overrides whatever the lookup would give, and
     * once set it is never read again.
     */
    static Boolean infoCubeLogging;

	/**
	 * Set to true by either path setter and never reset; it decides whether settings come from the
	 * configuration map or from JNDI.
	 */
	static boolean norbeviaEnvironment = false;
	static String norbeviaDataPath = null;
	static String norbeviaTempPath = null;
	
	/**
	 * Created lazily by the first get or put; the unsynchronized check means concurrent first
	 * calls may each create a map.
	 */
	static HashMap<String, Object> configuration;
		
	public static final String PERIOD = ".";

	public static final String INIT_CTXT_KEY = "java:comp/env";
	public static final String TRUE  = "true";

	// Environment variable prefix and specific entries.
    public static final String DIGITALASPECTS = "DigitalAspects/";
	public static final String WEB_CONTEXT = "$WEB-CONTEXT$";
	
	public static String getVersion () {
		return VersionInformation.majorVersion() 
				+ "." 
				+ VersionInformation.minorVersion() 
				+ "." 
				+ VersionInformation.revision() 
				+ " build: " 
				+ VersionInformation.buildId();
	}
	
	/**
	 * get init params from Norbevia
	 */
	public static Object getConfigurationItem(String key){
		// A get on an empty map returns null, so callers see null for unset keys rather than an
		// exception.
		if (configuration == null) configuration = new HashMap<String, Object>();
		return configuration.get(key);
	}

	/**
	 * set init params from Norbevia
	 */
	public static void setConfigurationItem(String key, Object item){
		if (configuration == null) configuration = new HashMap<String, Object>();
		configuration.put(key, item);
	}	
	
	/**
	 * Set path to Norbevia data directories. Called from Norbevia to set the 
	 * location of the data directories. If not called, the default is c:\Cubics\data
	 */
	public static void setNorbeviaDataPath(String dataPath) {
		// Calling this, even with null, switches every lookup to the configuration map for the
		// rest of the process.
		norbeviaEnvironment = true;
		norbeviaDataPath = dataPath;
	}

	/**
	 * Set path to Norbevia temp directories. Called from Norbevia to set the 
	 * location of the temp directories. If not called, the default is c:\Cubics\temp
	 */
	public static void setNorbeviaTempPath(String tempPath) {
		norbeviaEnvironment = true;
		norbeviaTempPath = tempPath;	
	}
	
	public static boolean isNorbeviaEnvironment () {
		return norbeviaEnvironment;
	}
	
	/**
	 * Set the name of the web context directory so that $WEB-CONTEXT$ can be resolved.
	 * 
	 * @param name
	 */
	public static void setWebContext(String name) {
		Environment.webContext = name;
	}
	
	/**
	 * Returns the setting for the location of the sentences file.
	 */
	public static String getSentencesServerLocation() {
		// Returns null when the JNDI lookup fails; the NamingException is swallowed.
		String location = null;
		try {
			final Context initContext = new InitialContext();
			final Context envContext = (Context) initContext
					.lookup(INIT_CTXT_KEY);
			final String typeLocation = "SentencesServerLocation";
			location = (String)envContext.lookup(DIGITALASPECTS + typeLocation);
			XQEDebugLog.out
					.println(DIGITALASPECTS + typeLocation + " = " + location);
		} catch (final NamingException e) {
		}
		return location;
	}
	
	/**
	 * Generic method to get true/false environment variables.
	 * 
	 * @param name String name of the environment variable
	 * @return true if variable was true, and false otherwise.
	 */
	public static boolean getBooleanEnvironmentVariable (String name) {
		String strVar = getEnvironmentVariable(name);
		
		// Only a case-insensitive "true" counts; null, "" and anything else give false.
		return (strVar != null  &&  strVar.equalsIgnoreCase(TRUE));
		
	}
	/**
	 * Generic method to get environment variables.
	 *
	 * @param name
	 *            String name of the environment variable
	 * @return String value of the environment variable
	 */
	public static String getEnvironmentVariable(String name) {
		String path = null;
		
		if (norbeviaEnvironment) {
			// Context-style names are mapped to configuration keys: "DigitalAspects/DataDir"
			// becomes "dataDir" (prefix dropped, first letter lowercased).
			if (name.startsWith(DIGITALASPECTS)) {
				name = name.substring(DIGITALASPECTS.length());
				// Throws if the name is exactly the prefix, because substring(0,1) of "" is out of
				// range.
				name = name.substring(0,1).toLowerCase() + name.substring(1);
			}
			path = (String)getConfigurationItem(name);
		} else {
			try {
				final Context initContext = new InitialContext();
				final Context envContext = (Context) initContext
						.lookup(INIT_CTXT_KEY);
				// toString() accepts any bound object type, but a null binding would throw a
				// NullPointerException, which is not caught here.
				path = envContext.lookup(name).toString();
				XQEDebugLog.out.println(name + " = " + path);
			} catch (final NamingException e) {
				// A failed lookup gives "" while a missing configuration key gives null, so
				// callers should handle both.
				return "";
			}
		}
		return path;
	}
	
	/**
	 * Determines if debugging should be enabled. Outside the Norbevia environment
	 * looks at the context variables; otherwise uses a default.
	 * 
	 * @return Variable indicating whether or not debugging is enabled.
	 */
	public static boolean getDebugging() {
		// Defaults to true, so the Norbevia environment, or a failed lookup, always enables
		// debugging.
		boolean debugging = true;
		if (!norbeviaEnvironment) {
			try {
				final Context initContext = new InitialContext();
				final Context envContext = (Context) initContext
						.lookup(INIT_CTXT_KEY);
				final String typeLocation = "Debugging";
				// The binding must be a Boolean; a String binding throws ClassCastException, which
				// is not caught.
				debugging = (Boolean) envContext.lookup(DIGITALASPECTS
						+ typeLocation);
				XQEDebugLog.out.println(DIGITALASPECTS + typeLocation + " = "
						+ debugging);
			} catch (final NamingException e) {
			}
		}
		return debugging;
	}

	/**
	 * Retrieves the data path from the appropriate location.
	 * 
	 * @param quietly currently unused.
	 * @return String containing data path.
	 */
	public static String getDataPath(boolean quietly) {
		String path = null;

		if (norbeviaEnvironment) {
			path = norbeviaDataPath;
			if (path == null) {
				path = "c:\\Cubics\\data";
			}
		} else {
			try {
				final Context initContext = new InitialContext();
				final Context envContext = (Context) initContext
						.lookup(INIT_CTXT_KEY);
				final String typeLocation = "DataDir";
				path = (String) envContext.lookup(DIGITALASPECTS + typeLocation
				);
			} catch (final NamingException e) {
			}
			
			// Fallback order is the context entry, then user.dir, then user.home.
			if (path == null) {
				path = System.getProperty("user.dir");
			}
			
			if (path == null) {
				path = System.getProperty("user.home");
			}
			
			// The separator must be appended before substitution so that a web context ending in a
			// separator is not doubled.
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			
            // Resolve the web context placeholder if a web context has been set.
			if (webContext != null && path.indexOf(WEB_CONTEXT) >= 0) {
				path = StringReplacer.substitute(path, WEB_CONTEXT, webContext);
			}
		}
		
		// Also covers the Norbevia branch, so "c:\Cubics\data" comes back as "c:\Cubics\data\".
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		return path;
	}

	/**
	 * Retrieves the Cubics data path from the appropriate location.
	 *
	 * @return String data path.
	 */
	public static String getDataPath() {
		return getDataPath(false);
	}

	/**
	 * Retrieves the Cubics temp path from the appropriate location.
	 * 
	 * @return String temp path.
	 */
	public static String getTempPath() {
		String tempPath = null;
		
		if (norbeviaEnvironment) {
			tempPath = norbeviaTempPath;
		}
		// Outside Norbevia the temp path is always this default; no context lookup is made.
		if (tempPath == null) {
			tempPath = "c:\\Cubics\\temp";
		}
		
		return tempPath;
	}
	
	/**
	 * Tells user whether to compress XMLA response streams. Uses the Norbevia
	 * configuration in the Norbevia environment, otherwise the context variables.
	 * @return a boolean
	 */
	public static boolean getCompressXMLAResponses() {

		if (compressXMLAResponses == null) {
			// Caches false before the lookup so that a failed lookup is remembered and not
			// retried.
			compressXMLAResponses = Boolean.FALSE;
			
			if (norbeviaEnvironment) {
				final String value = (String)getConfigurationItem("CompressXMLAResponses");
				if(value != null && value.equalsIgnoreCase(TRUE))
					compressXMLAResponses = Boolean.TRUE;
			} else {
				try {
					final Context initContext = new InitialContext();
					final Context envContext = (Context) initContext
							.lookup(INIT_CTXT_KEY);
					final String typeLocation = "CompressXMLAResponses";
					compressXMLAResponses = ((Boolean) envContext
							.lookup(DIGITALASPECTS + typeLocation)).booleanValue();
					XQEDebugLog.out.println(DIGITALASPECTS + typeLocation + " = "
							+ compressXMLAResponses);
				} catch (final NamingException e) {
				}
			}
		}
		return compressXMLAResponses;
	}
	
	/**
	 * Get the current setting for XMLA Logging.
	 *
	 * @return a boolean with whether to log XMLA
	 */
	public static boolean getXMLALogging() {
		boolean saveRequestAndResponses = false;
		if(norbeviaEnvironment) {
			final String value = (String)getConfigurationItem("XMLALogging");
			if(value != null && value.equalsIgnoreCase(TRUE))
				saveRequestAndResponses = true;
		} else {
			try {
				final Context initContext = new InitialContext();
				final Context envContext = (Context) initContext
						.lookup(INIT_CTXT_KEY);
				final String typeLocation = "XMLALogging";
				saveRequestAndResponses = ((Boolean) envContext
						.lookup(DIGITALASPECTS + typeLocation)).booleanValue();
				XQEDebugLog.out.println(DIGITALASPECTS + typeLocation + " = "
						+ saveRequestAndResponses);
			} catch (final NamingException e) {
			}
		}
		return saveRequestAndResponses;
	}
	
	/**
     * Set the current setting for InfoCube Logging.
     *
     */
    public static void setInfoCubeLogging(boolean b) {
		infoCubeLogging = b;
	}

    /**
     * Get the current setting for InfoCube Logging.
     *
     * @return a boolean with whether to log InfoCube objects
     */
	public static boolean getInfoCubeLogging() {
		if (infoCubeLogging == null) {
			infoCubeLogging = Boolean.FALSE;	
			if (norbeviaEnvironment) {
				final String value = (String)getConfigurationItem("InfoCubeLogging");
				if (value != null && value.equalsIgnoreCase(TRUE)) {
					infoCubeLogging = Boolean.TRUE;
				}
			}
			else {
				try {
					final Context initContext = new InitialContext();
					final Context envContext = (Context) initContext
					.lookup(INIT_CTXT_KEY);
					final String typeLocation = "InfoCubeLogging";
					// A null binding would leave infoCubeLogging null, and the following
					// booleanValue() would throw.
					infoCubeLogging = (Boolean) envContext.lookup(DIGITALASPECTS
			                    + typeLocation);
					XQEDebugLog.out.println(DIGITALASPECTS + typeLocation + " = "
			                     + infoCubeLogging.booleanValue());
				}
				catch (final NamingException e) {
				}
			}
		}
		return infoCubeLogging;
	}
}
