/*
 * Stand-in for the BI bus dispatcher's side of the query service's management, which can't run
 * here: the MBeans the dispatcher's query service connection factory registers when it is
 * configured (CubingServicesConnectionFactory.configure), here put on the given MBean server, which
 * DispatcherStandIn serves over JMX "hessian". They are the query service's own dispatcher-side
 * classes:
 * - com.norbevia:type=config,service=XqeJMXConfigMBean (XqeJMXURLHolder): a starting query
 *   service sets its JMX URL ("Url") and credentials ("Credentials") there and checks them with
 *   checkUrlAndPassword; a stopping one calls removeXqeJMXURL. The admin tools read "Url" (the
 *   query service instances' JMX URLs, getAllQSInstancesJMXURL) and "Credentials" to connect to
 *   each instance.
 * - the admin console's metrics (AdminConsoleMetricsMBean), whose registerProxy the proxy creator
 *   calls for each query service's metrics.
 * - com.norbevia.xqe:type=config,service=XqeSystemMetricsProxyCreator: the query service calls its
 *   createProxies with its JMX URL once registered. It connects back to the query service with the
 *   installation's disp_sharedsecret (the process's configuration, startup.xml) and puts the
 *   proxies on the process's PogoMBeanServer, so it completes when that is the server given here.
 * The dispatcher's monitoring proxy server shows the XqeJMXConfigMBean of each dispatcher it reads
 * as com.norbevia:type=Metrics,service=XqeJMXConfigMBean,dispatcher="URL", where the dispatcher's
 * admin code (XqeAdministrator, JmxUtils) finds every dispatcher's query services: addToProxy
 * puts one there, a proxy (mx4j's RemoteMBeanProxy, as the query service's own proxy creator
 * uses) of the dispatcher's bean.
 */
package com.norbevia.standin.dispatcher;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import mx4j.tools.remote.proxy.RemoteMBeanProxy;

import com.norbevia.xqe.adminconsole.server.JmxUtils;
import com.norbevia.xqebifw.management.XqeJMXURLHolder;
import com.norbevia.xqebifw.management.XqeSystemMetricsProxyCreator;
import com.norbevia.xqebifw.management.cogadmin.AdminConsoleMetricsMBean;

public final class DispatcherMBeans
{
    private DispatcherMBeans()
    {
    }

    /** Registers the dispatcher's query service MBeans on the server. */
    public static void register(MBeanServer server) throws Exception
    {
        server.registerMBean(new XqeJMXURLHolder(), new ObjectName(JmxUtils.JMX_URL_MBEAN_NAME));
        AdminConsoleMetricsMBean.createMBean(server);
        server.registerMBean(new XqeSystemMetricsProxyCreator(), new ObjectName(XqeSystemMetricsProxyCreator.getMBeanName()));
    }

    /**
     * Shows on the proxy server the XqeJMXConfigMBean of the dispatcher at dispatcherURL (such as
     * http://host:9300/p2pd), read through the given connection to that dispatcher's MBeans.
     */
    public static void addToProxy(MBeanServer proxyServer, String dispatcherURL, MBeanServerConnection dispatcher) throws Exception
    {
        ObjectName remote = new ObjectName(JmxUtils.JMX_URL_MBEAN_NAME);
        proxyServer.registerMBean(new RemoteMBeanProxy(remote, dispatcher),
                new ObjectName(JmxUtils.XQE_JMXURLHOLDERBEAN_ADDRESS_PROXY_PATTERN + ",dispatcher=" + ObjectName.quote(dispatcherURL)));
    }
}
