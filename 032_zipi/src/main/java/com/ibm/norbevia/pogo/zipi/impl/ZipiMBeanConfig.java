/*
 * Holds the server-side settings, each read through its own parameter object and cached in a plain
 * field that the getters return. reconfigure refreshes every setting from a Configuration. When
 * IPA is on, it also loads database properties, adds the content manager URL and, if the engine is
 * ready or test mode is on, starts a client and enables drill. The discard threshold adapts: it
 * grows from the configured value toward the max, and shrinks back by three quarters of its
 * distance above the configured value. Reaching the max switches isZipiEnabled off. Until
 * reconfigure runs, fields hold whatever each fresh parameter object reports.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.transport.PogoServlet;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.Storage;
import com.ibm.norbevia.pogo.zipi.ZipiConfig;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

/**
 * Server side ZIPI Configuration
 */
public class ZipiMBeanConfig implements ZipiConfig  {

    private static final PogoLogger log = PogoLogger.getLogger();

    public static final String ZIPI_DB_CONFIG_PARAMETER_NAME = "ZIP";  
        
    //database properties read from the configuration when IPA is enabled
    HashMap<String, String> zipiDBInfo = new HashMap<String, String>();

    private ZipiEnabledParameter enabledParameter = new ZipiEnabledParameter();
    /**
     * Each cached value is copied once here at construction and afterwards changes only in
     * reconfigure, or for two of them through their setters.
     */
    private boolean isEnabled = enabledParameter.isEnabled();
    
    private IPAEnabledParameter enabledIPAParameter = new IPAEnabledParameter();
    private boolean ipaEnabled = enabledIPAParameter.isEnabled();
    private IPADataExpireThreshold ipaDataAgeS = new IPADataExpireThreshold();
    private int ipaDataExpireThreshold = ipaDataAgeS.getIntValue();
    private IPADataCleanInterval ipaDatCleanIntervalS = new IPADataCleanInterval();
    private int ipaDataCleanInterval = ipaDatCleanIntervalS.getIntValue();

    private ZipiFormParametersToSave formParametersToSave = new ZipiFormParametersToSave();
    private List<String> formParameterNames = formParametersToSave.getNames();
    
    private ZipiCollectionIntervalParameter collectionIntervalParameter = new ZipiCollectionIntervalParameter();
    private int collectionIntervalInSeconds = collectionIntervalParameter.getIntValue();
    
    private ZipiCollectionTimeoutFactorParameter collectionTimeoutFactorParameter = new ZipiCollectionTimeoutFactorParameter();
    private int collectionTimeoutFactor = collectionTimeoutFactorParameter.getIntValue();
    
    private ZipiDiscardThresholdParameter discardThresholdParameter = new ZipiDiscardThresholdParameter();
    private int configuredDiscardThresholdInMillis = discardThresholdParameter.getIntValue();
    /**
     * Starts at the configured value and moves between it and the max through
     * increaseDiscardThreshold and decreaseDiscardThreshold.
     */
    private int dynamicDiscardThresholdInMillis = configuredDiscardThresholdInMillis;
    
    private ZipiMaxDiscardThresholdParameter maxDiscardThresholdParameter = new ZipiMaxDiscardThresholdParameter();
    private int maxDiscardThresholdInMillis = maxDiscardThresholdParameter.getIntValue();
    
    private ZipiDiscardThresholdIncrementParameter discardThresholdIncrementParameter = new ZipiDiscardThresholdIncrementParameter();
    private int discardThresholdIncrementInMillis = discardThresholdIncrementParameter.getIntValue();
    
    private ZipiMaxEventsAllowedParameter maxEventsAllowedParameter = new ZipiMaxEventsAllowedParameter();
    private int maxEventsAllowed = maxEventsAllowedParameter.getIntValue();
    
    private ZipiTestModeParameter testModeParameter = new ZipiTestModeParameter();
    private boolean isInTestMode = testModeParameter.isEnabled();

    private ZipiSendingRequestEnabled sendingRequestEnabled = new ZipiSendingRequestEnabled();
    private boolean isSendingRequestEnabled = sendingRequestEnabled.isEnabled();
    
