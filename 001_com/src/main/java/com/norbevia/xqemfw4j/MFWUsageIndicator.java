/*
 * Forwards timing measurements to the usage tracking service, but only when the XQE configuration
 * enables MFW usage tracking.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.utilities.IMFWUsageIndicator;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

public class MFWUsageIndicator implements IMFWUsageIndicator {
    
    private static final String TAG_NUMBER_OF_CALLS = "numberOfCalls/";
    /**
     * Shared by all instances and read from configuration once, by the first constructor call that
     * finds it null.
     */
    private static Boolean isUsageTrackingEnabled = null;
    
    public MFWUsageIndicator() {
        if (isUsageTrackingEnabled == null) {
            XQEConfiguration configuration =  XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
            // A missing property counts as disabled because the default passed is false.
            Boolean configValue = configuration.getBooleanProperty("usageTracking.mfwUsageTrackingsService[@enabled]", false);
            isUsageTrackingEnabled = configValue;
        }
    }
        
    public void logMeasurements(String name, long time) {
        
        // only enabled by configuration file
        if (!isUsageTrackingEnabled) {
            return;
        }
        IUsageIndicator elapsedTime = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.COMPONENT_EXECUTION_TIME, name);
        elapsedTime.add(time);      
        // Each measurement also bumps a call counter keyed by the prefixed name, so name load
        // becomes numberOfCalls/load, while the elapsed time is filed under the bare name.
        IUsageIndicator numCalls = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.COMPONENT_METHODS, TAG_NUMBER_OF_CALLS.concat(name));
        numCalls.increment();
    }
}
