/*
 * Holds the settings of the SBWODP component of the XQEODP service as one lazily built instance,
 * obtained through instance(). The constructor calls reload, which finds the XQEODP configuration
 * or creates and registers a default one. It then registers this object once as a change listener
 * and copies each SBWODP setting into a field, falling back to the DEF_ constants, before logging
 * a summary. After that, configurationChanged re-runs reload whenever the underlying configuration
 * is reloaded. The getters return whatever the most recent reload stored.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.AbstractFileConfiguration;
import org.apache.commons.configuration.ConversionException;

/**
 * Callers read settings through the getters and do not set them; only reload assigns the fields.
 */
public final class SBWODPConfig implements XQEConfigurationListener
{

	/**
	 * Guards against adding this listener to the configuration more than once across repeated
	 * reloads; it becomes true only after a successful registerConfigurationListener call in
	 * reload.
	 */
	private boolean isRegistered = false;

	private static final String  STR_LOAD_ERR                 = "Error loading XQEODP configuration: ";
	private static final boolean DEF_CHK_RTN_CD               = true;
	private static final boolean DEF_DETECT_VAR_UNIQUE        = true;
	private static final boolean DEF_UC_PWD                   = false;
	private static final boolean DEF_USE_FAST_GETMEM          = true;
	private static final boolean DEF_TRACE_RFC                = false;
	private static final boolean DEF_USE_RSOB                 = false;
	private static final boolean DEF_INVALIDATE_CONN_ON_SIDS_ERR = false;
	private static final boolean DEF_FUSH_CACHE_ON_SIDS_ERR   = false;
	private static final int     DEF_USE_MDX_RETRIEVE_MEMBERS_LIMIT  = 500;
	private static final int     DEF_SAP_CACHE_RESET          = 0;
	private static final int     DEF_MAX_TAB_ROWS             = 50;
	private static final int     DEF_SSO_CACHE_SIZE           = 100;
	private static final int     DEF_SSO_CACHE_TIMEOUT        = 60;
	private static final int     DEF_MAX_TDS_RANGES           = 16;
	private static final int     DEF_MAX_TDS_CARD             = 1000000;
	/**
	 * Default display property used when the displayProperty key is absent.
	 */
	private static final String  DEF_DISPLAY_PROP             = "Caption";

	/**
	 * Field initializers give the values in effect before the first reload finishes, and they stay
	 * in effect if reload returns early or finds no SBWODP section.
	 */
	private boolean     checkReturnCode                = DEF_CHK_RTN_CD;
	private boolean     detectSAPVariableUniqueness    = DEF_DETECT_VAR_UNIQUE;
	private boolean     uppercasePwd                   = DEF_UC_PWD;
	private boolean     useFastGetMembers              = DEF_USE_FAST_GETMEM;
	private boolean     traceRFC                       = DEF_TRACE_RFC;
	private boolean     useRSOB				        = DEF_USE_RSOB;
	private boolean     invalidateConnectionOnSIDSError= DEF_INVALIDATE_CONN_ON_SIDS_ERR;
	private boolean     flushCacheOnSIDSError          = DEF_FUSH_CACHE_ON_SIDS_ERR;
	/**
	 * The list settings are either null, meaning not configured, or non-empty lists of trimmed
	 * strings; reload never stores an empty list.
	 */
	private List<String> useFastGetMembersFor          = null;
	private List<String> useReplacementVariablesFor    = null;
	private int         serverCacheReset               = DEF_SAP_CACHE_RESET;
	private String      displayProperty                = DEF_DISPLAY_PROP;
	private int			useMDXToRetrieveMembersLimit   = DEF_USE_MDX_RETRIEVE_MEMBERS_LIMIT;
	private int			maxTableDumpRows               = DEF_MAX_TAB_ROWS;
	private List<String> useMDXToRetrieveMembersFor    = null;
	private List<String> unsecuredDimensions           = null;
	private List<String> unsecuredVariables            = null;
	/**
	 * Has no DEF_ constant: it stays null unless the configuration supplies a value.
	 */
	private String      bapiHTTPSSO                    = null;
	private int			bapiSSOValidTime               = DEF_SSO_CACHE_TIMEOUT;
	private int			bapiSSOCacheSize               = DEF_SSO_CACHE_SIZE;
	private int			maxTDSRanges                   = DEF_MAX_TDS_RANGES;
	private int			maxTDSCard                     = DEF_MAX_TDS_CARD;

