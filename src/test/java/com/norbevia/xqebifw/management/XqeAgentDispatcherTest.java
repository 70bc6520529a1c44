package com.norbevia.xqebifw.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnector;

import org.junit.jupiter.api.Test;

import com.norbevia.standin.dispatcher.DispatcherStandIn;

/**
 * The query service reaches the dispatcher's MBean server over JMX "hessian" through its own
 * XqeAgent (URL from the dispatcher URL, token as credentials), against the dispatcher stand-in.
 */
class XqeAgentDispatcherTest
{
    /**
     * A public interface whose name ends in MBean, with the class below implementing it, is the
     * shape a JMX standard MBean needs.
     */
    public interface GreeterMBean
    {
        String getGreeting();

        String greet(String first, String last);
    }

    public static class Greeter implements GreeterMBean
    {
        /**
         * Under the JMX getter convention this method is read as the attribute Greeting.
         */
        public String getGreeting()
        {
            return "Hello";
        }

        public String greet(String first, String last)
        {
            return getGreeting() + ", " + first + " " + last;
        }
    }

    @Test
    void readsAndInvokesDispatcherMBeanOverHessian() throws Exception
    {
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = new ObjectName("com.norbevia.test:type=Greeter");
        server.registerMBean(new StandardMBean(new Greeter(), GreeterMBean.class), name);
        byte[] token = "dispatcher token".getBytes(StandardCharsets.UTF_8);

        try (DispatcherStandIn dispatcher = DispatcherStandIn.start(0, server, token))
        {
            String jmxUrl = XqeAgent.makeDispatcherJmxUrl(
                new URL("http://localhost:" + dispatcher.getPort() + "/p2pd"), false);
            JMXConnector connector = XqeAgent.getDispatcherJMXConnection(jmxUrl, token);
            assertNotNull(connector, "no connection to " + jmxUrl);
            try
            {
                MBeanServerConnection connection = connector.getMBeanServerConnection();
                assertEquals("Hello", connection.getAttribute(name, "Greeting"));
                // invoke picks the operation by the parameter type names, so the signature array
                // lists one String class name per argument.
                assertEquals("Hello, Ada Lovelace", connection.invoke(name, "greet",
                    new Object[] {"Ada", "Lovelace"}, new String[] {String.class.getName(), String.class.getName()}));
            }
            finally
            {
                // Closing in finally releases the connection even when an assertion above fails.
                connector.close();
            }
        }
    }
}
