package com.ibm.norbevia.pogo.zipi;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;
import com.norbevia.pogo.pdk.Configuration;

import java.util.Collection;
import java.util.List;

/**
 * Settings that control tracing on and off, event collection, discard thresholds and the database.
 * The single instance comes from ZipiFactory.getConfig.
 */
public interface ZipiConfig {

    /**
     * (internal) call this method when configuration is updated.
     * 
     * @param config
     */
    void reconfigure(Configuration config);

    /**
     * Every ZipiFactory timer call checks this. When it is false they use ZipiLogger.NULL.
     */
    boolean isZipiEnabled();


    /**
     * Separate from isZipiEnabled: IPA marks requests for the report service, while the other
     * covers plain tracing.
     */
    boolean isIPAEnabled();

    /**
     * Controls whether stored events are collected; kept apart from the switch that turns timing
     * on.
     */
    boolean isZipiEnabledForCollection();

    /**
     * @return The list of selected parameters that should be recorded, if
     *         specified in the configuration.
     */
    List<String> getFormParametersNames();


    /**
     * @return The period in which the TI harvesting class will collect data
     *         from the System MBeans
     */
    int getCollectionIntervalInSeconds();

    /**
     * ASSUMPTION: collection interval is less than timeout
     * 
     * @return The offset in seconds used to detect is the collection process
     *         has timed out. If '0' assumes the default value.
     */
    int getCollectionTimeoutInSecs();


    /**
     * @return The threshold for discarding events in milliseconds.
     */
    int getDiscardThresholdInMillis();

    /**
     * @return The maximum allowed value for the threshold for discarding
     *         events.
     */
    int getMaxDiscardThresholdInMillis();

    /**
     * increase the discarding event threshold in case the system is stressed
     */
    void increaseDiscardThreshold();

    /**
     * decrease the discarding event threshold in case the system is under-used
     */
    void decreaseDiscardThreshold();


    /**
     * Amount of event data to be cached by Zipi.
     * 
     * @return The maximum amount of events allowed to be stored in Zipi.
     */
    int getMaxEventsAllowed();

    /**
     * Get Performance Tracing Database configuration
     */
    ZipiDatabaseConfiguration getDatabaseConfig();

    /**
     * @return TRUE if in Test Mode
     */
    boolean isInTestMode();

    /**
     * Sending data for Pogo performance requests
     */
    boolean isSendingRequestEnabled();


    /**
     * Set JMX Dispatchers
     * 
     * @param dispatchers Array of JMX Dispatchers
     */
    void setJMXDispatchers(Collection<JMXDispatcher> dispatchers);

    /**
     * Get JMX Dispatchers
     * 
     * @return Collection of JMX Dispatchers
     */
    Collection<JMXDispatcher> getJMXDispatchers();

    /**
     * Set IQD IPA attribute using MBean.
     */
    void enableIPADrill();

    /**
     * Check if IQDDrill attribute is defined in MBean.
     */
    boolean isIPADATADefined();


    /**
     * Collector will call clean up process every defined interval
     * 
     * @return interval measured in seconds.
     */
    long getCollectionCleanIntervalInSeconds();

    /**
     * Set cleanup time interval
     */
    void setCollectionCleanIntervalInSeconds(int interval);


    /**
     * Compute TTL for collection
     * 
     * @return amount in seconds
     */
    int getDataExpireThresholdInSeconds();

    /**
     * Set expiration time
     * 
     * @param expiration time
     */
    void setDataExpireThresholdInSeconds(int expiration);


    /**
     * A third switch, separate from isZipiEnabled and isZipiEnabledForCollection.
     */
    boolean isZipiInternalEnabled();
}
