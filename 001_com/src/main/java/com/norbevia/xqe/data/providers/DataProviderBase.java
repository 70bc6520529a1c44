package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.pool.connection.DefaultExpirationPolicy;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;

import java.util.Locale;
import java.util.Properties;

/**
 * 
 * Implemented to help cut down the amount of boilerplate code in
 * data providers
 * 
 */
public abstract class DataProviderBase implements IDataProvider
{
    
    public static final boolean DEFAULT_CONNECTION_POOLING_DISABLED = false;
    public static final boolean DEFAULT_CONTEXTUAL_CONNECTION_POOLING_DISABLED = false;
    public static final int DEFAULT_CONNECTION_EXPIRATION_CHECK_PERIOD = 30000;
    /**
     * -1 is stored as the connection limit default; its meaning is decided by the pool code that
     * reads it.
     */
    public static final int DEFAULT_CONNECTION_MAX_NUMBER = -1;
    public static final int DEFAULT_CONNECTION_MAX_CONCURRENT_USE = 1;
    public static final int DEFAULT_CONNECTION_EXPIRATION_THRESHOLD = 300;
    /**
     * Zero is stored as the lifetime threshold and passed unchanged into the expiration policy.
     */
    public static final int DEFAULT_CONNECTION_LIFETIME_THRESHOLD = 0;   // there is no default lifetime...
    public static final long DEFAULT_CUBE_UPDATE_CHECK_PERIOD = 10000l;
    private static final boolean DEFAULT_RESULTSET_CACHE_ENABLED = false;
    private static final int DEFAULT_RESULTSET_CACHE_MAX_LIFE = 1800000;
    private static final int DEFAULT_RESULTSET_CACHE_MAX_IDLE = 300000;
    private static final int DEFAULT_RESULTSET_CACHE_MAX_OBJS = 100000;
    /**
     * -1 is the retained-size default; only the value is set here, not how it is interpreted.
     */
    private static final long DEFAULT_RESULTSET_CACHE_MAX_RETAINED_SIZE = -1L;
    private static final int DEFAULT_RESULTSET_CACHE_CHECK_PERIOD = 5000;

