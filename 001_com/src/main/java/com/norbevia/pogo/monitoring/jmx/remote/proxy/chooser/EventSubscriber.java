package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import com.norbevia.pogo.monitoring.jmx.ProxyServerCreator;

/**
 * Told when the monitoring proxy server starts and stops.
 */
public interface EventSubscriber {

    void proxyServerStarted(ProxyServerCreator proxyServerCreator);

    void proxyServerStopped(ProxyServerCreator proxyServerCreator);
}
