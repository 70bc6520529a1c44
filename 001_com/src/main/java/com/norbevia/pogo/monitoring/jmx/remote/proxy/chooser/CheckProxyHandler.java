package com.norbevia.pogo.monitoring.jmx.remote.proxy.chooser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.norbevia.pogo.monitoring.jmx.ProxyServerCreator;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

/**
 * The handler that decides which dispatcher runs the monitoring proxy; subscribers are told when
 * the proxy starts or stops here.
 */
public class CheckProxyHandler extends BasicHandler {

    /**
     * Relays each proxy start and stop to every subscriber in registration order, passing the same
     * ProxyServerCreator along.
     */
    private final List<EventSubscriber> mSubscribers = new CopyOnWriteArrayList<EventSubscriber>();

    /**
     * Uses a copy-on-write list, so each loop runs over a snapshot and a subscriber may register
     * during delivery. Adding the same subscriber twice makes it receive each event twice.
     */
    public void registerForNotifications(EventSubscriber subscriber) {
        mSubscribers.add(subscriber);
    }

    public void proxyServerStarted(ProxyServerCreator creator) {
        for (EventSubscriber s : mSubscribers) {
            s.proxyServerStarted(creator);
        }
    }

    public void proxyServerStopped(ProxyServerCreator creator) {
        for (EventSubscriber s : mSubscribers) {
            s.proxyServerStopped(creator);
        }
    }

    @Override
    protected void invokeImpl(MessageContext mc) throws PogoException {
    }
}