    /**
     * Return the default expiration threshold by returning ms per seconds in config
     */
    public static String getDefaultConnectionExpirationThreshold()
    {
        // The configured idle timeout is in seconds and is turned into milliseconds; for example
        // the default 300 becomes "300000".
        return Integer.toString(1000 * XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE).getIntProperty("providers.defaultIdleConnectionTimeout",DEFAULT_CONNECTION_EXPIRATION_THRESHOLD));
    }

    /**
     * Default connection attempt timeout.
     */
    public static final int DEFAULT_CONNECTION_ATTEMPT_TIMEOUT = -1;
    /**
     * Default connection attempt check period
     */
    public static final int DEFAULT_CONNECTION_ATTEMPT_CHECKPERIOD = 60000;
    
    /**
     * Default connection selection timeout.
     */
    public static final long DEFAULT_CONNECTION_SELECTION_TIMEOUT = 0;

    public static final long DEFAULT_CONNECTION_ESTABLISHED_TIMEOUT = 30000;

    /**
     * Default state of asynchronous connection usage
     */
    public static final boolean DEFAULT_CONNECTION_ASYNC_USAGE = false;

    /**
     * Created lazily on first use; access goes through the synchronized logException so two
     * threads do not both create it.
     */
    private static XQELogger ERROR_LOGGER = null;
    
    /**
     * The logger for configuration
     */
    private final XQELogger mProviderConfigLogger;
    /**
     * One tracker per provider instance, emptied in release before the subclass cleanup runs.
     */
    private ReleasableResourceTracker mTracker = new ReleasableResourceTracker();

    private static final String THE_VALUE_STR = "The value \"";
    private static final String IS_NOT_VALID_STR = "\" is not valid.  Please provide ";
    private static final String FOR_CONFIG_STR = "\" for configuration property \"";

    /**
     * Defaults sit behind the instance values as a fallback table, so putAll never overwrites them
     * and getProperty falls back to them only when a key is missing. Because this initializer runs
     * before the constructor body, an override of getDefaultProperties must not rely on subclass
     * fields, which are still unset.
     */
    private final Properties mProperties = new Properties(getDefaultProperties(DEFAULT_PROPERTIES));
    private final String mProviderInstanceName;

    /**
     * Constructor, for implementing data data providers use.
     *
     * @param instanceName the name of this provider instance
     * @param properties a set of properties that can be used
     * in any way the data provider implementation wishes.
     */
    public DataProviderBase(final String instanceName, final Properties properties)
    {
        // A null properties argument makes putAll throw, so callers must pass at least an empty
        // set.
        this.mProperties.putAll(properties);
        this.mProviderInstanceName = instanceName;
        mProviderConfigLogger = XQELog.getLogger(
                ServiceEnumeration.XQEODP, instanceName, "Provider.Configuration",
                LogLevel.WARN);
    }
    
    /**
     * Gives subclasses a chance to override the default properties.
     * 
     * @param properties the standard default properties
     * @return the input properties
     */
    protected Properties getDefaultProperties(Properties properties)
    {
       return properties;
    }
    
    /**
     * make a property set that contains all the standard property
     * defaults.  Providers should add their own defaults.
     * 
     * @return a new property set.
     */
    protected static Properties makeDefaultProperties()
    {
       Properties ans = new Properties();
       ans.setProperty("connectionPoolingDisabled", Boolean.toString(DEFAULT_CONNECTION_POOLING_DISABLED));
       ans.setProperty("connectionContextualPoolingDisabled", Boolean.toString(DEFAULT_CONTEXTUAL_CONNECTION_POOLING_DISABLED));
       // The expiration threshold reads configuration when the defaults are built, once per class
       // load, so later configuration changes are not picked up.
       ans.setProperty("connectionExpirationThreshold", getDefaultConnectionExpirationThreshold());
       ans.setProperty("connectionExpirationCheckPeriod", Integer.toString(DEFAULT_CONNECTION_EXPIRATION_CHECK_PERIOD));
       ans.setProperty("connectionLifetimeThreshold", Long.toString(DEFAULT_CONNECTION_LIFETIME_THRESHOLD));
       ans.setProperty("connectionMaxNumber", Integer.toString(DEFAULT_CONNECTION_MAX_NUMBER));
       ans.setProperty("connectionMaxConcurrentUse", Integer.toString(DEFAULT_CONNECTION_MAX_CONCURRENT_USE));
       ans.setProperty("resultSetCacheEnabled", Boolean.toString(DEFAULT_RESULTSET_CACHE_ENABLED));
       ans.setProperty("resultSetCacheMaxObjects", Integer.toString(DEFAULT_RESULTSET_CACHE_MAX_OBJS));
       ans.setProperty("resultSetCacheMaxRetainedSize", Long.toString(DEFAULT_RESULTSET_CACHE_MAX_RETAINED_SIZE));
       ans.setProperty("resultSetCacheMaxLifeTime", Integer.toString(DEFAULT_RESULTSET_CACHE_MAX_LIFE));
       ans.setProperty("resultSetCacheMaxIdleTime", Integer.toString(DEFAULT_RESULTSET_CACHE_MAX_IDLE));
       ans.setProperty("resultSetCacheCheckPeriod", Integer.toString(DEFAULT_RESULTSET_CACHE_CHECK_PERIOD));

       ans.setProperty("connectionAttemptTimeout", Integer.toString(DEFAULT_CONNECTION_ATTEMPT_TIMEOUT));
       ans.setProperty("connectionAttemptCheckPeriod", Integer.toString(DEFAULT_CONNECTION_ATTEMPT_CHECKPERIOD));
       ans.setProperty("connectionSelectionTimeout", Long.toString(DEFAULT_CONNECTION_SELECTION_TIMEOUT));
       ans.setProperty("cubeUpdateCheckPeriod", Long.toString(DEFAULT_CUBE_UPDATE_CHECK_PERIOD));
       ans.setProperty("connectionEstablishedTimeout", Long.toString(DEFAULT_CONNECTION_ESTABLISHED_TIMEOUT));
       ans.setProperty("connectToTM1wAsyncTimeout", Boolean.toString(DEFAULT_CONNECTION_ASYNC_USAGE));
       return ans;
    }
    
    /**
     * Returns the value of the property if it exists.  Null otherwise.
     * @param propertyName The name of the property to return.
     * @return The string value of the property or null.
     */
    @Override
    public String getProperty(String propertyName)
    {
        return this.mProperties.getProperty(propertyName);
    }


    /**
     * Get the property as an integer, checking in the process, and returning the
     * default if there is a problem, or if the property is not present
     * @param propertyName The string name of the property
     * @param defaultValue the nominal value of the property, used if not present or flawed
     * @param allowNegativeValue if true, any integer value is accepted, else only a non-negative
     * integer value (0 or more) is accepted (values less than that are coerced to the default value).
     * @return the integer, if it is present and valid.
     */
    public int getIntegerProperty(final String propertyName, 
    								 final int defaultValue,
                                     final boolean allowNegativeValue)
    {
    	// A missing property yields null, which Integer.valueOf rejects with
    	// NumberFormatException, so absence takes the same default path as bad text.
    	final String strVal = getProperty(propertyName);
    	try
    	{
    		// May throw number format exception.
    		final int theVal = Integer.valueOf(strVal).intValue();
    		// if the above worked, but it was a negative number, and negative cannot be returned,
    		// then it is an error condition.
    		if (!allowNegativeValue && theVal < 0)
    		{
    			if (mProviderConfigLogger.isOn(LogLevel.WARN))
    			{
    				final StringBuilder buf = new StringBuilder();
    				buf.append(THE_VALUE_STR)
    				   .append(theVal)
    				   .append(FOR_CONFIG_STR)
    				   .append(propertyName)
    				   .append(IS_NOT_VALID_STR)
    				   .append("a non-negative integer value.");
    				mProviderConfigLogger.log(LogLevel.WARN, buf.toString());
    			}
    			// A negative value is replaced by the default, not clamped to zero; for example -5
    			// with default 30 returns 30.
    			return defaultValue;
    		}
    		return theVal;
    	}
    	catch (final NumberFormatException e)
    	{
    		if (mProviderConfigLogger.isOn(LogLevel.WARN))
    		{
    			final StringBuilder buf = new StringBuilder();
    			buf.append(THE_VALUE_STR)
    			   .append(strVal)
    			   .append(FOR_CONFIG_STR)
    			   .append(propertyName)
    			   .append(IS_NOT_VALID_STR); 
    			if (allowNegativeValue)
    				buf.append("an integer value.\n");
    			else
    				buf.append("a non-negative integer value.\n");
    			mProviderConfigLogger.log(LogLevel.WARN, buf.toString(), e);    	    		
    		}
    		// The warning is built only when WARN is enabled, but the default is returned either
    		// way.
    		return defaultValue;
    	}
    }


    /**
     * Get the property as a long, checking in the process, and returning the
     * default if there is a problem, or if the property is not present
     * @param propertyName The string name of the property
     * @param defaultValue the nominal value of the property, used if not present or flawed
     * @param allowNegativeValue if true, any long value is accepted, else only a non-negative
     * long value (0 or more) is accepted (values less than that are coerced to the default value).
     * @return the long, if it is present and valid.
     */
    public long getLongProperty(final String propertyName, 
    								 final long defaultValue,
                                     final boolean allowNegativeValue)
    {
    	final String strVal = getProperty(propertyName);
    	try
    	{
    		// May throw number format exception.
    		final long theVal = Long.valueOf(strVal).longValue();
    		// if the above worked, but it was a negative number, and negative cannot be returned,
    		// then it is an error condition.
    		if (!allowNegativeValue && theVal < 0l)
    		{
    			if (mProviderConfigLogger.isOn(LogLevel.WARN))
    			{
    				final StringBuilder buf = new StringBuilder();
    				buf.append(THE_VALUE_STR)
    				   .append(theVal)
    				   .append(FOR_CONFIG_STR)
    				   .append(propertyName)
    				   .append(IS_NOT_VALID_STR)
    				   .append("a non-negative long value.");
    				mProviderConfigLogger.log(LogLevel.WARN, buf.toString());
    			}
    			// Negative values fall back to the default rather than being clamped.
    			return defaultValue;
    		}
    		return theVal;
    	}
    	catch (final NumberFormatException e)
    	{
    		if (mProviderConfigLogger.isOn(LogLevel.WARN))
    		{
    			final StringBuilder buf = new StringBuilder();
    			buf.append(THE_VALUE_STR)
    			   .append(strVal)
    			   .append(FOR_CONFIG_STR)
    			   .append(propertyName)
    			   .append(IS_NOT_VALID_STR); 
    			if (allowNegativeValue)
    				buf.append("a long value.\n");
    			else
    				buf.append("a non-negative long value.\n");
    			mProviderConfigLogger.log(LogLevel.WARN, buf.toString(), e);    	    		
    		}
    		return defaultValue;
    	}
    }

    /**
     * For use by data providers/capabilities to make use of 
     * the same properties as the DataProviderBase (such as pooling properties)
     * @return  The properties of this DataProviderBase
     */
    public Properties getProperties()
    {
       // Returns the live set, so a caller's changes are seen by every later property lookup on
       // this provider.
       return mProperties;
    }
    
    
    /**
     * Getter for the provider instance name
     * @return the name
     */
    @Override
    public String getProviderInstanceName()
    {
        return mProviderInstanceName;
    }

    /**
     * Convert the norbevia level unique name into
     * the corresponding native unique name.  This default assumes that no
     * conversion is needed and should be overriden as necessary.
     * 
     * @param providerType The string providerType of interest
     * @param hierarchy The IHierarchy of interest
     * @param norbeviaUN The norbevia unique name both input and output
     * @return The native unique name of interest
     */
    @Override
    public String norbeviaUNToNativeUN(final String providerType, final IHierarchy hierarchy, final String norbeviaUN)
    {
        return norbeviaUN;
    }

    
    /**
     * Convert the native unique name into the corresponding norbevia unique name.
     * By default, assumes no conversion is needed and returns the input string;
     * providers must override this method if their native unique name format
     * does not match the default.
     *  
     * @param providerType The type identifier for the provider
     * @param nativeUN The native unique name
     * @return The converted norbevia unique name
     */
    @Override
    public String nativeUNToNorbeviaUN(final String providerType, final String nativeUN)
    {
        return nativeUN;
    }


    
    /**
     * Default set of standard properties
     */
    private static final Properties DEFAULT_PROPERTIES = DataProviderBase.makeDefaultProperties();
    
    /**
     * Gets a resource tracker to register any object needing release at the the end of
     * the query.
     * This method never returns null.
     * 
     * @return the instance unique tracker for this instance of the data provider
     */
    @Override
    public final ReleasableResourceTracker getResourceTracker()
    {
        return mTracker;
    }
    
    @Override
    public final void release()
    {
        // Tracked resources are cleaned up first and outside the try, so a failure in the tracker
        // stops the subclass release from running.
        mTracker.reportAndCleanup(false);
        try {
            // Any Throwable from the subclass is logged and swallowed, so release itself never
            // reports a failure to its caller.
            releaseImpl();
        } catch (final Throwable e) {
            logException(e);
        }
    }
    
    /**
     * The lock is on the class here only because the logger is static; the method itself is per
     * instance, so the lock is the instance, and two providers can still race on creating the
     * logger.
     */
    private synchronized void logException(final Throwable e)
    {
        if (ERROR_LOGGER == null) {
            ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQEODP, "XQEODP", "Resources", LogLevel.ERROR);
        }
        ERROR_LOGGER.log(e);
    }

    /**
     * Release method to be implemented by the subclass.
     */
    protected abstract void releaseImpl();

    /**
     * Resolve data source capabilities
     * 
     * @param executionEnv The run time execution environment object
     * @param dataSource The data source corresponding to the current query.
     * @param locale The locale to use for capabilities resolution.
     */
    @Override
    public void resolveDataSourceCapabilities(final IExecutionEnvironment executionEnv,
                                              final IDataSource dataSource,
                                              final Locale locale)
    {
        // Empty implementation for override by subtypes
    }

    /**
     * Return the connection expiration policy
     */
    @Override
    public IExpirationPolicy getConnectionExpirationPolicy()
    {
        // Unlike the checked getters, a missing or non-numeric value throws NumberFormatException
        // here; the defaults ensure a value is present unless an instance property holds bad text.
        final int connectionExpirationThreshold = Integer.valueOf(
                getProperty("connectionExpirationThreshold")).intValue();
        final long connectionLifetimeThreshold = Long.valueOf(getProperty("connectionLifetimeThreshold")).longValue();
        // The lifetime is passed first and the idle threshold second, the reverse of the order in
        // which they are read.
        return new DefaultExpirationPolicy(connectionLifetimeThreshold, connectionExpirationThreshold);
    }

}
