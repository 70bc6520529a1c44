/*
 * Declares what a data provider offers on top of IReleasable. It tests a connection, exposes its
 * connection factory and expiration policy, and lends pooled connections for an execution
 * environment. It also translates unique names to and from the native form, looks up properties by
 * name, reports its instance name and resource tracker, and resolves a data source's capabilities
 * for a locale. The string constants are setting names, grouped by identifier into
 * connection-pool, result-set-cache, timeout and timer groups, plus "true" and "false" strings.
 * The interface itself does not say which methods read these settings.
 */
package com.norbevia.xqe.data.providers;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;

import java.util.List;
import java.util.Locale;

public interface IDataProvider extends IReleasable {
    public static final String CLASS_NAME = "className";

    public static final String CONNECTION_POOLING_DISABLED = "connectionPoolingDisabled";

    public static final String CONNECTION_CONTEXTUAL_POOLING_DISABLED = "connectionContextualPoolingDisabled";

    public static final String CONNECTION_EXPIRATION_THRESHOLD = "connectionExpirationThreshold";

    public static final String CONNECTION_EXPIRATION_CHECK_PERIOD = "connectionExpirationCheckPeriod";

    public static final String CONNECTION_LIFETIME_THRESHOLD = "connectionLifetimeThreshold";

    public static final String CONNECTION_MAX_NUMBER = "connectionMaxNumber";

    public static final String CONNECTION_MAX_CONCURRENT_USE = "connectionMaxConcurrentUse";

    public static final String CONNECTION_SELECTION_TIMEOUT = "connectionSelectionTimeout";

    public static final String RESULTSET_CACHE_ENABLED = "resultSetCacheEnabled";

    public static final String RESULTSET_CACHE_MAX_OBJS = "resultSetCacheMaxObjects";

    public static final String RESULTSET_CACHE_MAX_RETAINED_SIZE = "resultSetCacheMaxRetainedSize";

    public static final String RESULTSET_CACHE_MAX_LIFE = "resultSetCacheMaxLifeTime";

    public static final String RESULTSET_CACHE_MAX_IDLE = "resultSetCacheMaxIdleTime";

    public static final String RESULTSET_CACHE_CHECK_PERIOD = "resultSetCacheCheckPeriod";

    public static final String CONNECTION_ATTEMPT_TIMEOUT = "connectionAttemptTimeout";

    public static final String CONNECTION_ATTEMPT_CHECK_PERIOD = "connectionAttemptCheckPeriod";

    public static final String CUBE_UPDATE_CHECK_PERIOD = "cubeUpdateCheckPeriod";

    public static final String CONNECTION_ESTABLISHED_TIMEOUT = "connectionEstablishedTimeout";

    /**
     * Its string does not follow the identifier, so lookups by string must use
     * "connectToTM1wAsyncTimeout".
     */
    public static final String CONNECTION_ASYNC_USAGE = "connectToTM1wAsyncTimeout";

    /**
     * Boolean values spelled as strings.
     */
    public final static String TRUE = "true";

    public final static String FALSE = "false";

    public static final String TIMER = "timer";

    public List<XQEMessage> testConnection(ConnectionTestQueryArguments pQueryArguments);

    public IConnectionFactory getConnectionFactory();

    public IPooledConnection borrowConnection(ConnectionParameters pConnectionParameters,
            IExecutionEnvironment executionEnvironment);

    /**
     * Only this direction takes a hierarchy and convertXMLName; the reverse direction takes a
     * namespace instead.
     */
    public String norbeviaUNToNativeUN(String norbeviaUniqueName, IHierarchy hier, String convertXMLName);

    public String nativeUNToNorbeviaUN(String nativeUN, final String namespace);

    public String getProperty(String name);

    public String getProviderInstanceName();

    public ReleasableResourceTracker getResourceTracker();

    public void resolveDataSourceCapabilities(IExecutionEnvironment executionEnvironment, IDataSource dataSource,
            Locale locale);

    public IExpirationPolicy getConnectionExpirationPolicy();
}
