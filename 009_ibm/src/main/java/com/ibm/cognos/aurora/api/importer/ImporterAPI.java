package com.ibm.cognos.aurora.api.importer;

import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.smd.ISmartMetadata;

import java.util.Properties;

/**
 * Factory for importers; unlike QLSAPI it reads no class-name property, so only an explicit class
 * name overrides the default.
 */
public class ImporterAPI
{
	private static final String DEFAULT_IMPL_CLASSNAME = "com.ibm.cognos.aurora.importer.ImporterImpl";
	
	public static final String PROPKEY_TEMP_DIR          = "aurora.temp_dir";
	
	public static final String PROPKEY_NULL_TOKENS       = "aurora.importer.null_tokens";
	public static final String PROPKEY_DEFAULT_LOCALE    = "aurora.importer.default_locale";
	public static final String PROPKEY_DEFAULT_ZONE      = "aurora.importer.default_zone";
	public static final String PROPKEY_DEFAULT_STORAGE	 = "aurora.importer.default_storage";
	
	private ImporterAPI()
	{
	}
	
    /**
     * Constructs an importer instance using the default importer implementation
     * 
     * @param qls     the related serving instance
     * @param props   owner-specific properties (e.g. contain properties for the importer implementation)
     * @return an instance of IImporter
     */
    public static IImporter getInstance(IQueryLogicalStorage qls, ISmartMetadata smd, Properties props)
    {
    	// Always uses the built-in importer implementation, whatever props contains.
    	return getInstance(DEFAULT_IMPL_CLASSNAME, qls, smd, props);
    }

    /**
     * Constructs an importer instance using the specified implementation class
     * 
     * @param implClassName   the class name of the implementation class
     * @param qls             the related serving instance
     * @param props           owner-specific properties (e.g. contain properties for the importer implementation)
     * @return an instance of IImporter
     */
	public static IImporter getInstance(String implClassName, IQueryLogicalStorage qls, ISmartMetadata smd, Properties props)
	{
		// props is not null-checked here; it is handed straight to initialize() along with qls and
		// smd.
		IImporter instance;
		try {
        	Class<?> implClass = Class.forName(implClassName);
        	instance = (IImporter)implClass.newInstance();
    	}
    	catch (Exception ex)
    	{
    		// Load, instantiation and cast failures all surface as a RuntimeException carrying the
    		// original cause.
    		throw new RuntimeException("Failed to load implementation class.", ex);
    	}
		instance.initialize(qls, smd, props);
		return instance;
	}
}
