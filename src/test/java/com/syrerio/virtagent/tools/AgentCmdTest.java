/*
 * Runs AgentCmd.main in the same JVM through run, which sends System.out into a buffer and
 * silences System.err, then checks the printed text, mostly its last line through last. The first
 * test needs no agent at all. The second starts a virtual agent system on ports reserved just
 * before it. It then calls getValue, setValue and listEndpoints in a fixed order, so each later
 * check sees the write made by the earlier setValue, and it closes the system in a finally block.
 */
package com.syrerio.virtagent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.norbevia.standin.virtagent.VirtualAgentStandIn;

/**
 * The virtual agent's command tool run from its command line: a bad command line prints the
 * usage without contacting an agent, an agent whose registry is down is reported as such, and
 * a virtual agent system (the stand-in, bound over RMI on loopback) is asked for and given values.
 */
class AgentCmdTest
{
    /**
     * Returns what AgentCmd.main printed to standard output. Standard error goes to a buffer that
     * is thrown away, so a test can only check messages printed to stdout.
     */
    private static String run(String... args)
    {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        try {
            AgentCmd.main(args);
        }
        finally {
            // Restoring both streams in finally keeps later tests and JUnit's own output on the
            // real console, even when main throws.
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void usageOnBadCommandLineAndRegistryDown() throws Exception
    {
        assertTrue(run().startsWith("Usage:"));
        assertTrue(run("noSuchCommand").startsWith("Usage:"));
        // getValue needs -ip, -community and -oid
        assertTrue(run("getValue", "-community", "public").startsWith("Usage:"));

        // Binding an ephemeral loopback port and closing it at once gives a port number with
        // nothing listening, so no registry should answer at ip:port/VAGENT.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        String agent = InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/VAGENT";
        String out = run("listEndpoints", "-agent", agent);
        assertTrue(out.contains("The server registry may be down."), out);
    }

    @Test
    void getsAndSetsValuesThroughTheVirtualAgentSystem() throws Exception
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int registryPort;
        int snmpPort;
        // Binding and then releasing both sockets yields free numbers: a TCP port for the RMI
        // registry and a UDP port for the SNMP endpoint.
        try (ServerSocket s = new ServerSocket(0, 1, loopback); DatagramSocket d = new DatagramSocket(0, loopback)) {
            registryPort = s.getLocalPort();
            snmpPort = d.getLocalPort();
        }
        String ip = loopback.getHostAddress();
        String agent = ip + ":" + registryPort + "/VAGENT";
        // The last argument seeds xqeSnmpPort.0 with the SNMP port, so the first getValue should
        // print that port, for example 50123, as its last line.
        VirtualAgentStandIn system = VirtualAgentStandIn.start(registryPort, "VAGENT", snmpPort, ip, "xqeSnmpPort.0=" + snmpPort);
        try {
            String out = run("getValue", "-ip", ip, "-community", "public", "-oid", "xqeSnmpPort.0", "-agent", agent);
            assertEquals(String.valueOf(snmpPort), last(out), out);
            // public only reads
            out = run("setValue", "-ip", ip, "-community", "public", "-oid", "xqeSnmpPort.0", "-value", "1161", "-agent", agent);
            assertTrue(out.contains("The virtual Agent has encountered an error") && out.contains("may not write"), out);
            // Run with community private, the same write succeeds. The later public read returning
            // 1161 shows that the system keeps the value between separate tool invocations.
            out = run("setValue", "-ip", ip, "-community", "private", "-oid", "xqeSnmpPort.0", "-value", "1161", "-agent", agent);
            assertEquals("oid xqeSnmpPort.0 set to 1161", last(out), out);
            assertEquals("1161", last(run("getValue", "-ip", ip, "-community", "public", "-oid", "xqeSnmpPort.0", "-agent", agent)));
            out = run("listEndpoints", "-agent", agent);
            // listEndpoints reports the endpoint ip:snmpPort with its state and its read and write
            // communities.
            assertEquals(ip + ":" + snmpPort + " up read=private,public write=private", last(out), out);
        }
        finally {
            system.close();
        }
    }

    /**
     * Splits on any line break (\R matches \n, \r\n and others) and returns the final line.
     * String.split drops trailing empty strings, so a trailing newline does not make the result
     * empty.
     */
    private static String last(String out)
    {
        String[] lines = out.split("\\R");
        return lines[lines.length - 1];
    }
}
