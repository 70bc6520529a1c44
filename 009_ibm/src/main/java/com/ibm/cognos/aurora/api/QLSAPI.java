/*
 * Builds an IQueryLogicalStorage by reflection and returns it ready to use. The one-argument
 * getInstance reads the implementation class name from the properties, uses a built-in default
 * when the key is absent, and delegates to the two-argument form. That form loads the class,
 * registers the properties as configuration under the AURORA service, and only then calls
 * initialize with the same properties. Any Exception raised while loading or casting the class
 * reaches callers wrapped in a RuntimeException.
 */
package com.ibm.cognos.aurora.api;

import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.core.expert.config.ServiceEnumeration;
import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationManager;

import java.util.Properties;

public final class QLSAPI
{
	/**
	 * Property key read by the one-argument getInstance to choose the implementation class.
	 */
	public static final String PROPKEY_QLS_CLASSNAME = "aurora.qls.class";
	
	private static final String DEFAULT_IMPL_CLASSNAME = "com.ibm.cognos.aurora.qls.query.QueryLogicalStorageImpl";
	
	// Properties (available to users): 
	
	public static final String PROPKEY_TEMP_DIR                    	= "aurora.temp_dir";
	public static final String PROPKEY_DATA_DIR                    	= "aurora.data_dir";
	public static final String PROPKEY_PROVIDERS                   	= "aurora.qls.providers";
	public static final String PROPKEY_MONETDB_ENABLED             	= "aurora.qls.monetdb.enabled";
	public static final String PROPKEY_MONETDB_INTSTALL_DIR        	= "aurora.qls.monetdb.install_dir";
	public static final String PROPKEY_MONETDB_PORT                	= "aurora.qls.monetdb.port";

	public static final String PROPKEY_TM1_NGTM1API_LOCATION		= "aurora.qls.tm1.ngtm1api.location";
	public static final String PROPKEY_TM1_SSL_CONFIGS_LOCATION		= "ngtm1api_sslconfigs_path";

	public static final String PROPKEY_PMTA_ENABLED                	= "aurora.qls.pmta.enabled";
	public static final String PROPKEY_PMTA_EMBEDDED_TM1_DIR		= "aurora.qls.pmta.embedded_tm1_dir";
	public static final String PROPKEY_PMTA_SERVER_OUT_OF_PROCESS   = "aurora.qls.pmta.server_out_of_process";
	
    /**
     * Constructs a QLS instance
     * 
     * @param props   a set of name/value pairs
     * @return an instance of QLS
     */
	public static IQueryLogicalStorage getInstance(Properties props)
	{
		// A missing key gives null from getProperty, which selects the default implementation.
		String qlsClassName = props.getProperty(PROPKEY_QLS_CLASSNAME);
		if (qlsClassName == null)
			qlsClassName = DEFAULT_IMPL_CLASSNAME;

		return getInstance(qlsClassName, props);
	}

    /**
     * Constructs a QLS instance using the specified class name
     * 
     * @param implClassName   the class name of the implementation class
     * @param props   a set of name/value pairs
     * @return an instance of QLS
     */
	public static IQueryLogicalStorage getInstance(String implClassName, Properties props)
	{
    	// Null properties are rejected before any class is loaded or any configuration is
    	// registered.
    	if (null == props)
    		throw new IllegalArgumentException("props was null");
		
    	IQueryLogicalStorage instance;
    	try {
        	// The named class must be loadable, have an accessible no-argument constructor and
        	// implement IQueryLogicalStorage, or this step or the cast throws.
        	Class<?> implClass = Class.forName(implClassName);
        	instance = (IQueryLogicalStorage)implClass.newInstance();
    	} 
    	catch (Exception ex)
    	{
    		// Reflection and cast failures are wrapped with the original kept as the cause.
    		throw new RuntimeException("Failed to load implementation class.", ex);
    	}
    	
    	// Registration happens before initialize, so any configuration lookup made during
    	// initialize already sees these properties.
    	XQEConfiguration xqeConfig = new XQEConfiguration(props);
    	XQEConfigurationManager.getInstance().add(ServiceEnumeration.AURORA, xqeConfig);  
    	
    	// The instance is returned only if initialize completes without throwing.
    	instance.initialize(props);
    	
		return instance;
	}
}
