/*
 * Keeps one process-wide pooled HTTP client, its connection manager and its executors, and hands
 * out RESTClient instances that share them. startup must run first: until then both getClient
 * variants throw, and a repeat startup does nothing while a pool exists. getClient rejects new
 * clients once active plus scheduled requests exceed 90% of the pool size, and logs a warning
 * above 80%. When enhanced network error handling is configured, startup also adds a retry handler
 * and a keep-alive strategy, and starts a daemon task that trims expired and idle connections
 * every 5 seconds. shutdown tears all of this down and nulls the fields so that startup can build
 * a fresh pool.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTMessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.trace.LogLevel;

import java.io.IOException;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.HeaderElement;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.FutureRequestExecutionMetrics;
import org.apache.http.impl.client.FutureRequestExecutionService;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.ssl.SSLContexts;

/**
 * Produces instances of RESTClient sharing a pooled HTTP client.
 */
public class RESTClientFactory {

    private static final String REST_CLIENT_FACTORY_HAS_NOT_BEEN_INITIALIZED = "RESTClientFactory has not been initialized";
    private static final RESTClientFactory INSTANCE = new RESTClientFactory();
    /**
     * Pool size used when startup receives -1 for the maximum connections.
     */
    protected static final int DEFAULT_MAX_CONNECTIONS = 256;
    private static final String TLSV1_2 = "TLSv1.2";

    private CloseableHttpClient httpClient;
    private FutureRequestExecutionService futureRequestExecutionService = null;
    private PoolingHttpClientConnectionManager connectionMgr;
    private ExecutorService serviceExecutor = null;
    private ScheduledExecutorService scheduledExecutorService = null;
    private ScheduledFuture<?> staleMonitorFuture = null;
    /**
     * Both thresholds are computed in startup as 80% and 90% of the pool size and compared against
     * active plus scheduled request counts.
     */
    private int warnConnectionsThreshold = 0;
    private int rejectConnectionsThreshold = 0;
    /**
     * Set only under enhanced error handling. The keep-alive strategy, the retry delay and the
     * idle monitor all read it, and all three exist only in that mode.
     */
    private int keepAliveMilliSeconds;

    /**
     * @return singleton instance
     */
    public static RESTClientFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Builds the config without connection parameters and gives the client no execution service,
     * so this path skips the threshold check.
     */
    @Deprecated
    public RESTClient getClient(final String ascheme, final String aserver, final int aport, final String userName,
        final String password, final Locale locale, final Locale productLocale) {
        if(getConnectionMgr() == null || getHttpClient() == null) {
            throw new RuntimeException(REST_CLIENT_FACTORY_HAS_NOT_BEEN_INITIALIZED);
        }

        final RESTClientConfig config = new RESTClientConfig(ascheme, aserver, aport, locale, productLocale, null);
        config.setUserName(userName);
        config.setPassword(password);
        return new RESTClient(httpClient, config, null);
    }

    /**
     * Retrieve a client
     *
     * @param config contains data source connection parameters
     * @return RESTClient.
     */
    public RESTClient getClient(final RESTClientConfig config) {
        if(getConnectionMgr() == null || getHttpClient() == null) {
            throw new RuntimeException(REST_CLIENT_FACTORY_HAS_NOT_BEEN_INITIALIZED);
        }

        // Metrics are logged first, so a warning is emitted before the rejection error. With 256
        // connections, rejection starts at 231 active plus scheduled requests.
        if (futureRequestExecutionService != null) {
            FutureRequestExecutionMetrics metrics = futureRequestExecutionService.metrics();
            logConnectionPoolMetrics(metrics);
            if (metrics.getActiveConnectionCount() + metrics.getScheduledConnectionCount() > rejectConnectionsThreshold) {
                String errMsg = String.format(
                        "New TMR connection rejected: threshold value of [%d] pooled HTTP Connections has been reached.",
                        metrics.getActiveConnectionCount() + metrics.getScheduledConnectionCount());
                TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_CLIENT, LogLevel.ERROR, errMsg);
                throw new TM1RESTODPException(TM1RESTMessageKeys.ERR_BAD_REQUEST, errMsg);
            }
        }