    private ZipiDatabaseConfigurationImpl dbConfig = new ZipiDatabaseConfigurationImpl();
    private Collection<JMXDispatcher> dispatchers;
    /**
     * Null means not yet known and is reported as false; only enableIPADrill sets it, and only to
     * true.
     */
    private Boolean isIPADATADefined = null;
    /**
     * Cached from the last IPA-enabled reconfigure; stays null until a servlet lookup succeeds.
     */
    PogoEngine pogoEngine = null;
    
    
    @Override
    public void reconfigure(Configuration config) {
        
        // Each parameter object must be updated from config before its value is copied, or the
        // field would keep the old value.
        enabledParameter.updateConfiguration(config);
        isEnabled = enabledParameter.isEnabled();
        
        enabledIPAParameter.updateConfiguration(config);
        ipaEnabled = enabledIPAParameter.isEnabled();
        
        ipaDataAgeS.updateConfiguration(config);
        ipaDataExpireThreshold = ipaDataAgeS.getIntValue();
        
        ipaDatCleanIntervalS.updateConfiguration(config);
        ipaDataCleanInterval = ipaDatCleanIntervalS.getIntValue();

        formParametersToSave.updateConfiguration(config);
        formParameterNames = formParametersToSave.getNames();
        
        collectionIntervalParameter.updateConfiguration(config);
        collectionIntervalInSeconds = collectionIntervalParameter.getIntValue();
        collectionTimeoutFactorParameter.updateConfiguration(config);
        collectionTimeoutFactor = collectionTimeoutFactorParameter.getIntValue();
        
        discardThresholdParameter.updateConfiguration(config);
        // With the configured value still 500 and dynamic at 2000, dynamic keeps 2000; if config
        // changes it to 800, dynamic becomes 800 and the accumulated increases are dropped.
        int previousValue = configuredDiscardThresholdInMillis; 
        configuredDiscardThresholdInMillis = discardThresholdParameter.getIntValue();
        if(configuredDiscardThresholdInMillis != previousValue) {
            // a changed configured threshold resets the dynamic one
            dynamicDiscardThresholdInMillis = configuredDiscardThresholdInMillis;
        }
        
        maxDiscardThresholdParameter.updateConfiguration(config);
        maxDiscardThresholdInMillis = maxDiscardThresholdParameter.getIntValue();
        
        discardThresholdIncrementParameter.updateConfiguration(config);
        discardThresholdIncrementInMillis = discardThresholdIncrementParameter.getIntValue();
        
        maxEventsAllowedParameter.updateConfiguration(config);
        maxEventsAllowed = maxEventsAllowedParameter.getIntValue();
        
        testModeParameter.updateConfiguration(config);
        isInTestMode = testModeParameter.isEnabled();
        
        sendingRequestEnabled.updateConfiguration(config);
        isSendingRequestEnabled = sendingRequestEnabled.isEnabled();
        
        // The database configuration is refreshed whether or not IPA is enabled.
        dbConfig.reconfigure(config);
        if (isIPAEnabled()) {
        	try {
        		// A CCLConfigurationException here skips the engine lookup and client start below.
        		getDefaultZIPIDatabase(config);
        		try {
        			// If the lookup throws, pogoEngine keeps the value from an earlier reconfigure
        			// rather than becoming null.
        			pogoEngine = PogoServlet.getPogoEngineStatic();
        		} catch (Exception e) {
        			log.debug("pogo engine is not ready yet, wait...");
        		}
        		if (pogoEngine != null) {
        			// Test mode is read through the factory's config, which need not be this
        			// instance.
        			if (pogoEngine.getReadyToProcess() ||
        					ZipiFactory.getConfig().isInTestMode()) {          
        				// The client is created and initialized on every reconfigure that passes
        				// these checks, not only the first.
        				ZipiClient client = new ZipiClient();
        				client.initialize();
        				dbConfig.getCMConfig().enableIPADrill();
        				dbConfig.getCMConfig().queryConnection(true);
        			}
        		} 
        	} catch (CCLConfigurationException e) {
        		// Errors are only logged, so reconfigure returns normally with every setting above
        		// already updated.
        		log.error(e.getLocalizedMessage());
        	} catch (Exception ex) {
        		log.error(ex.getLocalizedMessage());
        	}
        } 
    }
	/**
	 * Replaces zipiDBInfo on each call: properties come from the NC element, or from the CM
	 * element when NC gives none, and the content manager URL is then added.
	 */
	private void getDefaultZIPIDatabase(Configuration config) throws CCLConfigurationException {
		
		String cmURL = config.getICCLConfiguration().getValue("contentManager", true, true);
		
		Element element = config.getICCLConfiguration().getValueElement("NC", true);	
		zipiDBInfo = ZipiUtils.getDatabaseProps(element);
		if ((zipiDBInfo == null || zipiDBInfo.isEmpty()) && config.getICCLConfiguration() != null) {
		    //fall back to the CM database properties
			element = config.getICCLConfiguration().getValueElement("CM", true);
			if (element != null)
				zipiDBInfo = ZipiUtils.getDatabaseProps(element);
		}
		// Added after the fallback so the URL is present whichever element supplied the
		// properties.
		zipiDBInfo.put("CMURL", cmURL);
		
	}

