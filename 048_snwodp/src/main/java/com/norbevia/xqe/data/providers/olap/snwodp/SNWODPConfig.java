/*
 * Holds the provider's tuning settings as one shared instance, filled from the "SBWODP" component
 * of the XQEODP service configuration. Creating the instance runs reload(), which finds or creates
 * that service configuration, registers the object as its listener, and copies each setting into a
 * field. A value that cannot be converted keeps the field's previous value, which is the built-in
 * default on the first load. Later reload events reach configurationChanged(), which calls
 * reload() again, so the getters return whatever the latest load left in place. Unless the service
 * configuration cannot be created, each load ends by dumping the values through writeToLog() at
 * WARN level.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.config.ConfigException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.SingletonHelper;

import org.apache.commons.configuration.AbstractFileConfiguration;
import org.apache.commons.configuration.ConversionException;

public final class SNWODPConfig implements XQEConfigurationListener {

	
	/**
	 * Prefix for both the warning and the error that reload() logs when the XQEODP configuration
	 * cannot be created.
	 */
	private static final String STR_LOAD_ERR = "Error loading XQEODP configuration: ";

	/**
	 * Guards against adding this object as a listener more than once, since reload() runs at
	 * construction and again on every reload event.
	 */
	private boolean isRegistered = false; 
	
	/**
	 * Each setting field starts at its DEF_ constant, and reload() passes the same constant as the
	 * fallback when reading, so a setting absent from the file stays at its default.
	 */
	private boolean checkReturnCode = DEF_CHK_RTN_CD;
	private static final boolean DEF_CHK_RTN_CD = Boolean.TRUE;
	
	private boolean detectSAPVariableUniqueness = DEF_DETECT_VAR_UNIQUE;
	private static final boolean DEF_DETECT_VAR_UNIQUE = Boolean.TRUE;
	
	private boolean uppercasePwd = DEF_UC_PWD;
	private static final boolean DEF_UC_PWD = Boolean.FALSE;
	
	private boolean useFastGetMembers = DEF_USE_FAST_GETMEM;
	private static final boolean DEF_USE_FAST_GETMEM = Boolean.TRUE;
	
	private boolean traceRFC = DEF_TRACE_RFC;
	private static final boolean DEF_TRACE_RFC = Boolean.FALSE;
	
	private boolean useRSOB = DEF_USE_RSOB;
	private static final boolean DEF_USE_RSOB = Boolean.FALSE;

	private boolean invalidateConnectionOnSIDSError = DEF_INVALIDATE_CONN_ON_SIDS_ERR;
	private static final boolean DEF_INVALIDATE_CONN_ON_SIDS_ERR = Boolean.FALSE;
	
	private boolean flushCacheOnSIDSError = DEF_FUSH_CACHE_ON_SIDS_ERR;
	private static final boolean DEF_FUSH_CACHE_ON_SIDS_ERR = Boolean.FALSE;

    /**
     * For these list settings, null means nothing was configured; when non-null, each holds at
     * least one trimmed entry, and writeToLog() relies on that when it calls get(0).
     */
    private java.util.List<String> useFastGetMembersFor = null;
    private java.util.List<String> useReplacementVariablesFor = null;
    /**
     * Unlike the other lists, this one starts empty and the field is never reassigned, so its
     * getter never returns null; reload() only appends to it.
     */
    private java.util.List<String> extendedLanguages = new java.util.ArrayList<String>();
    private int serverCacheReset = DEF_SAP_CACHE_RESET;
	private static final int DEF_SAP_CACHE_RESET = 0;
	
    private String displayProperty = DEF_DISPLAY_PROP ;
    private static final String DEF_DISPLAY_PROP = "Caption";


	private int useMDXToRetrieveMembersLimit = DEF_USE_MDX_RETRIEVE_MEMBERS_LIMIT;
	private static final int DEF_USE_MDX_RETRIEVE_MEMBERS_LIMIT = 500;

    private java.util.List<String> useMDXToRetrieveMembersFor = null;
    
    private int maxTableDumpRows = DEF_MAX_TAB_ROWS;
    private static final int DEF_MAX_TAB_ROWS = 50;
    
    private java.util.List<String> unsecuredDimensions = null;
    private java.util.List<String> unsecuredVariables = null;

    /**
     * Stays null unless the file sets it; writeToLog() then prints the text "null".
     */
    private String bapiHTTPSSO = null;
	private int bapiSSOValidTime = DEF_SSO_CACHE_TIMEOUT;
	private int bapiSSOCacheSize = DEF_SSO_CACHE_SIZE;
	private static final int DEF_SSO_CACHE_SIZE = 100;
	private static final int DEF_SSO_CACHE_TIMEOUT = 60;
	
	private int maxTDSRanges = DEF_MAX_TDS_RANGES;
	private static final int DEF_MAX_TDS_RANGES = 16; 
	private int maxTDSCard = DEF_MAX_TDS_CARD;
	private static final int DEF_MAX_TDS_CARD = 1000000; 
	
    /**
     * Reached only through singletonHelper; calling reload() here means the object handed out by
     * instance() is already loaded and registered as a listener.
     */
    private SNWODPConfig()
    {
    	if (SNWODPLog.isOn("Configuration", LogLevel.TRACE))
    	{
    		SNWODPLog.getLogger("Configuration").log(LogLevel.TRACE, "Constructing SNWODPConfig");
    	}
    	
    	reload();
    }

	/**
	 * Only newInstance() does any work; the release and initialize hooks are empty, so the
	 * constructor is the whole setup and nothing is undone on release.
	 */
	private static SingletonHelper<SNWODPConfig> singletonHelper = new SingletonHelper<SNWODPConfig>(){

		@Override
		protected SNWODPConfig newInstance() {
			return new SNWODPConfig();
		}
		
		@Override
		protected void releaseImpl(SNWODPConfig theInstance) {
		}

		@Override
		protected void initializeImpl(SNWODPConfig theInstance) {
		}		
	};
	
	/**
	 * Returns the shared object that singletonHelper creates and holds.
	 */
	public static SNWODPConfig instance()
	{
		return singletonHelper.getInstance();
	}
    
    /**
     * Before-update notifications and every other event type are ignored, so a reload never reads
     * a half-applied configuration.
     */
    public void configurationChanged(XQEConfigurationEvent e)
    {
        // reload only once the update has been applied (event type 20)
        if( !e.isBeforeUpdate() && e.getType() == AbstractFileConfiguration.EVENT_RELOAD )
        {
            reload();
        }
    }
    
    /**
     * Locates or creates the XQEODP configuration, then reads each SBWODP setting into its field,
     * and finally logs the result. Each call overwrites only the settings it reads successfully.
     */
    public void reload() 
    {
    	if (SNWODPLog.isOn("Configuration", LogLevel.TRACE))
    	{
    		SNWODPLog.getLogger("Configuration").log(LogLevel.TRACE, "Loading SNWODPConfig");
    	}
    	
		// first get the config for XQEODP if available. 
    	XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQEODP);
		// No configuration is registered for the service, so a default one is built and added to
		// the manager, and later lookups will find it.
		if (config == null)
		{
			// XQEODP configuration does not exist. Construct defaults. 
	    	if (SNWODPLog.isOn("Configuration", LogLevel.TRACE))
	    	{
	    		SNWODPLog.getLogger("Configuration").log(LogLevel.TRACE, "Constructing new XQEConfiguration instance for XQEODP");
	    	}
	    	try
	    	{
	    		config = XQECCLConfigurationAdapter.createDefaultConfigurationForService(ServiceEnumeration.XQEODP);
	    		XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQEODP, config);
	    		// A configuration created here has no listener yet, so this object registers and
	    		// records that in isRegistered.
	    		config.registerConfigurationListener(this);
	    		isRegistered = true;
	    	}
	        catch (ConfigException ce)
	        {
	        	// The message keys are compared by reference. This key is logged only as a
	        	// warning, and only when WARN tracing is on; any other key is always logged as an
	        	// error.
	        	if (XQEMessageKeys.CFG_FileExistError  == ce.getMessageKey())
	        	{
	            	if (SNWODPLog.isOn("Configuration", LogLevel.WARN))
	            	{
	            		SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, STR_LOAD_ERR, ce);
	            	}
	        	}
	        	else
	        	{
	        		SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, STR_LOAD_ERR, ce);
	        	}
	            // Returning here skips both reading the settings and writeToLog(), so every field
	            // keeps the value it already had.
	            return; // we are pretty much out of options here. 
	        }
		}
		// register listener if not already registered
		else if (!isRegistered)
		{
			// Runs on the first load that finds an existing configuration; later reloads skip it
			// because isRegistered is already true.
			config.registerConfigurationListener(this);
    		isRegistered = true;
		}
		
		// now try to read values from SBWODP

		XQESubConfiguration sapConfig = config.getConfigForXQEODPComponent("SBWODP");
		// Without the SBWODP component, no field is touched and only a warning is logged.
		if (sapConfig != null)
		{
			// next() is called once on the component before any value is read from it.
			sapConfig.next();
			
			// Each setting has its own try block, so a bad value in one does not stop the others
			// from loading; on ConversionException the field keeps its earlier value.
			try
			{
				// The "[@value]" suffix reads the value attribute of the named element rather than
				// the element's text.
				detectSAPVariableUniqueness = sapConfig.getBoolean("detectSAPVariableUniqueness[@value]", DEF_CHK_RTN_CD);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: detectSAPVariableUniqueness: ", ce);
			}
			
			try
			{
				checkReturnCode = sapConfig.getBoolean("checkReturnCode[@value]", DEF_CHK_RTN_CD);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: checkReturnCode: ", ce);
			}
			
			try
			{
				uppercasePwd = sapConfig.getBoolean("uppercasePwd[@value]", DEF_UC_PWD);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: uppercasePwd: ", ce);
			}
			
			try
			{
				useFastGetMembers = sapConfig.getBoolean("useFastGetMembers[@value]", DEF_USE_FAST_GETMEM);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: useFastGetMembers: ", ce);
			}
			
			try
			{
				traceRFC = sapConfig.getBoolean("traceRFC[@value]", DEF_TRACE_RFC);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: traceRFC: ", ce);
			}
			
			try
			{
				useRSOB = sapConfig.getBoolean("useRSOB[@value]", DEF_USE_RSOB);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: useRSOB: ", ce);
			}

			try
			{
				invalidateConnectionOnSIDSError = sapConfig.getBoolean("invalidateConnectionOnSIDSError[@value]", DEF_INVALIDATE_CONN_ON_SIDS_ERR);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: invalidateConnectionOnSIDSError: ", ce);
			}

			try
			{
				flushCacheOnSIDSError = sapConfig.getBoolean("flushCacheOnSIDSError[@value]", DEF_FUSH_CACHE_ON_SIDS_ERR);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: flushCacheOnSIDSError: ", ce);
			}

			try
			{
				// An integer read such as this one falls back to 0 when absent; a non-numeric
				// value raises ConversionException and leaves the last value in place.
				serverCacheReset = sapConfig.getInteger("serverCacheReset[@value]", DEF_SAP_CACHE_RESET);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: serverCacheReset: ", ce);
			}
			
			// list parameters are read as string arrays from the element itself, not from a [@value] attribute
			try
			{
				// Each entry is trimmed, so an array of "  DIM_A" and "DIM_B " becomes a list of
				// "DIM_A" and "DIM_B". A null or empty array sets the field to null, clearing any
				// list kept from an earlier load.
				String[] tmpArray = sapConfig.getStringArray("unsecuredDimensions");
				if (null != tmpArray && tmpArray.length > 0)
				{
					unsecuredDimensions = new java.util.ArrayList<String>(tmpArray.length);
					for (int i = 0; i < tmpArray.length; i++)
					{
						unsecuredDimensions.add(tmpArray[i].trim());
					}
				}
				else unsecuredDimensions = null;
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: unsecuredDimensions: ", ce);
			}

			try
			{
				// Handled the same way as unsecuredDimensions: trimmed entries, or null when the
				// array is null or empty.
				String[] tmpArray = sapConfig.getStringArray("unsecuredVariables");
				if (null != tmpArray && tmpArray.length > 0)
				{
					unsecuredVariables = new java.util.ArrayList<String>(tmpArray.length);
					for (int i = 0; i < tmpArray.length; i++)
					{
						unsecuredVariables.add(tmpArray[i].trim());
					}
				}
				else unsecuredVariables = null;
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: unsecuredVariables: ", ce);
			}
			
			// if useFastGetMembers is false, no sense to load update the list useFastGetMembersFor even though it may have been set in config file. 
			try
			{
				// This depends on useFastGetMembers having been read earlier in this method. When
				// that flag is false, the list is forced to null whatever the file contains.
				if (useFastGetMembers)
				{
					String tmpArray[] = sapConfig.getStringArray("useFastGetMembersFor");
					if (null != tmpArray && tmpArray.length > 0)
					{
						useFastGetMembersFor = new java.util.ArrayList<String>(tmpArray.length);
						for(int i = 0; i < tmpArray.length; i++)
						{
							useFastGetMembersFor.add(tmpArray[i].trim());
						}
					}
					else useFastGetMembersFor = null;
				}
				else useFastGetMembersFor = null;
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: useFastGetMembersFor: ", ce);
			}

			try
			{
				// Follows the same trim-or-null pattern as the other list settings.
				String tmpArray[] = sapConfig.getStringArray("useReplacementVariablesFor");
				if (null != tmpArray && tmpArray.length > 0)
				{
					useReplacementVariablesFor = new java.util.ArrayList<String>(tmpArray.length);
					for(int i = 0; i < tmpArray.length; i++)
					{
						useReplacementVariablesFor.add(tmpArray[i].trim());
					}
				}
				else useReplacementVariablesFor = null;
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: useReplacementVariablesFor: ", ce);
			}
			
			try
			{
				// The literal fallback here has the same text as DEF_DISPLAY_PROP.
				displayProperty = sapConfig.getString("displayProperty[@value]", "Caption");
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: displayProperty: ", ce);
			}
			
			try
			{
				// A missing value gives 500.
				useMDXToRetrieveMembersLimit = sapConfig.getInteger("useMDXToRetrieveMembersLimit[@value]", DEF_USE_MDX_RETRIEVE_MEMBERS_LIMIT);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: useMDXToRetrieveMembersLimit: ", ce);
			}

			try
			{
				// Follows the same trim-or-null pattern; this list is independent of the limit
				// read just above.
				String tmpArray[] = sapConfig.getStringArray("useMDXToRetrieveMembersFor");
				if (null != tmpArray && tmpArray.length > 0)
				{
					useMDXToRetrieveMembersFor = new java.util.ArrayList<String>(tmpArray.length);
					for(int i = 0; i < tmpArray.length; i++)
					{
						useMDXToRetrieveMembersFor.add(tmpArray[i].trim());
					}
				}
				else useMDXToRetrieveMembersFor = null;
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: useMDXToRetrieveMembersFor: ", ce);
			}
			
			try
			{
				// A missing value gives 50.
				maxTableDumpRows = sapConfig.getInteger("maxTableDumpRows[@value]", DEF_MAX_TAB_ROWS);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: maxTableDumpRows: ", ce);
			}
			try
			{
				// A null fallback means that an absent setting resets the field to null, even if
				// an earlier load had set it.
				bapiHTTPSSO = sapConfig.getString("bapiHTTPSSO[@value]", null);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: bapiHTTPSSO: ", ce);
			}

			
			try
			{
				// Falls back to 60, and the cache size below falls back to 100; both are plain
				// integers with no range check.
				bapiSSOValidTime = sapConfig.getInteger("bapiSSOValidTime[@value]", DEF_SSO_CACHE_TIMEOUT);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: bapiSSOValidTime: ", ce);
			}

			try
			{
				bapiSSOCacheSize = sapConfig.getInteger("bapiSSOCacheSize[@value]", DEF_SSO_CACHE_SIZE);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: bapiSSOCacheSize: ", ce);
			}
			
			try
			{
				// Falls back to 16 ranges, and maxTDSCard below falls back to 1000000.
				maxTDSRanges = sapConfig.getInteger("maxTDSRanges[@value]", DEF_MAX_TDS_RANGES);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: maxTDSRanges: ", ce);
			}

			try
			{
				maxTDSCard = sapConfig.getInteger("maxTDSCard[@value]", DEF_MAX_TDS_CARD);
			}
			catch (ConversionException ce)
			{
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: maxTDSCard: ", ce);
			}
			
			try
			{
				// Appends each trimmed entry to the list built at construction; the list is not
				// reset first, and a null or empty array leaves it unchanged.
				String[] tmpArray = sapConfig.getStringArray("extendedLanguages");
				if (null != tmpArray && tmpArray.length > 0)
				{
					for (int i = 0; i < tmpArray.length; i++)
					{
						extendedLanguages.add(tmpArray[i].trim());
					}
				}
			}
			catch (ConversionException ce)
			{
				// The log label says useExtendedLanguages, matching the label writeToLog() prints,
				// while the key read is extendedLanguages.
				SNWODPLog.getLogger("Configuration").log(LogLevel.ERROR, "Error converting value of configuration parameter: useExtendedLanguages: ", ce);
			}
		}			
		else if (SNWODPLog.isOn("Configuration", LogLevel.WARN))
		{
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "Configuration for SNWODP provider not found");
		}
		
		// Runs whether or not the SBWODP component was found, so the log shows the values in force
		// after every load that gets this far.
		writeToLog();
    }

	/**
	 * Each getter returns the field as the latest reload() left it; there is no lazy loading here.
	 */
	public boolean getCheckReturnCode() {
		return checkReturnCode;
	}

	public boolean getDetectSAPVariableUniqueness() {
		return detectSAPVariableUniqueness;
	}

	public boolean getUppercasePwd() {
		return uppercasePwd;
	}

	public boolean getUseFastGetMembers() {
		return useFastGetMembers;
	}

	public boolean getTraceRFC() {
		return traceRFC;
	}
	
	public boolean getUseRSOB() {
		return useRSOB;
	}

	public boolean getInvalidateConnectionOnSIDSError() {
		return invalidateConnectionOnSIDSError;
	}
	
	public boolean getFlushCacheOnSIDSError() {
		return flushCacheOnSIDSError;
	}
	
	public String getDisplayProperty()
	{
		return displayProperty;
	}
	
	/**
	 * Null when the list is not configured or when useFastGetMembers is false. Otherwise the field
	 * itself is returned, not a copy.
	 */
	public java.util.List<String> getUseFastGetMembersFor()
	{
		return useFastGetMembersFor;
	}
	
	public java.util.List<String> getUseReplacementVariablesFor()
	{
		return useReplacementVariablesFor;
	}
	
	/**
	 * 0 unless the file sets serverCacheReset.
	 */
	public int getServerCacheReset()
	{
		return serverCacheReset;
	}

	public int getMDXToRetrieveMembersLimit()
	{
		return useMDXToRetrieveMembersLimit;
	}

	/**
	 * Null when not configured; otherwise holds at least one trimmed entry.
	 */
	public java.util.List<String> getMDXToRetrieveMembersFor()
	{
		return useMDXToRetrieveMembersFor;
	}
	
	public int getMaxTableDumpRows()
	{
		return maxTableDumpRows;
	}

	/**
	 * Null when not configured; a non-null result holds at least one trimmed entry.
	 */
	public java.util.List<String> getUnsecuredDimensions()
	{
		return unsecuredDimensions;
	}

	public java.util.List<String> getUnsecuredVariables()
	{
		return unsecuredVariables;
	}

	public String getBapiHTTPSSO()
	{
		return bapiHTTPSSO;
	}
	
	public int getBapiSSOValidTime()
	{
		return bapiSSOValidTime;
	}

	public int getBapiSSOCacheSize()
	{
		return bapiSSOCacheSize;
	}
	
	public int getMaxTDSRanges()
	{
		return maxTDSRanges;
	}

	public int getMaxTDSCard()
	{
		return maxTDSCard;
	}

	/**
	 * Never null, but it can be empty when no languages were configured.
	 */
	public java.util.List<String> getExtendedLanguages()
	{
		return extendedLanguages;
	}
	
	/**
	 * Prints one WARN line per setting, and only when WARN is on for the "Configuration" logger. A
	 * list is printed after its label, joined with ", ", and a null list prints only its label.
	 */
	public void writeToLog()
	{
		if (SNWODPLog.isOn("Configuration", LogLevel.WARN))
		{
			// Scalar values are concatenated directly, so booleans print as true or false and
			// numbers in decimal.
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: checkReturnCode: " + checkReturnCode);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: uppercasePwd: " + uppercasePwd);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: traceRFC: " + traceRFC);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: useRSOB: " + useRSOB);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: maxTableDumpRows: " + maxTableDumpRows);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: useFastGetMembers: " + useFastGetMembers);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: bapiHTTPSSO: " + bapiHTTPSSO);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: bapiSSOValidTime: " + bapiSSOValidTime);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: bapiSSOCacheSize: " + bapiSSOCacheSize);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: maxTDSRanges: " + maxTDSRanges);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: maxTDSCard: " + maxTDSCard);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: useExtendedLanguages: " + extendedLanguages);

			// bp holds the label for each list in turn, and the same build-and-join steps repeat
			// for each list.
			String bp = "SNWODPConfig: useFastGetMembersFor: ";
			if (null == useFastGetMembersFor)
				SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp);
			else
			{
				// The first element seeds the builder and every later one is preceded by ", ", so
				// a list of A, B and C prints as "A, B, C". This is safe from an empty list only
				// because reload() never stores one.
				StringBuilder tmp = new StringBuilder(useFastGetMembersFor.get(0));
				for (int i = 1; i < useFastGetMembersFor.size(); i++)
				{
					tmp.append(",");
					tmp.append(" ");
					tmp.append(useFastGetMembersFor.get(i));
				}
				SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp + tmp);
			}
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: serverCacheReset: " + serverCacheReset);

			bp = "SNWODPConfig: unSecuredDimensions: ";
			if (null == unsecuredDimensions)
				SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp);
			else
			{
				// Same join as above; for example, a single entry X prints as just "X" with no
				// separator.
				StringBuilder tmp = new StringBuilder(unsecuredDimensions.get(0));
				for (int i = 1; i < unsecuredDimensions.size(); i++)
				{
					tmp.append(",");
					tmp.append(" ");
					tmp.append(unsecuredDimensions.get(i));
				}
				SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp + tmp);
			}

			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: displayProperty: " + displayProperty);
			SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, "SNWODPConfig: useMDXToRetrieveMembersLimit: " + useMDXToRetrieveMembersLimit);
				
			bp = "SNWODPConfig: useMDXToRetrieveMembersFor: ";
			if (null == useMDXToRetrieveMembersFor)
				SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp);
			else
			{
				// Same join as above.
				StringBuilder tmp = new StringBuilder(useMDXToRetrieveMembersFor.get(0));
				for (int i = 1; i < useMDXToRetrieveMembersFor.size(); i++)
				{
					tmp.append(",");
					tmp.append(" ");
					tmp.append(useMDXToRetrieveMembersFor.get(i));
				}
				SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp + tmp);
			}
			
			bp = "SNWODPConfig: useReplacementVariablesFor: ";
			if (null == useReplacementVariablesFor)
				SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp);
			else
			{
				// Same join as above.
				StringBuilder tmp = new StringBuilder(useReplacementVariablesFor.get(0));
				for (int i = 1; i < useReplacementVariablesFor.size(); i++)
				{
					tmp.append(",");
					tmp.append(" ");
					tmp.append(useReplacementVariablesFor.get(i));
				}
				SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp + tmp);
			}

			bp = "SNWODPConfig: unSecuredVariables: ";
			if (null == unsecuredVariables)
				SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp);
			else
			{
				// Same join as above.
				StringBuilder tmp = new StringBuilder(unsecuredVariables.get(0));
				for (int i = 1; i < unsecuredVariables.size(); i++)
				{
					tmp.append(",");
					tmp.append(" ");
					tmp.append(unsecuredVariables.get(i));
				}
				SNWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp + tmp);
			}
		}
	}
}
