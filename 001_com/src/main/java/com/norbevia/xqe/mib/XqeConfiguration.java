package com.norbevia.xqe.mib;

import com.norbevia.xqe.metrics.MetricsService;
import com.syrerio.virtagent.SnmpException;

import javax.management.MBeanServer;

/**
 * <p>
 * XqeConfiguration implements the XqeConfigurationMBean interface to process
 * configuration variable requests from the MIB. Enabling or disabling metrics
 * through this class also starts or stops the metrics service.
 */
public class XqeConfiguration implements XqeConfigurationMBean
{
    /**
     * Unused here, since the class does not implement Serializable.
     */
    private static final long serialVersionUID = 2856614779602788032L;
    private static final String SNMP_PORT_KEY = "management[@snmpPort]";
    private static final String SNMP_ENABLED_KEY = "management[@snmpEnabled]";
    private static final String RELOAD_REFRESHINTERVAL_KEY = "reload[@refreshInterval]";
    private static final String RELOAD_ENABLED_KEY = "reload[@enabled]";
    private static final String LOGPLANFAILURES_KEY = "general.logPlanFailures";
    private static final String COMPRESSPARTIALDATASET_KEY = "general.compressPartialDataset";
    private static final String CACHEQUERIES_KEY = "general.cacheQueryPlans";
    private static final String QUERYPLANNINGLIMIT_KEY = "queryPlanning.queryPlanningTimeLimit[@value]";
    private static final String QUERYNODEMULTLIMIT_KEY = "queryPlanning.queryNodemultiplierLimit[@value]";
    private static final String METRICS_ENABLED_KEY = "metrics[@enabled]";
    private static final String METRICS_COMPRESSED_KEY = "metrics[@compressedFile]";
    private static final String METRICS_DATABASE_ENABLED_KEY = "metrics[@databaseEnabled]";
    private static final String METRICS_DATABASE_CONNECTION_KEY = "metrics[@databaseConnection]";
    private static final String METRICS_DATABASE_UID_KEY = "metrics[@databaseUID]";
    private static final String METRICS_DATABASE_PWD_KEY = "metrics[@databasePWD]";
    private static final String DEFAULTPROVIDERCONFIG = "metadataService.defaultProvider";

    /**
     * Both constructors keep the same state; neither reads the configuration, so every getter
     * reads the live value on each call.
     */
    public XqeConfiguration()
    {
        init();
    }

    /**
     * <p>
     * The server argument is not used.
     */
    public XqeConfiguration(MBeanServer server)
    {
        init();
    }

    /**
     * Nothing to initialize.
     */
    private void init()
    {

    }

    /**
     * Get the integer SNMP port number
     *
     * @return integer SNMP port number
     */
    public Integer getXqeSnmpPort() throws SnmpException
    {
        // Throws NumberFormatException if the port key is absent or not numeric, and not
        // SnmpException.
        return XqeConfigUtil.getIntProperty(SNMP_PORT_KEY);
    }

    /** Set the variable */
    public void setXqeSnmpPort(Integer x) throws SnmpException
    {
        // Every setter calls toString on x, so a null argument throws NullPointerException and
        // writes nothing.
        XqeConfigUtil.setProperty(SNMP_PORT_KEY, x.toString());
    }

    /**
     * Get the snmp boolean flag to indicate that
     * the engine should listen to SNMP
     *
     * @return <code>true</code> if SNMP is to be enabled otherwise
     *         <code>false</code>
     */
    public Boolean getXqeSnmpEnabled() throws SnmpException
    {
        // An absent or unrecognised value reads as false instead of failing, unlike the integer
        // getters.
        return new Boolean(XqeConfigUtil.getProperty(SNMP_ENABLED_KEY));
    }

    /** Set the variable */
    public void setXqeSnmpEnabled(Boolean x) throws SnmpException
    {
        XqeConfigUtil.setProperty(SNMP_ENABLED_KEY, x.toString());
    }

