package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBean;
import com.ibm.norbevia.pogo.zipi.impl.ZipiMBeanEvents;

import java.util.Collection;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Holds the ZIPI MBean of one dispatcher and the events collected from it.
 */
public class CollectedMBean {
    private static final PogoLogger log = PogoLogger.getLogger();

    private static final String ZIPI_OBJECT_NAME = "com.norbevia:type=ZIPI";
    protected String servername;
    protected ZipiMBean zipiMBean;
    /**
     * Stays null until collect() gets past removeAllEvents(), so isCollected() can tell a failed
     * collection from a finished one.
     */
    protected Collection<ZipiMBeanEvents> allEvents;

    public String getServerName() {
        return servername;
    }

    public ZipiMBean getZipiMBean() {
        return zipiMBean;
    }

    public Collection<ZipiMBeanEvents> getAllEvents() {
        return allEvents;
    }

    /**
     * Collect the zipi events from a MBean
     *
     * @param jmxDispatcher
     * @throws Exception
     */
    public void collect(JMXDispatcher jmxDispatcher) throws Exception {
        // The server name is set before the proxy is fetched, so getRemoteMBean() can log it and
        // it stays set even if collection fails later.
        servername = jmxDispatcher.getName();
        zipiMBean = getMBeanProxy(jmxDispatcher);
        // removeAllEvents() drains the MBean, so calling collect() a second time only returns
        // events that arrived after the first call.
        allEvents = zipiMBean.removeAllEvents();
    }

    /**
     * True only once collect() has finished without an exception; an MBean that returned an empty
     * collection still counts as collected.
     */
    public boolean isCollected() {
        return allEvents != null;
    }

    /**
     * MBean Server may be local or remote, so get the proxy accordingly
     *
     * @throws MalformedObjectNameException
     */
    private ZipiMBean getMBeanProxy(JMXDispatcher jmxDispatcher) throws MalformedObjectNameException {
        // Local dispatchers skip JMX and read the storage directly; all others go through a JMX
        // proxy on the dispatcher's connection.
        return jmxDispatcher.isLocalDispatcher() ? getLocalMBean() : getRemoteMBean(jmxDispatcher);
    }

    /**
     * For local mbean servers, we just use the ZIPI storage directly to access the stored events.
     *
     * @return Zipi MBean
     */
    private ZipiMBean getLocalMBean() {
        log.debug("Bypassing JMX to access local MBean");
        return ZipiFactory.getStorage().getLocalMBean();
    }

    private ZipiMBean getRemoteMBean(JMXDispatcher jmxDispatcher) throws MalformedObjectNameException {
        log.debug("Remote MBean access to ", servername);
        MBeanServerConnection mbsc = jmxDispatcher.getMbeanServerConnection();
        // Throws MalformedObjectNameException only if the constant name is malformed; nothing is
        // contacted until a method is called on the proxy.
        ObjectName objectName = new ObjectName(ZIPI_OBJECT_NAME);
        // The last argument is false, so the proxy is a plain MBean proxy and not a notification
        // emitter.
        return MBeanServerInvocationHandler.newProxyInstance(mbsc, objectName, ZipiMBean.class, false);
    }

}
