package com.norbevia.xqe.runtree.olap.mdx.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The ConnectionPropertyUtilities class provides methods to get the properties
 * that apply to a specified cube. The properties are read from the
 * global.properties file and the optional local.properties file in the
 * properties directory (by default ../configuration/xqe/rolap/). Values in
 * local.properties override those in global.properties.
 */
public class ConnectionPropertyUtilities {
	
	/**
	 * The Constant PROPERTIES_FILE_NAME_DIR that is used to define the 
	 * directory in which the properties file is found. If it is not defined
	 * as a system property, it defaults to "../configuration/xqe/rolap/".
	 */
	private static final String PROPERTIES_FILE_NAME_DIR = "rolap.cube.properties.file.dir";
	
	
	/**
	 * Fixed once, when the class loads; later changes to the system property have no effect.
	 */
	private static File propertiesFileDir;

	/**
	 * The Constant PROPERTIES_FILE_NAME_GLOBAL is the name of the properties
	 * file that must be present.
	 */
	private static final String PROPERTIES_FILE_NAME_GLOBAL = "global.properties";

	/**
	 * The Constant PROPERTIES_FILE_NAME_LOCAL is the name of the optional
	 * properties file whose values override the global ones.
	 */
	private static final String PROPERTIES_FILE_NAME_LOCAL = "local.properties";

	/** The Constant PROPERTY_SCHEMA is the name of the SCHEMA property. */
	public static final String PROPERTY_SCHEMA = "schema";

	/** The Constant PROPERTY_DRIVER is the name of the DRIVER property. */
	public static final String PROPERTY_DRIVER = "driver";

	/** The Constant PROPERTY_URL is the name of the URL property. */
	public static final String PROPERTY_URL = "url";

	/** The Constant PROPERTY_USER is the name of the USER property. */
	public static final String PROPERTY_USER = "user";

	/** The Constant PROPERTY_PASSWORD is the name of the PASSWORD property. */
	public static final String PROPERTY_PASSWORD = "password";

	/**
	 * 
	 * This DOT is a period ('.') between the cube name and a property name for
	 * a cube property.
	 */
	public static final String DOT = ".";

	/** The properties are stored in this configuration object. */
	private static Properties properties;
	
	static
	{
		// Setup the directory where the properties files are located.
		String propertiesFileDirStr = System.getProperty(PROPERTIES_FILE_NAME_DIR);
		if (propertiesFileDirStr != null)
		{
			propertiesFileDir = new File(propertiesFileDirStr);
		} else {
			propertiesFileDir = new File("../configuration/xqe/rolap/");
		}
		properties = null;
	}
	
	/**
	 * getPropertyValue gets the appropriate property value for the cube. The
	 * key is the lower-cased cube name, a dot and the property name; it is
	 * looked up in the properties loaded from local.properties and
	 * global.properties.
	 * 
	 * @param cubeName
	 *            is the name of the cube for which this property is required.
	 * @param propertyName
	 *            is the name of the property for which we are searching.
	 * @return the propertyvalue for the cube
	 * @throws IOException 
	 */
	public static String getPropertyValue(String cubeName,
			String propertyName) throws IOException
	{
		// Lazy load on first use; the unsynchronized check is repeated inside setUpProperties
		// under the class lock.
		if (properties == null)
		{
			setUpProperties();
		}

		// Only the cube name is lower-cased, so property names in the files must match case
		// exactly while cube prefixes must be lower case. Returns null when the key is absent.
		String value = properties.getProperty(cubeName.toLowerCase()
 + DOT
				+ propertyName);

		return value;

	}

	/**
	 * Set up properties reads the properties from the properties files if it
	 * has not already been done.
	 * @throws IOException 
	 */
	private static synchronized void setUpProperties() throws IOException
	{
		// Double lock.
		if (properties == null)
		{
			Properties props = new Properties();
			
			// Canonical path resolves the relative default against the working directory.
			String propertiesFileDirPath = propertiesFileDir.getCanonicalPath() + File.separator;

			// Load the global properties file
			File propertiesFile = new File(propertiesFileDirPath + PROPERTIES_FILE_NAME_GLOBAL);
			// global.properties is required; a missing file raises FileNotFoundException and
			// properties stays null, so the next call retries.
			props.load(new FileInputStream(propertiesFile));

			// Load the local properties file
			propertiesFile = new File(propertiesFileDirPath + PROPERTIES_FILE_NAME_LOCAL);
			if (propertiesFile.exists())
			{
				// Loading into the same object lets local keys overwrite global ones.
				props.load(new FileInputStream(propertiesFile));
			}
			
			// Now set properties to the new props.
			properties = props;
		}
	}

}