    /**
     * Get the refresh interval
     *
     * @return refresh interval
     */
    public Integer getXqeRefreshInterval() throws SnmpException
    {
        // Fails in the same way as the port getter when the value is missing or not numeric.
        return XqeConfigUtil.getIntProperty(RELOAD_REFRESHINTERVAL_KEY);
    }

    /** Set the variable */
    public void setXqeRefreshInterval(Integer x) throws SnmpException
    {
        XqeConfigUtil.setProperty(RELOAD_REFRESHINTERVAL_KEY, x.toString());
    }

    /**
     * Get the config value for the refresh configuration flag
     *
     * @return <code>true</code> if the configuration refresh is enaled otherwise
     *         <code>false</code>
     */
    public Boolean getXqeReloadConfig() throws SnmpException
    {
        return new Boolean(XqeConfigUtil.getProperty(RELOAD_ENABLED_KEY));
    }

    /** Set the variable */
    public void setXqeReloadConfig(Boolean x) throws SnmpException
    {
        XqeConfigUtil.setProperty(RELOAD_ENABLED_KEY, x.toString());
    }

    /**
     * Get the flag to indicate if a plan failure should be logged
     *
     * @return <code>true</code> if a plan failure should be logged otherwise
     *         <code>false</code>
     */
    public Boolean getXqeLogPlanFailures() throws SnmpException
    {
        return new Boolean(XqeConfigUtil.getProperty(LOGPLANFAILURES_KEY));
    }

    /** Set the variable */
    public void setXqeLogPlanFailures(Boolean x) throws SnmpException
    {
        XqeConfigUtil.setProperty(LOGPLANFAILURES_KEY, x.toString());
    }

    /**
     * Gets the boolean to indicate if a partial dataset is to be compressed.
     *
     * @return <code>true</code> if compression should be used otherwise
     *         <code>false</code>
     */
    public Boolean getXqeCompressPartialDataset() throws SnmpException
    {
        return new Boolean(XqeConfigUtil.getProperty(COMPRESSPARTIALDATASET_KEY));
    }

    /** Set the variable */
    public void setXqeCompressPartialDataset(Boolean x) throws SnmpException
    {
        XqeConfigUtil.setProperty(COMPRESSPARTIALDATASET_KEY, x.toString());
    }

    /**
     * Indicates if query plans should be cached.
     *
     * @return <code>true</code> if the query shoule be cached otherwise
     *         <code>false</code>
     */
    public Boolean getXqeCacheQueryPlans() throws SnmpException
    {
        return new Boolean(XqeConfigUtil.getProperty(CACHEQUERIES_KEY));
    }

    /** Set the variable */
    public void setXqeCacheQueryPlans(Boolean x) throws SnmpException
    {
        XqeConfigUtil.setProperty(CACHEQUERIES_KEY, x.toString());
    }

    /**
     * Gets the query node multiplier limit used by the query planner.
     *
     * @return query node multiplier limit
     */
    public Integer getXqeQueryNodeMultiplierLimit() throws SnmpException
    {
        return XqeConfigUtil.getIntProperty(QUERYNODEMULTLIMIT_KEY);
    }

    /** Set the variable */
    public void setXqeQueryNodeMultiplierLimit(Integer x) throws SnmpException
    {
        XqeConfigUtil.setProperty(QUERYNODEMULTLIMIT_KEY, x.toString());
    }

    /**
     * Gets the time limit for query planning.
     *
     * @return time limit
     */
    public Integer getXqeQueryPlanningTimeLimit() throws SnmpException
    {
        return XqeConfigUtil.getIntProperty(QUERYPLANNINGLIMIT_KEY);
    }

    /** Set the variable */
    public void setXqeQueryPlanningTimeLimit(Integer x) throws SnmpException
    {
        XqeConfigUtil.setProperty(QUERYPLANNINGLIMIT_KEY, x.toString());
    }

    /**
     * Indicates that the metrics collection logs should be compressed.
     *
     * @return <code>true</code> if the metrics files are to be compressed
     *         otherwise <code>false</code>
     */
    public Boolean getXqeMetricsCompressedFile() throws SnmpException
    {
        return new Boolean(XqeConfigUtil.getProperty(METRICS_COMPRESSED_KEY));
    }