	/**
	 * Returns the live map, not a copy; the next IPA-enabled reconfigure swaps in a new map.
	 */
	public HashMap<String,String> getCMProperties() {
        return zipiDBInfo;
    }

    @Override
    public boolean isZipiEnabled() {
        // With a max of 5000 and dynamic at 5000 this is false even when both flags are on; one
        // decrease below the max makes it true again.
        return (ipaEnabled || isEnabled) && dynamicDiscardThresholdInMillis < maxDiscardThresholdInMillis;
    }
    
    @Override
    public boolean isZipiInternalEnabled() {
        // Same threshold cutoff as isZipiEnabled, but the IPA flag does not count.
        return isEnabled && dynamicDiscardThresholdInMillis < maxDiscardThresholdInMillis;
    }

    @Override
    public boolean isIPAEnabled() {
        return ipaEnabled;
    }
    
    @Override
    public boolean isZipiEnabledForCollection() {
        // Ignores the discard threshold, so collection can stay enabled while isZipiEnabled is
        // false.
        return (ipaEnabled || isEnabled) &&
                ZipiFactory.getStorage() != Storage.NULL;
    }
    
    @Override
    public boolean isSendingRequestEnabled() {
        // IPA being enabled turns sending on regardless of its own flag.
        return (ipaEnabled || isSendingRequestEnabled);
    }

    @Override
    public List<String> getFormParametersNames() {
        return formParameterNames;
    }
    
    @Override
    public int getCollectionIntervalInSeconds() {
        return collectionIntervalInSeconds;
    }
    
    @Override 
    public int getCollectionTimeoutInSecs() {
        // For example, factor 3 and interval 60 give a 180 second timeout.
        return collectionTimeoutFactor * getCollectionIntervalInSeconds();
    }

    @Override
    public int getDiscardThresholdInMillis() {
        return dynamicDiscardThresholdInMillis;
    }

    @Override
    public int getMaxDiscardThresholdInMillis() {
        return maxDiscardThresholdInMillis;
    }

    @Override
    public void increaseDiscardThreshold() {
        // The equality test works because the min below lands dynamic exactly on the max.
        if(dynamicDiscardThresholdInMillis == maxDiscardThresholdInMillis) {
            //nothing to do, already at max
            return;
        }
        dynamicDiscardThresholdInMillis = 
                Math.min(dynamicDiscardThresholdInMillis + getNextIncrement(), maxDiscardThresholdInMillis);
        log.debug("Discard threshold increased to ", dynamicDiscardThresholdInMillis, " ms");
    }

    /**
     * After the first step the increment equals the current distance above the configured value,
     * so that distance doubles each time.
     */
    private int getNextIncrement() {
        int difference = dynamicDiscardThresholdInMillis - configuredDiscardThresholdInMillis;
        // With configured 500 and increment 250: 500 becomes 750, then 1000, then 1500, then 2500,
        // with each result capped at the max.
        return difference == 0 ? discardThresholdIncrementInMillis : difference;
    }

    @Override
    public void decreaseDiscardThreshold() {
        if(dynamicDiscardThresholdInMillis == configuredDiscardThresholdInMillis) {
            //nothing to do, already at min
            return;
        }
        // Removes three quarters of the distance above the configured value: 2500 with configured
        // 500 drops by 1500 to 1000.
        dynamicDiscardThresholdInMillis = dynamicDiscardThresholdInMillis - getNextDecrement();
        // Snapping to the configured value makes the equality check above eventually hold.
        // Continuing the example, 1000 drops by 375 to 625, which is below 500+250, so it becomes
        // 500.
        if(dynamicDiscardThresholdInMillis < configuredDiscardThresholdInMillis + discardThresholdIncrementInMillis) {
            dynamicDiscardThresholdInMillis = configuredDiscardThresholdInMillis;
        }
        log.debug("Discard threshold decreased to ", dynamicDiscardThresholdInMillis, " ms");
    }

