/*
 * Passes each message to a response filter and manages the lifecycle of a ZipiCollector as
 * configuration and proxy events arrive. compose_impl subscribes this handler to notifications
 * from the CheckProxyHandler. After that, proxyServerStarted and proxyServerStopped react only to
 * ACTIVE proxies. The zipiCollector field is shared between reconfigure and those callbacks.
 * getZipiCollector decides, each time it is called, whether to keep, replace or create the
 * collector. Until the engine can be obtained from PogoServlet, the existing collector (possibly
 * null) is kept unchanged.
 */
package com.ibm.norbevia.pogo.zipi.handler;

import com.norbevia.pogo.monitoring.jmx.ProxyServerCreator;
import com.norbevia.pogo.monitoring.jmx.ProxyType;
import com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser.CheckProxyHandler;
import com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser.EventSubscriber;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.performance.PerformanceIndicator;
import com.norbevia.pogo.transport.PogoServlet;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiConfig;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.impl.ZeroImpactPerformanceIndicator;
import com.ibm.norbevia.pogo.zipi.impl.ZipiCollector;
import com.ibm.norbevia.pogo.zipi.impl.ZipiResponseFilter;

/**
 * ZIPI Handler for POGO
 *
 * Filters responses and manages the ZIPI collector
 *
 */
public class ZipiHandler extends BasicHandler implements EventSubscriber {

    private static final PogoLogger log = PogoLogger.getLogger();

    /**
     * Starts as null from the default constructor and is filled lazily by getZipiCollector. The
     * proxy callbacks read and replace it, so it can change after construction.
     */
    private ZipiCollector zipiCollector;
    private final ZipiResponseFilter responseFilter;

    public ZipiHandler() {
        this(null, new ZipiResponseFilter());
    }

    /**
     * Package-private so a collector and filter can be supplied directly. The public constructor
     * passes a null collector.
     */
    ZipiHandler(ZipiCollector zipiCollector, ZipiResponseFilter responseFilter) {
        super(log.getNativeLogger());
        this.zipiCollector = zipiCollector;
        this.responseFilter = responseFilter;
    }

    /**
     * Composes the handler and subscribes to the proxy server notifications
     */
    @Override
    public void compose_impl(PogoEngine engine) throws PogoException {
        super.compose_impl(engine);
        // Runs after the base composition. If no handler is registered under that name, nothing is
        // subscribed, and proxy start/stop events never reach this handler.
        subscribeToProxyServerNotifications(engine);
    }



    private void subscribeToProxyServerNotifications(PogoEngine engine) {
        // The lookup result is cast unchecked, so a handler of another type under this name would
        // throw ClassCastException here.
        CheckProxyHandler handler = (CheckProxyHandler) engine.lookupHandler("metricproxysetup.CheckProxyHandler");

        if (handler != null) {
            handler.registerForNotifications(this);
        }
    }

    /**
     * Dispatch method for POGO.  Passes the message to the response filter
     *
     */
    public void invokeImpl(MessageContext mc) throws PogoException {
        responseFilter.handleResponse(mc);
    }

    public void configure(Configuration configuration) {
        // The first configuration and later ones follow the same path.
        reconfigure(configuration);
    }


    public void reconfigure(Configuration configuration) {
        // The collector is chosen before updateConfiguration runs, so the IPA and ZIPI flags it
        // reads are those in force before this configuration is applied.
        this.zipiCollector = getZipiCollector(this.zipiCollector);
        updateConfiguration(configuration);
        updatePerformanceIndicatorRegistration();
        // Only a collector that exists after the choice is told to reconfigure. When neither flag
        // led to creating one, the field may still be null.
        if (this.zipiCollector != null) {
            this.zipiCollector.reconfigure();
        }
    }


    private synchronized void updateConfiguration(
            Configuration config) {

        try {

            // Any exception is logged as a warning and swallowed, so reconfigure still updates the
            // indicator registration and the collector.
            ZipiFactory.getConfig().reconfigure(config);

        } catch (Exception e) {
            log.warn(
                    "Exception while attempting to update the Zipi configuration: ",
                    e);
        }
    }


    private void updatePerformanceIndicatorRegistration() {
        // Each call while enabled registers a new ZeroImpactPerformanceIndicator. Disabling calls
        // PerformanceIndicator.reset instead.
        if (ZipiFactory.getConfig().isZipiEnabled()) {
            PerformanceIndicator.registerListener(new ZeroImpactPerformanceIndicator());
        } else {
            PerformanceIndicator.reset();
        }
    }

    public void proxyServerStarted(ProxyServerCreator proxyServerCreator) {
        log.debug(  "proxyServrStarted");
        if ( isActiveJmxProxy( proxyServerCreator )) {
            this.zipiCollector = getZipiCollector(this.zipiCollector);
            if (this.zipiCollector != null) {
                this.zipiCollector.start( proxyServerCreator.getDispatchers() );
            } else {
                ZipiConfig config = ZipiFactory.getConfig();
                // When no collector could be created, the dispatchers are stored in the shared
                // config instead of being started.
                config.setJMXDispatchers(proxyServerCreator.getDispatchers());
            }
        }
    }

    private ZipiCollector getZipiCollector(ZipiCollector prevZipiCollector) {
        PogoEngine pogoEngine = null;
        try {
            pogoEngine = PogoServlet.getPogoEngineStatic();
        } catch (Exception e) {
            log.debug( "pogo engine is not ready yet, wait" );
        }
        // A failure to get the engine is logged only at debug level and treated as not ready.
        if (pogoEngine == null) {
            return prevZipiCollector;
        }

        ZipiCollector newZipiCollector= prevZipiCollector;
        // Test mode bypasses the engine readiness check.
        if (pogoEngine.getReadyToProcess() || ZipiFactory.getConfig().isInTestMode()) {
            // With IPA enabled, every call stops the previous collector and starts a fresh one.
            // With only ZIPI enabled, a collector is created only when none exists. In all other
            // cases the previous value, even null, is returned without being stopped.
            if (ZipiFactory.getConfig().isIPAEnabled()) {
                if (prevZipiCollector != null) {
                    prevZipiCollector.stop();
                }
                newZipiCollector = new ZipiCollector();
                newZipiCollector.start();
            } else if (prevZipiCollector == null && ZipiFactory.getConfig().isZipiEnabled()) {
                newZipiCollector = new ZipiCollector();
                newZipiCollector.start();
           }
        }
        return newZipiCollector;
    }

    private boolean isActiveJmxProxy( ProxyServerCreator proxyServerCreator ) {
        ProxyType proxyType = proxyServerCreator.getType();
        log.debug( "proxyType is ", proxyType );
        // Any other proxy type makes both callbacks ignore the event.
        return (proxyType == ProxyType.ACTIVE);
    }

    public void proxyServerStopped(ProxyServerCreator proxyServerCreator) {
        log.debug(  "proxyServerStopped");
        if (isActiveJmxProxy( proxyServerCreator )) {
            if (zipiCollector != null) {
                // The stopped collector stays in the field. The next start or reconfigure may stop
                // it again or replace it.
                zipiCollector.stop();
            }
        }
    }

    @Override
    public void allServicesStarted() {
        super.allServicesStarted();
        // ZipiFactory is initialized only after the base class has handled the
        // all-services-started event.
        ZipiFactory.initialize();
    }
}