    /**
     * Gets the database connection that is to be used if the database log is enabled
     *
     * @return database connection string the the connection resource name.
     */
    public String getXqeMetricsDatabaseConnection() throws SnmpException
    {
        // May return null when the key is absent, because XqeConfigUtil passes null as the
        // default.
        return XqeConfigUtil.getProperty(METRICS_DATABASE_CONNECTION_KEY);
    }
    /**
     * Gets the flag to indicate if the metrics should be writen out to a database.
     *
     * @return <code>true</code> if the metrics will be saved in a database
     *         otherwise <code>false</code>
     */
    public Boolean getXqeMetricsDatabaseEnabled() throws SnmpException
    {
        return new Boolean(XqeConfigUtil.getProperty(METRICS_DATABASE_ENABLED_KEY));
    }

    /**
     * Get the database password to be used with the database connection
     *
     * @return database password
     */
    public String getXqeMetricsDatabasePassword() throws SnmpException
    {
        // Returns the stored password text as it is held in the configuration.
        return XqeConfigUtil.getProperty(METRICS_DATABASE_PWD_KEY);
    }
    /**
     * Get the database user id to be used with the database connection
     *
     * @return database user id
     */
    public String getXqeMetricsDatabaseUserid() throws SnmpException
    {
        return XqeConfigUtil.getProperty(METRICS_DATABASE_UID_KEY);
    }

    /**
     * Indicates if metrics collection is enabled
     *
     * @return <code>true</code> if metrics collection is enabled otherwise
     *         <code>false</code>
     */
    public Boolean getXqeMetricsEnabled() throws SnmpException
    {
        return new Boolean(XqeConfigUtil.getProperty(METRICS_ENABLED_KEY));
    }

    /** Set the variable */
    public void setXqeMetricsCompressedFile(Boolean x) throws SnmpException
    {
        XqeConfigUtil.setProperty(METRICS_COMPRESSED_KEY, x.toString());
    }
    /** Set the variable */
    public void setXqeMetricsDatabaseConnection(String x) throws SnmpException
    {
        // String setters pass x straight through, so a null value reaches setProperty unchanged.
        XqeConfigUtil.setProperty(METRICS_DATABASE_CONNECTION_KEY, x);
    }
    /** Set the variable */
    public void setXqeMetricsDatabaseEnabled(Boolean x) throws SnmpException
    {
        XqeConfigUtil.setProperty(METRICS_DATABASE_ENABLED_KEY, x.toString());
    }
    /** Set the variable */
    public void setXqeMetricsDatabasePassword(String x) throws SnmpException
    {
        XqeConfigUtil.setProperty(METRICS_DATABASE_PWD_KEY, x);
    }
    /** Set the variable */
    public void setXqeMetricsDatabaseUserid(String x) throws SnmpException
    {
        XqeConfigUtil.setProperty(METRICS_DATABASE_UID_KEY, x);
    }

    /** Set the variable and start or stop the metrics service to match */
    public void setXqeMetricsEnabled(Boolean x) throws SnmpException
    {
        // The property is written first, so it changes even if starting or stopping the service
        // then throws.
        XqeConfigUtil.setProperty(METRICS_ENABLED_KEY, x.toString());
        // The isEnabled checks make a repeated write of the current state a no-op for the service;
        // x must not be null.
        if (x && !MetricsService.isEnabled())
        {
            MetricsService.start();
        }
        else if (!x && MetricsService.isEnabled())
        {
            MetricsService.stop();
        }
    }

    /**
     * Indicates the default metadata provider
     * @return the name of the default metadata provider.
     */
    public String getXqeMetadataDefaultProvider() throws SnmpException
    {
        return XqeConfigUtil.getProperty(DEFAULTPROVIDERCONFIG);
    }


    /**
     * Sets the default metadata provider
     * @param x the name of the new default metadata provider
     */
    public void setXqeMetadataDefaultProvider(String x) throws SnmpException
    {
        XqeConfigUtil.setProperty(DEFAULTPROVIDERCONFIG, x);
    }

}