    // This is a singleton object
    private SBWODPConfig() {
		// The trace message is built only when TRACE is enabled for the Configuration logger.
		if ( SBWODPLog.isOn("Configuration",LogLevel.TRACE) )
			SBWODPLog.getLogger("Configuration").log(LogLevel.TRACE,"Constructing SBWODPConfig");
		// Loading happens during construction, so the first call to instance() already returns
		// populated settings.
		reload();
    }


    // Get SBWODPConfig instance using SingletonHelper pattern
	// Singleton holding class. Implements instance class nested interface, initialize
    // and release methods from SingletonHelper class.
    public static SBWODPConfig instance() { return singletonHelper.getInstance(); }
    /**
     * The anonymous helper supplies the private constructor through newInstance; releaseImpl and
     * initializeImpl do nothing here.
     */
    private static SingletonHelper<SBWODPConfig> singletonHelper = new SingletonHelper<SBWODPConfig>() {
        protected SBWODPConfig newInstance() { return new SBWODPConfig();}
        protected void releaseImpl(SBWODPConfig theInstance) { }
        protected void initializeImpl(SBWODPConfig theInstance) { }
    };

    // implementation of XQEConfigurationListener interface
	public void configurationChanged(XQEConfigurationEvent e)
	{
    	// Before-update events are skipped so reload reads the values after they have been applied
    	// rather than the old ones.
    	if ( !e.isBeforeUpdate() ) {
            // Only the reload event type from the file configuration triggers reload; every other
            // event type is ignored.
            switch (e.getType()) {
            	case AbstractFileConfiguration.EVENT_RELOAD:
					reload();
                	break;
        	}
        }
    }

    /**
     * Loads the XQEODP configuration. If none is registered yet, a default
	 * configuration is created and registered. If this fails, an error will be logged.
     */
    public void reload()
    {
    	if ( SBWODPLog.isOn("Configuration",LogLevel.TRACE) )
			SBWODPLog.getLogger("Configuration").log(LogLevel.TRACE,"Loading SBWODPConfig");

    	// The shared manager is asked for the XQEODP configuration first, so an instance created
    	// elsewhere is reused rather than replaced.
    	XQEConfiguration   config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQEODP);

