package com.ibm.cognos.internal.relmd.utilities;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.ibm.norbevia.relmd.metadata._schema.Database;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * This class is for configuring RELMD and is for internal development use only.
 *
 * Properties are kept in ../configuration/relmdConfig.properties, resolved
 * through the CCL configuration. The per-vendor generic settings may also be
 * set from the global configuration.
 */
public final class RelmdConfiguration
{
	private static final String ADVANCED_PROPERTIES = "advancedProperties"; //$NON-NLS-1$
	public static final String GENERIC_SUFFIX = ".generic"; //$NON-NLS-1$
	private static Database.EVendorType[] vendors = { Database.EVendorType.db2,Database.EVendorType.oracle, Database.EVendorType.sqlserver, Database.EVendorType.teradata };
	private static final String RELMD_METADATA_PREFIX = "relmd.metadata."; //$NON-NLS-1$
	private static final String VENDOR= "vendor"; //$NON-NLS-1$
	private static final String JDBC = "jdbc";	//$NON-NLS-1$
	private static final String RELMDCONFIG_NAME = "../configuration/relmdConfig.properties"; //$NON-NLS-1$

	public static final String JDBC_TRACE_FILTER = "JDBCTraceFilter"; //$NON-NLS-1$


	// Our configuration is only refreshed if we are out of date
	
	// Our configuration will be refreshed at most once every REFRESH_PERIOD
	// milliseconds, reloading the file if it was modified since the last refresh.
	private static final long REFRESH_PERIOD = 1000 * 60;

	private static long lastRefreshTime = 0;
	// Last time the file was modified
	private static long lastModificationTime = 0;
	
	// The relmdConfig file
	private static File relmdConfigFile = null;

	// The properties. Accessed by different threads.
	private static Properties properties;

	private synchronized static void refresh () {
		long now = System.currentTimeMillis ( );
		// Reloads at most once per REFRESH_PERIOD (60000 ms); calls inside that window reuse the
		// cached properties.
		if ( now - lastRefreshTime > REFRESH_PERIOD ) { 
			
			// The file path is resolved once through the CCL configuration
			if (relmdConfigFile == null)
			   relmdConfigFile = new File ( CCLConfigurationFactory.getInstance()
                                              .resolveEffectivePath(RELMDCONFIG_NAME) );
			lastModificationTime = relmdConfigFile.lastModified ( ) ;
	
			// Only update if something has changed
			// A zero lastModificationTime indicates that the file doesn't exist.		
			if (lastModificationTime != 0 && lastModificationTime > lastRefreshTime) {  
			  Properties props = new Properties ( );
			  try {
				BufferedInputStream is = 
					new BufferedInputStream (	new FileInputStream ( relmdConfigFile ) );
				props.load ( is );
				is.close ( );
			  } catch ( Exception e ) {
				  throw new CCLRuntimeException( e, e.getMessage ( ) );
			  }
			
			  // Set the properties
			  properties = props;

			}

			// Guarantees a non-null map from here on, so later puts need no null check.
			if ( properties == null ) properties = new Properties ( );
            
			// The 'generic' mode is controlled by "relmd.metadata.<vendor> = vendor|jdbc" entries in Global Configuration
			
			// Load the server configuration   
			ICCLConfiguration globalConfig = CCLConfigurationFactory.getInstance();
			try { 
				globalConfig.init ( );
		
				// Global entries override per-vendor ".generic" keys each refresh; "vendor" sets
				// "false", "jdbc" sets "true", other values leave the file entry as is.
				for ( Database.EVendorType eVendorType : vendors )  {	
					String prop = globalConfig.getValue ( RELMD_METADATA_PREFIX + eVendorType.toString(), false ) ;
					// if entry present -> use configured value, otherwise keep the relmdConfig.properties entry
					if ( prop!=null )			   
					   if (prop.equals(VENDOR))   properties.put ( eVendorType.toString() + GENERIC_SUFFIX,"false" ); 
					   else if (prop.equals(JDBC)) properties.put ( eVendorType.toString() + GENERIC_SUFFIX,"true" );
				}
		
			} catch ( CCLConfigurationException ex ) {
		 	  throw new CCLRuntimeException( ex, ex.getMessage ( ) );
			}
		  
			// Set only after a successful refresh, so a thrown exception lets the next call retry
			// at once.
			lastRefreshTime = now;
		}

	}

	public static String getStringProperty ( String name ) {
		refresh ( );
		//   Get the property, only if the properties are non-null
		return ( properties != null ? properties.getProperty ( name ) : null );
	}

	public static String getStringProperty ( String name, String defaultValue )	{
		String value = getStringProperty ( name );
		return ( value != null ? value : defaultValue );
	}

	public static boolean getBooleanProperty ( String name, boolean defaultValue ) {
                String rc = getStringProperty(name);
		return ( rc == null ? defaultValue : Boolean.parseBoolean ( rc ) ); 

	}

	public static void setProperty ( String property, String value ) {
		// Writes straight into the cached map; the next file reload or global override can replace
		// this value.
		refresh ( );
		properties.setProperty( property, value );
		// "useGeneric" carries over to the per-vendor generic entries
		if (property.equals("useGeneric") && value.equalsIgnoreCase("True")) {
			for (Database.EVendorType eVendorType : vendors)  			  
					properties.put(eVendorType.toString() + GENERIC_SUFFIX,"true");					
		}
	    if (property.equals("useGeneric") && value.equalsIgnoreCase("False")) {  
			for (Database.EVendorType eVendorType : vendors) 
					properties.put(eVendorType.toString() + GENERIC_SUFFIX,"false");
		} 		
	}

	public static long getLastModificationTime ( ) {
		refresh ( );
		return lastModificationTime;
	}
}
