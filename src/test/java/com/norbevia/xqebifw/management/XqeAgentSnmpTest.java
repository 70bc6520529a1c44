package com.norbevia.xqebifw.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.standin.parent.BIBusParentProcess;
import com.norbevia.xqe.mib.manager.ISnmpVarBindList;
import com.norbevia.xqe.mib.manager.tivoli.TivoliSnmpManager;

/**
 * The query service's SNMP agent, turned on in the installation's configuration (management
 * snmpEnabled) of DQServer started as the BI bus starts it: the service's own SNMP manager asks it
 * over loopback for a configuration item of its MIB and sets it.
 */
class XqeAgentSnmpTest
{
    @TempDir
    static Path dir;

    static BIBusParentProcess parent;
    static int port;

    @BeforeAll
    static void start() throws Exception
    {
        assumeTrue(XqeAgentSnmpTest.class.getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Binding a datagram socket to port 0 yields a UDP port free at this moment; the socket is
        // closed at once so the agent can bind that port.
        try (DatagramSocket s = new DatagramSocket(0, loopback))
        {
            port = s.getLocalPort();
        }
        File home = dir.resolve("home").toFile();
        Files.createDirectories(dir.resolve("home/configuration"));
        Files.writeString(new File(home, "cubeserver.xml").toPath(), "<cubeserver/>");
        // The refresh interval of 30000 is the value the first test reads back before setting it.
        Files.writeString(dir.resolve("home/configuration/xqe.config.custom.xml"), "<configuration><queryExecution>"
                + "<flintServer enabled='false'/></queryExecution><reload refreshInterval='30000'/><management snmpEnabled='true'"
                + " snmpPort='" + port + "' snmpInterface='" + loopback.getHostAddress() + "'/></configuration>");
        parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(), System.getProperty("java.class.path"),
                Duration.ofSeconds(60));
    }

    @AfterAll
    static void stop()
    {
        // parent stays null when the assumption skipped the class or the start threw.
        if (parent != null)
        {
            parent.close();
        }
    }

    /**
     * Puts one object name in a binding list and sends a get; on an error answer the list comes
     * back null, as the last check of the first test expects.
     */
    private static ISnmpVarBindList get(TivoliSnmpManager manager, String name)
    {
        ISnmpVarBindList vars = manager.createVarBindList();
        vars.addVarBind(name);
        return manager.sendGetRequest(vars);
    }

    @Test
    void answersAGetAndASetOfAConfigurationItem()
    {
        TivoliSnmpManager manager = new TivoliSnmpManager(InetAddress.getLoopbackAddress().getHostAddress(), port, 2000);
        // The suffix .0 names the single instance of a scalar object.
        assertEquals(30000, get(manager, "xqeRefreshInterval.0").get(0).getIntValue());

        ISnmpVarBindList set = manager.createVarBindList();
        set.addVarBind(manager.createVarBind(manager.createOid("xqeRefreshInterval.0"), Integer.valueOf(6500)));
        // The set's answer echoes the new value, and a fresh get then shows the agent kept it.
        assertEquals(6500, manager.sendSetRequest(set).get(0).getIntValue());
        assertEquals(6500, get(manager, "xqeRefreshInterval.0").get(0).getIntValue());

        // an instance the agent does not serve
        assertNull(get(manager, "xqeRefreshInterval.1"));
        // Error status 2 is the SNMP noSuchName error, for an instance the agent does not hold.
        assertEquals(2, manager.getLastError().getErrorStatus());
    }

    @Test
    void walksOnlyTheInstancesUnderTheGivenObject()
    {
        TivoliSnmpManager manager = new TivoliSnmpManager(InetAddress.getLoopbackAddress().getHostAddress(), port, 2000);
        // The walk must stay inside the given object's subtree, so a scalar object yields exactly
        // its one instance .0.
        ISnmpVarBindList walked = manager.walkTree(manager.createOid("xqeSnmpEnabled"));
        assertEquals(1, walked.size());
        assertEquals(manager.createOid("xqeSnmpEnabled.0").toString(), walked.get(0).getOid().toString());
    }
}