        return new RESTClient(httpClient, config, getFutureRequestExecutionService());
    }

    public synchronized void startup(int imaxConnections, int imaxPerRouteConnections) {
        // Create an http client pool of connections.
        if(getConnectionMgr() == null || getHttpClient() == null) {
            SSLContext sslcontext = null;
            try {
                //  Trusting self-signed certificate can be considered as a security risk
                sslcontext = SSLContexts.custom().loadTrustMaterial(new TrustKnownSelfSignedStrategy()).build();
            } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
                // If the SSL context cannot be built, "https" is never registered and only plain
                // HTTP routes can be opened.
                sslcontext = null;
            }
            SSLConnectionSocketFactory sslsf = null;
            if (null != sslcontext) {
                // Allows only TLSv1.2 and checks server names with the library's default hostname
                // verifier.
                sslsf = new SSLConnectionSocketFactory(sslcontext, new String[] {TLSV1_2}, 
                    null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            }
            RegistryBuilder<ConnectionSocketFactory> regBuilder = RegistryBuilder.<ConnectionSocketFactory> create();
            regBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
            if (null != sslsf) {
                regBuilder.register("https", sslsf);
            }
            Registry<ConnectionSocketFactory> registry = regBuilder.build();
            connectionMgr = new PoolingHttpClientConnectionManager(registry);
            int maxConnections = DEFAULT_MAX_CONNECTIONS;
            // -1 selects the default for either argument; any other value is used as given.
            if (-1 != imaxConnections) {
                maxConnections = imaxConnections;
            } 
            connectionMgr.setMaxTotal(maxConnections);
            // Multiplying before dividing keeps integer precision: 256 gives a warning threshold
            // of 204 and a rejection threshold of 230.
            warnConnectionsThreshold = maxConnections * 80 / 100;
            rejectConnectionsThreshold = maxConnections * 90 / 100;
            int maxPerRouteConnections = imaxPerRouteConnections;
            if (-1 == maxPerRouteConnections) {
                // By default a single route may use the whole pool, which suits a client that
                // mostly talks to one server.
                maxPerRouteConnections = maxConnections;
            }
            connectionMgr.setDefaultMaxPerRoute(maxPerRouteConnections);
            
            // ignore cookies
            RequestConfig reqConfig = RequestConfig.custom().setCookieSpec(CookieSpecs.IGNORE_COOKIES).
                setConnectTimeout(RESTClientFactoryConfig.getHttpClientConnectionTimeout()).
                setConnectionRequestTimeout(RESTClientFactoryConfig.getHttpClientConnectionTimeout()).
                setSocketTimeout(RESTClientFactoryConfig.getHttpClientSocketTimeout()).build();
            HttpClientBuilder httpClientBuilder = HttpClients.custom().setConnectionManager(connectionMgr).
                setDefaultRequestConfig(reqConfig).setSSLSocketFactory(sslsf);
            if (RESTClientFactoryConfig.useEnhancedNetworkErrorsHandling()) {
                httpClientBuilder
                    .setRetryHandler(buildHttpRequestRetryHandler())
                    .setKeepAliveStrategy(buildKeepAliveStrategy());
            }

            //  DEBUGGING ONLY: add the Fiddler (or other network-sniffing tool) proxy
            if (RESTClientFactoryConfig.useFiddlerProxyForTM1RESTClient()) {
                httpClientBuilder.setProxy(new HttpHost("localhost", 8888));
            }
           
            httpClient = httpClientBuilder.build();
            // One worker per pooled connection, so queued futures wait for threads rather than
            // connections.
            final ExecutorService executorService = Executors.newFixedThreadPool(maxConnections);
            futureRequestExecutionService = new FutureRequestExecutionService(httpClient, executorService);
            serviceExecutor = Executors.newCachedThreadPool();
            if (RESTClientFactoryConfig.useEnhancedNetworkErrorsHandling()) {
                keepAliveMilliSeconds = RESTClientFactoryConfig.getHttpClientIdleConnectionTimeout();
                //  periodically monitor the (keep) connections
                scheduledExecutorService = getScheduledExecutorService();
                // Must follow the assignment above, because monitorForStaleConnections schedules
                // on that executor.
                monitorForStaleConnections();
            }
        }
    }

    public synchronized void startup() {
        startup(-1, -1);
    }

    /**
     * Cancels the monitor before the pool shuts down so that it does not touch a closed manager.
     * Clearing httpClient makes getClient fail again until startup is called.
     */
    public void shutdown() {
        if (staleMonitorFuture != null) {
            staleMonitorFuture.cancel(true);
            staleMonitorFuture = null;
        }
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
        if (getServiceExecutor() != null) {
            // shutdown lets running tasks finish, unlike shutdownNow on the scheduler above.
            getServiceExecutor().shutdown();
            serviceExecutor = null;
        }
        if (futureRequestExecutionService != null) {
            try {
                futureRequestExecutionService.close();
            } catch (IOException ignore) {
                // ignore
            }
            futureRequestExecutionService = null;
        }
        if(getConnectionMgr() != null) {
          getConnectionMgr().shutdown();
          connectionMgr = null;
          httpClient = null;
        }
    }

    public int getKeepAliveMilliSeconds() {
        return this.keepAliveMilliSeconds;
    }

    protected CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    protected PoolingHttpClientConnectionManager getConnectionMgr() {
        return connectionMgr;
    }

    public ExecutorService getServiceExecutor() {
        return serviceExecutor;
    }

    public FutureRequestExecutionService getFutureRequestExecutionService() {
        return futureRequestExecutionService;
    }

    public void closeIdleConnections(long idleTimeout, TimeUnit timeUnit) {
        // Does nothing unless enhanced handling is on; otherwise it needs startup to have created
        // the connection manager.
        if (RESTClientFactoryConfig.useEnhancedNetworkErrorsHandling()) {
            getConnectionMgr().closeIdleConnections(idleTimeout, timeUnit);
        }
    }

    private ScheduledExecutorService getScheduledExecutorService() {
        // Daemon thread, so the cleaner never keeps the JVM alive on its own.
        return Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "TMRHttpConnectionPoolCleaner");
            thread.setDaemon(true);
            return thread;
        });
    }

    private void monitorForStaleConnections() {
        this.staleMonitorFuture =
            scheduledExecutorService.scheduleWithFixedDelay(
                new IdleConnectionMonitor(connectionMgr), 5, 5, TimeUnit.SECONDS);
    }

    private class IdleConnectionMonitor implements Runnable {
        private final PoolingHttpClientConnectionManager connMgr;

        public IdleConnectionMonitor(PoolingHttpClientConnectionManager connMgr) {
            this.connMgr = connMgr;
        }

        @Override
        public void run() {
            // Every exception is caught, because an exception escaping a fixed-delay task would
            // stop all later runs of it.
            try {
                connMgr.closeExpiredConnections();
                // Closes connections unused for longer than the keep-alive period;
                // closeExpiredConnections above drops those past their server-given expiry.
                connMgr.closeIdleConnections(keepAliveMilliSeconds, TimeUnit.MILLISECONDS);
                TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_POOL_MONITOR, LogLevel.TRACE, () -> {
                    return connMgr.getTotalStats().toString();
                });
            } catch (Exception ex) {
                TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_POOL_MONITOR, LogLevel.ERROR, ex,
                    () -> "Unexpected exception in IdleConnectionMonitor");
            }
        }
    }

    private ConnectionKeepAliveStrategy buildKeepAliveStrategy() {
        return (response, contest) -> {
            BasicHeaderElementIterator iterator = new BasicHeaderElementIterator(
                response.headerIterator("Keep-Alive")
            );
            while(iterator.hasNext()) {
                HeaderElement he = iterator.nextElement();
                String param = he.getName();
                String value = he.getValue();
                // A header of "Keep-Alive: timeout=5" gives 5000 ms. A value that is not a number
                // is skipped, and if the header is absent the configured keep-alive is used.
                if (value != null && param.equalsIgnoreCase("timeout")) {
                    try {
                        return Long.parseLong(value) * 1000;
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
            return keepAliveMilliSeconds;
        };
    }

    private HttpRequestRetryHandler buildHttpRequestRetryHandler() {
        return (exception, executionCount, context) -> {
            // HttpClient counts this call's executions from 1, so a failing request is run at most
            // three times.
            if (executionCount > 2) {
                return false;
            }
            if (exception instanceof NoHttpResponseException || exception instanceof SocketException) {
                try {
                    // Waits one keep-alive period before retrying. Interruption is swallowed, so
                    // the retry still happens.
                    Thread.sleep(getInstance().getKeepAliveMilliSeconds());
                } catch (InterruptedException ignore) {
                    // ignore
                }
                if (TM1RESTLog.CONN_POOL_MONITOR.isOn(LogLevel.INFO)) {
                    final HttpClientContext clientContext = HttpClientContext.adapt(context);
                    final HttpRequest request = clientContext.getRequest();
                    TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_POOL_MONITOR, LogLevel.INFO,
                        () -> String.format("Failed to execute [%s]. Reason: [%s]. Retry attempt [%d].",
                            request.toString(), exception, executionCount + 1));
                }
                return true;
            } else {
                // Any other failure is not retried.
                return false;
            }
        };
    }

    private void logConnectionPoolMetrics(FutureRequestExecutionMetrics metrics) {
        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_POOL_MONITOR, LogLevel.TRACE, () ->
            String.format("HTTP Connections: active [%d], scheduled [%d], successful [%d], failed [%d]",
                metrics.getActiveConnectionCount(), metrics.getScheduledConnectionCount(),
                metrics.getSuccessfulConnectionCount(), metrics.getFailedConnectionCount()));
        if (metrics.getActiveConnectionCount() + metrics.getScheduledConnectionCount() > warnConnectionsThreshold) {
            TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONN_POOL_MONITOR, LogLevel.WARN,
                    "Threshold value of [%d] pooled HTTP Connections has been reached.",
                    metrics.getActiveConnectionCount() + metrics.getScheduledConnectionCount());
        }
    }
}