    private int getNextDecrement() {
        // Rounded to the nearest millisecond; the difference is never negative because the caller
        // returns early when it is zero.
        return (int) Math.round((dynamicDiscardThresholdInMillis - configuredDiscardThresholdInMillis)*3.0/4.0);
    }

    @Override
    public int getMaxEventsAllowed() {
        return maxEventsAllowed;
    }

    @Override
    public ZipiDatabaseConfigurationImpl getDatabaseConfig() {
        // Each call replaces the field with a new, unconfigured instance, and later reconfigure
        // and isIPADATADefined calls act on that new instance.
        dbConfig = new ZipiDatabaseConfigurationImpl();
        return dbConfig;
    }
    
    @Override
    public boolean isInTestMode() {
        return this.isInTestMode;
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + 
               "(isEnabled=" + isEnabled + 
                  ",collectionIntervalInSeconds=" + collectionIntervalInSeconds + 
                  ",collectionTimeoutFactor=" + collectionTimeoutFactor + 
                  ",configuredDiscardThresholdInMillis=" + configuredDiscardThresholdInMillis+
                  ",dynamicDiscardThresholdInMillis=" + dynamicDiscardThresholdInMillis + 
                  ",maxDiscardThresholdInMillis=" + maxDiscardThresholdInMillis + 
                  ",discardThresholdIncrementInMillis=" + discardThresholdIncrementInMillis + 
                  ",ipaDataExpireThreshold=" +    ipaDataExpireThreshold +
                  ",ipaDataCleanInterval=" +    ipaDataCleanInterval +
                  ",maxEventsAllowed=" + maxEventsAllowed + 
                  ",isInTestMode=" + isInTestMode +
                  ",isSendingRequestEnabled=" + isSendingRequestEnabled +
                  ",isIPAEnabled=" + ipaEnabled +
                  ",isZIPIDATADefined=" + isIPADATADefined +
                ")";
    }

    @Override
    public void setJMXDispatchers(Collection<JMXDispatcher> dispatchers) {
        // Stored as given, not copied.
        this.dispatchers = dispatchers;

    }

    @Override
    public Collection<JMXDispatcher> getJMXDispatchers() {
        return dispatchers;
    }
    
    @Override
    public void enableIPADrill() {
    	// Nothing in this class resets the flag, so once true it stays true.
    	isIPADATADefined = true;
    }
    @Override
    public boolean isIPADATADefined() {
    	// When the flag is unknown and the engine is ready, this asks the CM config to enable
    	// drill; the field itself changes only if enableIPADrill on this object gets called.
    	if ((isIPADATADefined == null) && pogoEngine != null && pogoEngine.getReadyToProcess()) {
    		dbConfig.getCMConfig().enableIPADrill();
    	}
    	if (isIPADATADefined == null) return false;
    	else return isIPADATADefined;
    }
    
    /**
     * get interval that controls how often ipa cache is cleared
     */
    @Override
    public long getCollectionCleanIntervalInSeconds() {
        // The int is widened to long; it holds whichever of reconfigure or the setter ran last.
        return ipaDataCleanInterval;
    }
    /**
     * 
     * @param _collectionCleanIntervalInSeconds
     * set interval that controls how often ipa cache is cleared
     */
    @Override
    public void setCollectionCleanIntervalInSeconds(int _collectionCleanIntervalInSeconds) {
        // The next reconfigure overwrites this value with the configured one.
        this.ipaDataCleanInterval = _collectionCleanIntervalInSeconds;
    }
    
    /**
     * get threshold that controls if data in cache will be cleared when hit clean interval.
     */
    @Override
    public int getDataExpireThresholdInSeconds() {
        return ipaDataExpireThreshold;
    }
    /**
     * 
     * @param _collectionDataExpiredInSeconds
     * set threshold that controls if data in cache will be cleared when hit clean interval.
     */
    @Override
    public void setDataExpireThresholdInSeconds(int _collectionDataExpiredInSeconds) {
        // The next reconfigure overwrites this value with the configured one.
        this.ipaDataExpireThreshold = _collectionDataExpiredInSeconds;
    }
}
