package com.syrerio.virtagent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.management.MBeanServerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.mib.XqeAgent;
import com.norbevia.xqe.mib.XqeSystemMetricsManager;
import com.norbevia.xqe.mib.manager.ISnmpVarBindList;
import com.norbevia.xqe.mib.manager.tivoli.TivoliSnmpManager;

/**
 * The query service's SNMP agent, turned on in its configuration (management snmpEnabled) and
 * started with the service's management beans, asked by the service's own SNMP manager over
 * loopback for objects of its MIB: a query counter, a configuration item and a system metric's
 * row. (AgentCmd talks to a virtual agent system over RMI instead: see AgentCmdTest.)
 */
class QueryServiceSnmpAgentTest
{
    @TempDir
    static Path config;

    static int port;

    @BeforeAll
    static void startAgent() throws Exception
    {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Files.writeString(config.resolve("xqe.config.custom.xml"), "<configuration><management snmpEnabled='true' snmpPort='"
            + port + "' snmpInterface='" + InetAddress.getLoopbackAddress().getHostAddress() + "'/></configuration>");
        Properties props = new Properties();
        for (String key : new String[] { "configDirectory", "tempDirectory", "dataDirectory", "logsDirectory" }) {
            props.setProperty(key, config.toString());
        }
        XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE,
            CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, props));
        // the service's management start, on a bean server of its own (the JVM's is shared by the
        // other tests' services)
        XqeAgent.start(MBeanServerFactory.newMBeanServer());
    }

    @AfterAll
    static void stopAgent()
    {
        XqeAgent.stop();
        com.norbevia.xqe.mib.agent.XqeAgent.getXqeAgent().stop();
        XqeSystemMetricsManager.stop();
        XQEConfigurationManager.getInstance().remove(ServiceEnumeration.XQE);
    }

    private static ISnmpVarBindList get(TivoliSnmpManager manager, String name)
    {
        ISnmpVarBindList vars = manager.createVarBindList();
        vars.addVarBind(name);
        return manager.sendGetRequest(vars);
    }

    @Test
    void answersGetsOfItsMibObjects()
    {
        TivoliSnmpManager manager = new TivoliSnmpManager(InetAddress.getLoopbackAddress().getHostAddress(), port, 2000);
        assertEquals("0", get(manager, "xqeRequests.0").get(0).getStringValue());
        // configuration items (mibcfg.xml)
        assertEquals(1, get(manager, "xqeSnmpEnabled.0").get(0).getIntValue());
        assertEquals(port, get(manager, "xqeSnmpPort.0").get(0).getIntValue());
        // the first system metric's row
        assertEquals("NumberOfReceivedRequests", get(manager, "xqeMetricsName.0").get(0).getStringValue());
        // an instance the agent does not serve
        assertNull(get(manager, "xqeRequests.1"));
        assertEquals(2, manager.getLastError().getErrorStatus());
    }
}