		// With no registered configuration, a default one is created, published to the manager and
		// watched by this object, in that order.
		if ( config == null ) {
			if ( SBWODPLog.isOn("Configuration",LogLevel.TRACE) )
				SBWODPLog.getLogger("Configuration").log(LogLevel.TRACE,"Constructing new XQEConfiguration instance for XQEODP");
			// isRegistered is set only after add and registerConfigurationListener both succeed;
			// if either throws, the flag stays false and a later reload tries again.
			try {
				config = XQECCLConfigurationAdapter.createDefaultConfigurationForService(ServiceEnumeration.XQEODP);
                // register in configuration manager so it is available to others
				XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQEODP, config);
                // add listener to detect configuration update
				config.registerConfigurationListener(this);
				isRegistered = true;

			} catch (ConfigException ce ) {
				// The message key is compared by reference. A file-existence error is logged only
				// as a warning and only when WARN is on; any other ConfigException is always
				// logged as an error.
				if( XQEMessageKeys.CFG_FileExistError == ce.getMessageKey()) {
					if ( SBWODPLog.isOn("Configuration",LogLevel.WARN) )
						SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,STR_LOAD_ERR,ce);
				} else {
					SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,STR_LOAD_ERR,ce);
				}
				// Returning here skips both the settings reads and writeToLog, so every field
				// keeps its prior value, or its default on the first load.
				return;
			}

		} else {
			// register as a listener unless already done
			if ( !isRegistered ) {
				config.registerConfigurationListener(this);
				isRegistered = true;
			}
		}

		// The settings live in the SBWODP component section of the XQEODP configuration; a null
		// result falls through to the warning branch below.
		XQESubConfiguration sapConfig = config.getConfigForXQEODPComponent("SBWODP");
		if ( sapConfig != null ) {
			sapConfig.next();
			/* detectSAPVariableUniqueness */
		    try
		    {
		    	// Each setting has its own try block, so a value that cannot be converted only
		    	// logs an error and leaves that one field unchanged while the remaining keys are
		    	// still read. For example, a checkReturnCode value that is not a boolean keeps the
		    	// previous value, true on first load.
		    	detectSAPVariableUniqueness = sapConfig.getBoolean("detectSAPVariableUniqueness[@value]",DEF_CHK_RTN_CD);
		    }
		   	catch (ConversionException ce) {
		   		SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: detectSAPVariableUniqueness: ",ce);
			}
			/* checkReturnCode */
		    try
		    {
		    	// An absent key yields the default passed as the second argument, so removing a
		    	// key on reload resets the field rather than keeping the old value.
		    	checkReturnCode = sapConfig.getBoolean("checkReturnCode[@value]",DEF_CHK_RTN_CD);
		    }
		   	catch (ConversionException ce) {
		   		SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: checkReturnCode: ",ce);
			}
			/* uppercasePwd */
			try
			{
				uppercasePwd = sapConfig.getBoolean("uppercasePwd[@value]",DEF_UC_PWD);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: uppercasePwd: ",ce);
			}
			/* useFastGetMembers */
			try
			{
				useFastGetMembers = sapConfig.getBoolean("useFastGetMembers[@value]",DEF_USE_FAST_GETMEM);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: useFastGetMembers: ",ce);
			}
			/* traceRFC */
			try
			{
				traceRFC = sapConfig.getBoolean("traceRFC[@value]",DEF_TRACE_RFC);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: traceRFC: ",ce);
			}
			/* useRSOB */
			try
			{
				useRSOB = sapConfig.getBoolean("useRSOB[@value]",DEF_USE_RSOB);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: useRSOB: ",ce);
			}
			/* invalidateConnectionOnSIDSError */
			try
			{
				invalidateConnectionOnSIDSError = sapConfig.getBoolean("invalidateConnectionOnSIDSError[@value]",DEF_INVALIDATE_CONN_ON_SIDS_ERR);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: invalidateConnectionOnSIDSError: ",ce);
			}
			/* flushCacheOnSIDSError */
			try
			{
				flushCacheOnSIDSError = sapConfig.getBoolean("flushCacheOnSIDSError[@value]",DEF_FUSH_CACHE_ON_SIDS_ERR);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: flushCacheOnSIDSError: ",ce);
			}
			/* serverCacheReset */
			try
			{
				// Integer settings follow the same pattern: a missing key gives the DEF_ value,
				// and an unconvertible one keeps the current value.
				serverCacheReset = sapConfig.getInteger("serverCacheReset[@value]",DEF_SAP_CACHE_RESET);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: serverCacheReset: ",ce);
			}

			/* unsecuredDimensions */
			try
			{
				// List settings are read without the [@value] suffix, as string arrays. Each entry
				// is trimmed; for example, the array {" A", "B "} becomes [A, B]. A null or empty
				// array stores null.
				String [] tmpArray = sapConfig.getStringArray("unsecuredDimensions");
				if ( tmpArray != null && tmpArray.length > 0) {
            		// A new list is built on every reload instead of clearing the old one, so a
            		// list handed out earlier by a getter keeps its old contents.
            		unsecuredDimensions = new ArrayList<>(tmpArray.length);
            		for (int i = 0; i < tmpArray.length; i++)
                		unsecuredDimensions.add(tmpArray[i].trim());
            	} else {
            		unsecuredDimensions = null;
            	}
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: unsecuredDimensions: ",ce);
			}

			/* unsecuredVariables */
			try
			{
				String [] tmpArray = sapConfig.getStringArray("unsecuredVariables");
				if ( tmpArray != null && tmpArray.length > 0) {
            		unsecuredVariables = new ArrayList<>(tmpArray.length);
            		for (int i = 0; i < tmpArray.length; i++)
                		unsecuredVariables.add(tmpArray[i].trim());
            	} else {
            		unsecuredVariables = null;
            	}
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: unsecuredVariables: ",ce);
			}

			/* useFastGetMembersFor */
			try
			{
				if ( useFastGetMembers == true )
				{
					String [] tmpArray = sapConfig.getStringArray("useFastGetMembersFor");
					if ( tmpArray != null && tmpArray.length > 0) {
            			useFastGetMembersFor = new ArrayList<>(tmpArray.length);
            			for (int i = 0; i < tmpArray.length; i++)
                			useFastGetMembersFor.add(tmpArray[i].trim());
            		} else {
            			useFastGetMembersFor = null;
            		}
            	} else {
            		useFastGetMembersFor = null;
            	}
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: useFastGetMembersFor: ",ce);
			}

			/* useReplacementVariablesFor */
			try
			{
				String [] tmpArray = sapConfig.getStringArray("useReplacementVariablesFor");
				if ( tmpArray != null && tmpArray.length > 0) {
            		useReplacementVariablesFor = new ArrayList<>(tmpArray.length);
            		for (int i = 0; i < tmpArray.length; i++)
                		useReplacementVariablesFor.add(tmpArray[i].trim());
            	} else {
            		useReplacementVariablesFor = null;
            	}
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: useReplacementVariablesFor: ",ce);
			}
			/* displayProperty */
			try
			{
				// When displayProperty is absent, the field returns to the Caption default.
				displayProperty = sapConfig.getString("displayProperty[@value]",DEF_DISPLAY_PROP);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: displayProperty: ",ce);
			}
			/* useMDXToRetrieveMembersLimit */
			try
			{
				useMDXToRetrieveMembersLimit = sapConfig.getInteger("useMDXToRetrieveMembersLimit[@value]",DEF_USE_MDX_RETRIEVE_MEMBERS_LIMIT);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: useMDXToRetrieveMembersLimit: ",ce);
			}
			/* useMDXToRetrieveMembersFor */
			try
			{
				// Same trimming and null-when-empty rule as the other lists;
				// useMDXToRetrieveMembersLimit above is read independently of whether this list is
				// present.
				String [] tmpArray = sapConfig.getStringArray("useMDXToRetrieveMembersFor");
				if ( tmpArray != null && tmpArray.length > 0) {
            		useMDXToRetrieveMembersFor = new ArrayList<>(tmpArray.length);
            		for (int i = 0; i < tmpArray.length; i++)
                		useMDXToRetrieveMembersFor.add(tmpArray[i].trim());
            	} else {
            		useMDXToRetrieveMembersFor = null;
            	}
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: useMDXToRetrieveMembersFor: ",ce);
			}
			/* maxTableDumpRows */
			try
			{
				maxTableDumpRows = sapConfig.getInteger("maxTableDumpRows[@value]",DEF_MAX_TAB_ROWS);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: maxTableDumpRows: ",ce);
			}
			/* bapiHTTPSSO */
			try
			{
				// The null default means an absent key clears any value read by an earlier reload.
				bapiHTTPSSO = sapConfig.getString("bapiHTTPSSO[@value]",null);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: bapiHTTPSSO: ",ce);
			}
			/* bapiSSOValidTime */
			try
			{
				// An absent key resets the time to DEF_SSO_CACHE_TIMEOUT, which is 60.
				bapiSSOValidTime = sapConfig.getInteger("bapiSSOValidTime[@value]",DEF_SSO_CACHE_TIMEOUT);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: bapiSSOValidTime: ",ce);
			}
			/* bapiSSOCacheSize */
			try
			{
				bapiSSOCacheSize = sapConfig.getInteger("bapiSSOCacheSize[@value]",DEF_SSO_CACHE_SIZE);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: bapiSSOCacheSize: ",ce);
			}
			/* maxTDSRanges */
			try
			{
				// maxTDSRanges and maxTDSCard fall back to 16 and 1000000 respectively.
				maxTDSRanges = sapConfig.getInteger("maxTDSRanges[@value]",DEF_MAX_TDS_RANGES);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: maxTDSRanges: ",ce);
			}
			/* maxTDSCard */
			try
			{
				maxTDSCard = sapConfig.getInteger("maxTDSCard[@value]",DEF_MAX_TDS_CARD);
			}
			catch (ConversionException ce) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.ERROR,"Error converting value of configuration parameter: maxTDSCard: ",ce);
			}

		} else {
			// Without an SBWODP section, no field is touched, so values from the previous reload,
			// or the defaults, remain; the summary is still written below.
			if ( SBWODPLog.isOn("Configuration",LogLevel.WARN) )
				SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"Configuration for SBWODP provider not found");
		}

		// Runs after both the found and the not-found branch, but not after the early return on a
		// ConfigException.
		writeToLog();
	}

	/**
	 * The getters return the field values directly; the list getters return the stored list object
	 * itself or null, so callers must handle null for every list setting.
	 */
	public boolean getCheckReturnCode(){ return checkReturnCode; }

	public boolean getDetectSAPVariableUniqueness() { return detectSAPVariableUniqueness; }

	public boolean getUppercasePwd(){ return uppercasePwd; }

	public boolean getUseFastGetMembers(){ return useFastGetMembers; }

	public boolean getTraceRFC(){ return traceRFC; }

	public boolean getUseRSOB(){ return useRSOB; }

	public boolean getInvalidateConnectionOnSIDSError() { return invalidateConnectionOnSIDSError; }

	public boolean getFlushCacheOnSIDSError() { return flushCacheOnSIDSError; }

	public String getDisplayProperty() { return displayProperty; }

	/**
	 * Null whenever useFastGetMembers is false, as well as when the list is not configured.
	 */
	public List<String> getUseFastGetMembersFor(){ return useFastGetMembersFor; }

	public List<String> getUseReplacementVariablesFor(){ return useReplacementVariablesFor; }

	public int getServerCacheReset(){ return serverCacheReset; }

	public int getMDXToRetrieveMembersLimit() { return useMDXToRetrieveMembersLimit; }

	public List<String> getMDXToRetrieveMembersFor() { return useMDXToRetrieveMembersFor; }

	public int getMaxTableDumpRows() { return maxTableDumpRows; }

	public List<String> getUnsecuredDimensions() { return unsecuredDimensions; }

	public List<String> getUnsecuredVariables() { return unsecuredVariables; }

	/**
	 * Null unless the configuration supplies a value.
	 */
	public String getBapiHTTPSSO() { return bapiHTTPSSO; }

	public int getBapiSSOValidTime() { return bapiSSOValidTime; }

	public int getBapiSSOCacheSize() { return bapiSSOCacheSize; }

	public int getMaxTDSRanges() { return maxTDSRanges; }

	public int getMaxTDSCard() { return maxTDSCard; }

	/**
     * Log a summary of the configuration
     */
	public void writeToLog() {
		// The whole summary is logged at WARN level and is skipped entirely when WARN is off for
		// the Configuration logger.
		if ( SBWODPLog.isOn("Configuration",LogLevel.WARN) ) {
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: checkReturnCode: "+ checkReturnCode);
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: uppercasePwd: "+ uppercasePwd);
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: traceRFC: "+ traceRFC);
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: useRSOB: "+ useRSOB);
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: maxTableDumpRows: "+ maxTableDumpRows);
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: useFastGetMembers: "+ useFastGetMembers);
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: bapiHTTPSSO: "+ bapiHTTPSSO);
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: bapiSSOValidTime: "+ bapiSSOValidTime);
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: bapiSSOCacheSize: "+ bapiSSOCacheSize);
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: maxTDSRanges: "+ maxTDSRanges);
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: maxTDSCard: "+ maxTDSCard);

			// bp holds the label prefix and is reused for each list; a null list logs the bare
			// label with nothing after it.
			String bp = "SBWODPConfig: useFastGetMembersFor: ";
			if (useFastGetMembersFor == null) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp);
			} else {
				// get(0) relies on the invariant from reload that a non-null list has at least one
				// entry. Entries are joined with a comma and a space, so [A, B, C] logs as "A, B,
				// C".
				StringBuilder tmp = new StringBuilder(useFastGetMembersFor.get(0));
				for (int i = 1; i < useFastGetMembersFor.size(); i++) {
					tmp.append(",");
					tmp.append(" ");
					tmp.append(useFastGetMembersFor.get(i));
				}
				SBWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp + tmp);
			}

			// serverCacheReset is logged between the list entries, in the same WARN format as the
			// scalar settings above.
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: serverCacheReset: "+ serverCacheReset);

			// This uses the same null check and join format for unsecuredDimensions, under its own
			// log label.
			bp = "SBWODPConfig: unSecuredDimensions: ";
			if (unsecuredDimensions == null) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp);
			} else {
				StringBuilder tmp = new StringBuilder(unsecuredDimensions.get(0));
				for (int i = 1; i < unsecuredDimensions.size(); i++) {
					tmp.append(",");
					tmp.append(" ");
					tmp.append(unsecuredDimensions.get(i));
				}
				SBWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp + tmp);
			}

			// displayProperty and the MDX member limit are logged as plain values before the
			// remaining lists.
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: displayProperty: "+ displayProperty);
			SBWODPLog.getLogger("Configuration").log(LogLevel.WARN,"SBWODPConfig: useMDXToRetrieveMembersLimit: "+ useMDXToRetrieveMembersLimit);

			// The MDX member list is joined the same way, and a null list prints only the label.
			bp = "SBWODPConfig: useMDXToRetrieveMembersFor: ";
			if (useMDXToRetrieveMembersFor == null) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp);
			} else {
				StringBuilder tmp = new StringBuilder(useMDXToRetrieveMembersFor.get(0));
				for (int i = 1; i < useMDXToRetrieveMembersFor.size(); i++) {
					tmp.append(",");
					tmp.append(" ");
					tmp.append(useMDXToRetrieveMembersFor.get(i));
				}
				SBWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp + tmp);
			}

			// The replacement-variables list uses the same null-or-join handling.
			bp = "SBWODPConfig: useReplacementVariablesFor: ";
			if (useReplacementVariablesFor == null) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp);
			} else {
				StringBuilder tmp = new StringBuilder(useReplacementVariablesFor.get(0));
				for (int i = 1; i < useReplacementVariablesFor.size(); i++) {
					tmp.append(",");
					tmp.append(" ");
					tmp.append(useReplacementVariablesFor.get(i));
				}
				SBWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp + tmp);
			}

			// This is the last list in the summary, and it follows the same non-empty invariant as
			// the others.
			bp = "SBWODPConfig: unSecuredVariables: ";
			if (unsecuredVariables == null) {
				SBWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp);
			} else {
				StringBuilder tmp = new StringBuilder(unsecuredVariables.get(0));
				for (int i = 1; i < unsecuredVariables.size(); i++) {
					tmp.append(",");
					tmp.append(" ");
					tmp.append(unsecuredVariables.get(i));
				}
				SBWODPLog.getLogger("Configuration").log(LogLevel.WARN, bp + tmp);
			}
		}

	}
}
