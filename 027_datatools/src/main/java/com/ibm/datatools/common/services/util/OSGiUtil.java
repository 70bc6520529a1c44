package com.ibm.datatools.common.services.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.osgi.service.urlconversion.URLConverter;
import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Utility class for common operations within OSGi environment 
 */
public class OSGiUtil {

	/*
	 * 
	 * Reads content of an input stream (UTF-8) to a string 
	 * returns string representation of the content
	 */
	public static String readTextFromInputStream (InputStream inputStream) {

		StringBuffer fileContent = new StringBuffer();
		BufferedReader bufferedReader = null;

		try {

			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line = null;

			while((line = bufferedReader.readLine()) != null) {
				fileContent = fileContent.append(line);
				// Every line, including the last, gets the platform separator appended, so the
				// result always ends with one when the stream had text, regardless of the original
				// line endings.
				fileContent.append(System.getProperty("line.separator")); 
			}
		} catch (Exception ex) { 
			// Read errors are swallowed, so a partial string can be returned with no signal to the
			// caller.
			ex.printStackTrace();
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fileContent.toString();
	}

	/**
	 * Get input stream for a file, which resides in a bundle. Fails when running in standalone environment, i.e
	 * without OSGi
	 * @param bundleName bundle name
	 * @param fileName file name
	 * @return InputStream for the specified file
	 */
	public static InputStream getInputStream(String bundleName, String fileName) {
		InputStream inputStream = null;	    

		Bundle bundle = getBundle(bundleName);
		if (bundle == null) {
			System.err.println(" ASSERT: cannot find bundle: " + bundleName);
			return null;
		}
		// Returns null when the entry is absent or cannot be opened; the caller owns and must
		// close a returned stream.
		URL fileUrl = bundle.getEntry(fileName);
		if (fileUrl != null) {
			try {
				inputStream = fileUrl.openStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return inputStream;
	}

	protected static Collection<IBundleProvider> bundleProviders = null;
	protected static URLConverter converter = null;

	public static Collection<IBundleProvider> getBundleProviders() {
		// Lazy creation is unsynchronized, so two threads calling first at the same time can each
		// create a queue and register a listener; the field keeps whichever assignment lands last.
		// The concurrent queue lets the listener add or remove providers while waitAndGetBundle
		// iterates.
		if (null == bundleProviders) {
			bundleProviders = new ConcurrentLinkedQueue<IBundleProvider>();
			OSGiServicesUtil.listenForServices (OSGiServicesUtil.getServicesUtilBundleContext(), IBundleProvider.class, bundleProviders);
		}
		return bundleProviders;
	}

	/**
	 * Get URLConverter. May return null if URLConverter service is not found in service registry. 
	 * URLConverter can be used to resolve bundle virtual file location, i.e.
	 * file names with the prefix e.g. "platform: plug-in: " to the real file location.
	 * 
	 * @return URLConverter or null if the converter service is not found in the service registry
	 */
	public static URLConverter getURLConverter() {
		if (null == converter) {
			// Waits up to 8000 ms for the service; a null result is not cached, so every call
			// while the service is absent waits again.
			converter = (URLConverter)OSGiServicesUtil.waitAndGetService (URLConverter.class, 8000);

		}
		return converter;
	}


	/**
	 * Obtain a bundle given its symbolic name. This method will return null if 
	 * 1. the bundle cannot be found or
	 * 2. NOT running under OSGi
	 * @param bundleName bundle's symbolic name. 
	 * @return bundle, null if OSGi is not running or packager does not have required bundle(s) in the classpath
	 * 
	 */
	public static Bundle getBundle(String bundleName) {
		return waitAndGetBundle (bundleName, false);
	}

	public static String getBundleVersion(Bundle b) {
		Dictionary headers = b.getHeaders();
		// Concatenating with "" turns a missing header into the string "null" rather than
		// returning null.
		return headers.get("Bundle-Version")+"";

	}


	/**
	 * Obtain a bundle given its symbolic name waiting for it to be ( or appear? ) in the OSGi container
	 * @param bundleName bundle's symbolic name. 
	 * @param waitForBundleToAppear set to true if must wait for the bundle, false if can return when the bundle cannot be found
	 * @return bundle, null if OSGi is not running or packager does not have required bundle(s) in the classpath
	 * 
	 */
	public static Bundle waitAndGetBundle(String bundleName, boolean waitForBundleToAppear) {

		// Without a bundle context, no providers or services can be queried, so waiting would
		// never end.
		if (!OSGiUtil.isOSGiRunning()) // when not running under OSGi, return immediately
			return null;

		Bundle bundle = null;
		boolean outOfHere = true;
		if (waitForBundleToAppear)
			outOfHere = false;    // must wait for the bundle
		// With waitForBundleToAppear false, outOfHere starts true and the loop runs once; with
		// true, it repeats every two seconds with no upper bound until a provider or PackageAdmin
		// yields the bundle.
		do {
			Collection<IBundleProvider> providers = OSGiUtil.getBundleProviders();
			Iterator provIterator = providers.iterator();
			while (provIterator.hasNext()) {
				IBundleProvider currProvider = (IBundleProvider) provIterator.next();
				bundle = currProvider.getBundle(bundleName);
				if (bundle != null) {
					outOfHere = true;
					break;
				}
			}
			if ( null == bundle ) {
				// can not find bundle using provider approach - try PackageAdmin
				PackageAdmin pkgAdmin = (PackageAdmin) OSGiServicesUtil.waitAndGetService (PackageAdmin.class, 5000);
				if ( null != pkgAdmin ) {
					Bundle[] matchingBundles = pkgAdmin.getBundles( bundleName, null) ;
					if (null != matchingBundles && matchingBundles.length > 0 ) {
						// PackageAdmin may return several versions of a bundle; the first element
						// of the array is taken without comparing versions.
						bundle = matchingBundles[0]; 
						outOfHere = true;
						// Returns directly, unlike the provider path, which leaves the loop
						// through the outOfHere flag.
						return bundle;
					}
				}
				else
				{
					System.err.println("ASSERT: <" + PackageAdmin.class + "> : OSGi service cannot be found");

				}
			}


			if (bundle == null && !outOfHere ){
				System.out.println("waitAndGetBundle: waiting for required bundle:" + bundleName);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	    
		}while (!outOfHere);
		return bundle;
	}

	/**
	 * initial prefix for a file name
	 */
	public static String URL_INITIAL_FILE_PREFIX = "initial@reference:file:";

	public static int URL_INITIAL_FILE_PREFIX_LENGTH = URL_INITIAL_FILE_PREFIX.length();

	/**
	 * prefix for a file name
	 */
	public static String URL_FILE_PREFIX = "file:";

	public static int URL_FILE_PREFIX_LENGTH = URL_FILE_PREFIX.length();


	/**
	 * Strip any prefixes at the beginning of the file name, e.g. file:, initial@reference:file: etc
	 * @param fileName
	 * @return The file name, without any prefixes
	 */
	public static String stripURLPrefix ( String fileName) {
		if (fileName == null)
			return null;
		String retFileName = fileName;
		// The "file:" test must not match the initial prefix first; since
		// "initial@reference:file:" does not start with "file:", the order is safe and at most one
		// prefix is removed.
		if ( fileName.startsWith(URL_FILE_PREFIX))
			retFileName = fileName.substring(URL_FILE_PREFIX_LENGTH);
		else if ( fileName.startsWith(URL_INITIAL_FILE_PREFIX))
			retFileName = fileName.substring(URL_INITIAL_FILE_PREFIX_LENGTH);

		return retFileName;

	}


	/**
	 * Get absolute ( physical ) file name for a file residing in a bundle
	 * @param bundleName bundle name
	 * @param fileName name of the file, for which absolute file name is required
	 * @return absolute file name, without URL prefixes
	 */
	public static String getAbsoluteFileName(String bundleName, String fileName) {
		String fName = getResolvedFileName(bundleName, fileName);
		return stripURLPrefix(fName);
	}

	/**
	 * Get absolute ( physical ) file name for a file residing in a bundle
	 * @param bundle Bundle
	 * @param fileName name of the file, for which absolute file name is required
	 * @return absolute file name, without URL prefixes
	 */
	public static String getAbsoluteFileName(Bundle bundle, String fileName) {
		String fName = getResolvedFileName(bundle, fileName);
		return stripURLPrefix(fName);
	}

	/**
	 * Get resolved ( physical ) file name for a file residing in a bundle. Resolved name will be obtained via
	 * URL converter service ( if present ) or will include location of the bundle, where the file resides. 
	 * In the latter case the file name will look like
	 * prefix+bundle_path+file_name, e.g. file:/c:/devt/eclipse/plugins/com.bundle/file_name 
	 * @param bundleName bundle name
	 * @param fileName name of the file, for which absolute file name is required
	 * @return resolved file name or null if the file cannot be found in the bundle
	 */
	public static String getResolvedFileName(String bundleName, String fileName) {
		Bundle bundle = getBundle (bundleName) ;
		if (bundle == null)
			return null;
		return getResolvedFileName(bundle, fileName);
	}
	/**
	 * Get resolved ( physical ) file name for a file residing in a bundle. Resolved name will be obtained via
	 * URL converter service ( if present ) or will include location of the bundle, where the file resides. 
	 * In the latter case the file name will look like
	 * prefix+bundle_path+file_name, e.g. file:/c:/devt/eclipse/plugins/com.bundle/file_name 
	 * @param bundle Bundle
	 * @param fileName name of the file, for which absolute file name is required
	 * @return resolved file name or null if the file cannot be found in the bundle
	 */
	public static String getResolvedFileName(Bundle bundle, String fileName) {
		String resolvedFileName = fileName;



		// The bundle must be non-null; the string overload returns null before calling here when
		// getBundle finds no bundle or OSGi is not running.
		URL fileUrl = bundle.getEntry(fileName);
		String bundleName = bundle.getSymbolicName();
		if (fileUrl == null) {
			System.err.println(" ASSERT: cannot find file : " + fileName + " in bundle " + bundleName);
			return null;
		}
		else {
			// Cleared so the fallback below runs whenever the converter is absent, throws, or
			// returns null.
			resolvedFileName = null;
			//try to resolve with Eclipse - using URL converter service
			URLConverter urlConverter = getURLConverter();
			if (null != urlConverter ) {
				try {
					fileUrl = urlConverter.resolve(fileUrl);
				} catch (IOException e) {
				}
				if ( null != fileUrl )
					resolvedFileName = fileUrl.toString();
			}

			if (null == resolvedFileName ) {
				//No URL converter OR it could not resolve the url - 
				//attempt to find the file ourselves:
				String path = bundle.getEntry(fileName).getPath();
				String bundleLocation = bundle.getLocation();
				// Drops a trailing slash because the entry path starts with "/", e.g. "file:/p/b/"
				// plus "/x.txt" becomes "file:/p/b/x.txt".
				if ( null != bundleLocation && bundleLocation.endsWith("/"))
					bundleLocation = bundleLocation.substring(0, bundleLocation.length() - 1);
				resolvedFileName = bundleLocation + path;
			}
		}

		return resolvedFileName;
	}

	/*
	 * Return bundle location (directory)
	 */
	public static String getBundleLocation(String bundleName) {
		// The empty file name resolves the bundle root entry, so the result is the bundle
		// directory itself.
		String bundleLocation = getAbsoluteFileName(bundleName, "");
		if ( null != bundleLocation && bundleLocation.endsWith("/"))
			bundleLocation = bundleLocation.substring(0, bundleLocation.length() - 1);		
		return bundleLocation;		
	}



	/**
	 * Load and return a class in a given bundle. 
	 * @param bundleName bundle name
	 * @param className class name
	 * @return Class object of the required class or null
	 */
	public static Class loadClassFromBundle(String bundleName, String className) {
		return loadClassFromBundle(bundleName, className, null);
	}

	/**
	 * Load and return a class in a given bundle, falling back to an alternate class loader. 
	 * @param bundleName bundle name
	 * @param className class name
	 * @param altClassLoader alternate class loader, may be null
	 * @return Class object of the required class or null
	 */
	public static Class loadClassFromBundle(String bundleName, String className, ClassLoader altClassLoader) {
		return loadClassFromBundle(bundleName, className, altClassLoader, false);
	}
	
	/**
	 * Load and return a class, given a bundle name and class name
	 * @param bundleName bundle name, may be null to skip loading via the bundle
	 * @param className class name
	 * @param altClassLoader alternate class loader, used when the bundle cannot load the class; may be null
	 * @param silent true to suppress printing of stack traces
	 * @return Class for the specified class or null if it cannot be loaded
	 */
	public static Class loadClassFromBundle(String bundleName, String className, ClassLoader altClassLoader, boolean silent) {	
	
		Class bundleClass = null;
		Bundle bundle = null;	

		boolean useBundleToLoad = true;
		if (bundleName == null) {
			useBundleToLoad = false;
		}
		else {
			bundle = getBundle(bundleName);
			if (bundle == null) {
				useBundleToLoad = false;
				System.err.println(" ASSERT: cannot find bundle: " + bundleName);
			}
		}
		
		try {
			if (useBundleToLoad) {
				bundleClass = bundle.loadClass(className);
			}
		} 
		catch (ClassNotFoundException e) {
			// The trace is suppressed when an alternate loader exists, because that loader and
			// Class.forName still get a chance.
			if (altClassLoader == null && !silent)
				e.printStackTrace();
		}
		
		// use alternate class loader to try to load the class
		if (bundleClass == null && altClassLoader != null) {
			try {
				bundleClass = altClassLoader.loadClass(className);
			} 
			catch (ClassNotFoundException e) {
				if (!silent)
					e.printStackTrace();
			}
		}
	
		if (bundleClass == null) {
			try {
				// Last resort uses the class loader of OSGiUtil itself, which under OSGi sees only
				// this bundle's imports.
				bundleClass = Class.forName(className);
			}
			catch (ClassNotFoundException e) {
				if (!silent)
					e.printStackTrace();
			}
		}
		
		return bundleClass;		
	}
	
	/**
	 * Gets the classloader that is used by the bundle.
	 * @param pluginID The bundle name
	 * @return classloader used by the bundle
	 */
	public static ClassLoader getBundleClassLoader(String pluginID) {
	
		ClassLoader cl = null;
		
		Bundle bundle = getBundle(pluginID);
		if (bundle != null) {
			// The class loader is found through the activator class, so a bundle without a
			// Bundle-Activator header yields null even if it exists.
			String activator = bundle.getHeaders().get("Bundle-Activator");			
			if (activator != null) {
				Class activatorClass = loadClassFromBundle(pluginID, activator);
				if (activatorClass != null) {					
					cl  = activatorClass.getClassLoader();
				}			
			}
		}
					
		return cl;
	}
	
	/**
	 * Instantiate a class given its bundle and a class name
	 * @param bundleName bundle name
	 * @param className class name
	 * @return instantiated object or null
	 */
	public static Object instantiateObjectFromBundle(String bundleName, String className) {	
	    Class bundleClass = loadClassFromBundle(bundleName, className);
	    if (bundleClass == null)
	    	return null;
	    else {
			return instantiateObjectFromClass(bundleClass);	    	
	    }
	}

	/**
	 * Instantiate a class given a class loader and a class name
	 * @param cl class loader used to load the class
	 * @param className class name
	 * @return instantiated object or null
	 */
	public static Object instantiateObject(ClassLoader cl, String className) {
		Class objClass = loadClassFromBundle(null, className, cl);
		if (objClass == null)
			return null;
		return instantiateObjectFromClass(objClass);
	}
	
	/**
	 * Instantiate the object from the loaded class
	 * @param bundleClass loaded class
	 * @return instantiated object
	 */
	public static Object instantiateObjectFromClass(Class bundleClass) {
		Object bundleObj = null;
		try{
			bundleObj = bundleClass.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return bundleObj;
	}

	/**
	 * Get resource string, given property file)
	 * @param clazz class containing the property file
	 * @param propertiesFileName name of the properties file ( without .properties suffix)
	 * @param key key to obtain the value from the properties file
	 * @return value for property [key], corresponding to the current locale. Returns key value if can not find the bundle file, key entry within it, or key itself is null 
	 */
	public static String getResourceString(Class clazz, String propertiesFileName, String key) {
		return getResourceString(clazz.getClassLoader(), propertiesFileName, key);
	}
	
	/**
	 * Get resource string
	 * @param cldr Classloader for the plugin
	 * @param propertiesFileName name of the properties file ( without .properties suffix)
	 * @param key key to obtain the value from the properties file
	 * @return value for property [key], corresponding to the current locale. Returns the key if can not find the bundle file or key entry within it, empty string if key itself is null 
	 */
	public static String getResourceString(ClassLoader cldr, String propertiesFileName, String key) {
		String val = key;  // return value. If not found, will return the key

		// A null key returns an empty string, unlike the other lookups, which return the key.
		if (val == null)
			return "";
		
		if (propertiesFileName != null) {
			try {
				// Uses the JVM default locale, not a locale passed by the caller.
				ResourceBundle resBun = ResourceBundle.getBundle(propertiesFileName, Locale.getDefault(), cldr);			
				if (resBun != null) {
					val = resBun.getString(key);			
				}
			}
			catch (MissingResourceException e) {
				val = key;			
			}			
		}
		return val;
	}
	
	 public static final String URL_PATH_SEPARATOR = "://";
	 public static final String BUNDLE_RESOURCE_PROPERTY_PREFIX = "bundleResource" + URL_PATH_SEPARATOR;
	 public static final String BUNDLE_FILE_RESOURCE_PROPERTY_PREFIX = "bundleFile" + URL_PATH_SEPARATOR;
	 public static final String BUNDLE_CLASSPATH_RESOURCE_PROPERTY_PREFIX  = "bundleClassPath" + URL_PATH_SEPARATOR;
	 public static final String BUNDLE_LOCALE_SUB_DIR_RESOURCE_PROPERTY_PREFIX  = "bundleLocaleFile" + URL_PATH_SEPARATOR;
	 public static final String RESERVED_PROPERTIES_FILE_EXTN = ".properties";
	 public static final String RESERVED_LOCALE_DIR = "locale";
	 public static final String DEFAULT_LOCALE = "en";
	 
	/**
	 * Get resource string, given resource label key URL ( same format as the one used by the dashboard labels, see AboutMenuData)
	 * @param labelKeyURL label key URL
	 * @param currentLocaleStr string representation of the current locale, e.g. "en", "de" ..
	 * @return value for property [key] in resource file, found by the bundle name, properties file and key. Returns key if cannot find the bundle file, key entry within it or key itself is null.
	 */
	public static String getResourceStringByLabelKeyURL(String labelKeyURL, String currentLocaleStr) {
		String value = labelKeyURL;
		if ( labelKeyURL == null )
			value = "";
		else {

			String [] urlParts =  labelKeyURL.split(URL_PATH_SEPARATOR);
			if (urlParts.length >= 3 ) {
				String bundleName = urlParts[1];
				if (labelKeyURL.startsWith( BUNDLE_RESOURCE_PROPERTY_PREFIX))  {
					String resourceName = urlParts[2] ;
					// not supported: the label key URL itself is returned
				}
				else if (labelKeyURL.startsWith(BUNDLE_FILE_RESOURCE_PROPERTY_PREFIX)) {
					// The four-argument overload appends the locale suffix and ".properties"
					// itself, so the name passed here carries no extension.
					String fileName = urlParts[2]; // do not append extension here - it will be appended later
					String key = urlParts[3];
					value = getResourceString(bundleName, fileName, currentLocaleStr, key);
				}

				else if (labelKeyURL.startsWith (BUNDLE_CLASSPATH_RESOURCE_PROPERTY_PREFIX)) {
					String resourceClassName = urlParts[2] ;
					String key = urlParts[3];
					ClassLoader bundleClassLoader = getBundleClassLoader(bundleName);
					if (bundleClassLoader != null) {
						value = getResourceString(bundleClassLoader, resourceClassName, key);
					}
				}
				else if (labelKeyURL.startsWith (BUNDLE_LOCALE_SUB_DIR_RESOURCE_PROPERTY_PREFIX)) {
					String fileName =urlParts[2]; // do not append extension here - it will be appended later
					String key = urlParts[3];
					// Parameter order differs from getResourceString: the locale comes before the
					// file name here.
					value = getResourceStringFromLocaleSubDir(bundleName, currentLocaleStr, fileName, key);
				}
			}
		}
		return value;
	}
	
	/**
	 * Get resource string, given bundle name, properties file name ( without .properties) and key
	 * @param bundleName bundle Name
	 * @param bundleRelativeFileName properties file name ( w/o bundle path and locale extensions). Extensions will be added by this method
	 * @param localeSuffix current message locale, e.g. "en" or "fr". When this parameter is null or "en",
	 * the language-specific version of the file will not be checked and property key value will be taken from
	 * the generic ( and expected to be in English ) file, which is named as bundleRelativeFileName+.properties
	 * @param key string key ( search value ) to be located in the properties file
	 * @return value for property [key] in resource file, found by the bundle name, properties file and key. 
	 * Returns key if cannot find the bundle file, key entry within it or key itself is null.
	 */
	public static String getResourceString(String bundleName, String bundleRelativeFileName, String localeSuffix, String key) {
		String value = key;
		String suff = "";
		if (localeSuffix != null && !localeSuffix.equals(DEFAULT_LOCALE))
			suff = "_" + localeSuffix;
		String fullFileName = bundleRelativeFileName + suff + RESERVED_PROPERTIES_FILE_EXTN;
		InputStream inStr = OSGiUtil.getInputStream(bundleName, fullFileName) ;
		value = getResourceString (inStr, key);
		// try container English locale as a back up
		if (value == key && localeSuffix != null) { // the key itself is returned when not found
			fullFileName = bundleRelativeFileName  + RESERVED_PROPERTIES_FILE_EXTN;
			inStr = OSGiUtil.getInputStream(bundleName, fullFileName) ;
			value = getResourceString (inStr, key);
		}
		if (value == null)
			value = key;
		return value;
	}
	
	/**
	 * Get resource string, given resource properties file name ( without .properties) from the locale-specific
	 * subdirectory locale/<locale.id> under the plugin and key
	 * @param bundleName bundle name
	 * @param localeSubDir locale subdirectory under the reserved "locale" folder, e.g. "en"
	 * @param propFileName properties file name, without .properties extension
	 * @param key string key to be located in the properties file
	 * @return value for property [key] in resource file, found by the bundle name, properties file and key. 
	 * Returns key if cannot find the bundle file, key entry within it or key itself is null.
	 */
	public static String getResourceStringFromLocaleSubDir(String bundleName, String localeSubDir, String propFileName, String key) {
		String value = key;
		String suff = "";
		if (localeSubDir != null) {
			suff = localeSubDir;
		}
		String fullFileName = RESERVED_LOCALE_DIR + "/" + suff + "/" + propFileName+ RESERVED_PROPERTIES_FILE_EXTN;
		InputStream inStr = OSGiUtil.getInputStream(bundleName, fullFileName) ;
		value = getResourceString (inStr, key);
		// try container English locale as a back up
		if (value == key && localeSubDir != DEFAULT_LOCALE) { // the key itself is returned when not found
			fullFileName = RESERVED_LOCALE_DIR + "/" + DEFAULT_LOCALE + "/" + propFileName + RESERVED_PROPERTIES_FILE_EXTN;
			inStr = OSGiUtil.getInputStream(bundleName, fullFileName) ;
			value = getResourceString (inStr, key);
		}

		if (value == null)
			value = key;

		// return UTF-8 String
		String utf8String = value;
		try {
			utf8String = new String(value.getBytes("ISO-8859-1"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			utf8String = value;
		}
		return utf8String;
	}
	
	/**
	 * Get resource string value from a property file input stream
	 * @param propertyFileInpStream property file input stream 
	 * @param propertyNameKey key to the value ( i.e. property name)
	 * @return property value, which corresponds to the key or the key value itself, if it does not exist
	 *         or cannot read the property file
	 *         
	 */
	public static String getResourceString ( InputStream propertyFileInpStream, String propertyNameKey){
		// Starts as the key so a null stream returns the key unchanged; a failed parse or missing
		// key also leaves the key, since getString throws before assignment.
		String value = propertyNameKey;
		if ( null != propertyFileInpStream ) {
			try {
				ResourceBundle resBun = new PropertyResourceBundle(propertyFileInpStream);
				if ( null != resBun ) 
					value = resBun.getString(propertyNameKey);
			}
			catch (Exception e) {
				System.out.println("ASSERT: missing resource key: " + propertyNameKey);
			}
			finally {
				// The stream is closed here in every case, so callers must not reuse it after this
				// call.
				try {
					propertyFileInpStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		return value;
	}

	/**
	 * 	Whether a bundle context is available. Using this method in a given thread assumes a bundle context 
	 * is available
	 * 	@return true if a bundle context is available, false otherwise
	 */
	public static boolean isOSGiRunning() {
		if (OSGiServicesUtil.getServicesUtilBundleContext() == null)
			return false;
		else
			return true;

	}



	/**
	 * Obtain this host's address
	 * @return host address, LoopBack - getLocalAddress()
	 * @throws UnknownHostException
	 */
	public static InetAddress getLocalAddress() throws UnknownHostException {
		InetAddress address = null;
		// for now always point its own loopback address
		byte[] bs =  {127,0,0,1};
		// Fixed loopback address; getByAddress does no lookup, so the declared
		// UnknownHostException is not expected for a four-byte array.
		address = InetAddress.getByAddress(bs);
		return address;
	}

	/**
	 * Reserve a random port, which is currently unused on a given address
	 * @param address address, for which the port number is to be obtained
	 * @param from min value of the returned port number
	 * @param to max value of the returned port number
	 * @return an open ServerSocket for the ramdomly picked port or null if could not 
	 * find a free port for the given address
	 */
	public static ServerSocket reserveRandomPort(InetAddress address, int from, int to) {
		ServerSocket ss = null;
		int attempt = 0;
		// Gives up after 24 failed binds and returns null; a successful bind leaves the socket
		// open for the caller to close.
		while ( attempt < 24) {
			ss = null;
			int port;
		    port = getRandomValue(from, to);
			try {
				ss = new ServerSocket();
				SocketAddress sa = new InetSocketAddress(address, port);
				ss.bind(sa);
				break; // found a free port
			} catch (IOException e) {
				releaseSocket(ss);
				ss = null; // reset, and try again
				attempt++;
			}
		}
		return ss;
	}

	/**
	 * Get random number in the requested range
	 * @param low Lowest value for the random number
	 * @param high Highest value for the random number
	 * @return Random number in the requested range
	 */
	public static int getRandomValue(int low, int high) {
		Random random = new Random();
		// The result lies in [low, high) since nextFloat is below 1.0, e.g. low 5000, high 5010
		// gives 5000 to 5009; high itself is never returned.
		return (int) (random.nextFloat() * (high - low)) + low;
	}

	/**
	 * Get a free port on the local host
	 * @return a server socket for the free port, which has been allocated. Care must
	 *  must be taken to close the socket one the port allocated to this
	 *  socket is no longer needed
	 */
	public static ServerSocket reserveFreePort() {
		ServerSocket socket = null;
		try {
			// Port 0 lets the system pick any free port; a failure returns null.
			socket = new ServerSocket ( 0); // allocate any free port
		} catch (IOException e) {
		}
		return socket;
	}

	/**
	 * Close and release the specified socket. Does nothing if the socket is null
	 * @param socket Server socket, which needs to be closed
	 */
	public static void releaseSocket(ServerSocket socket) {
		if ( null != socket) {
			try {
				socket.close ( );
			} catch (IOException e) {
			}

		}
	}


}
