package com.syrerio.virtagent.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The virtual agent's command tool run from its command line: a bad command line prints the
 * usage without contacting an agent, and an agent whose registry is down is reported as such.
 */
class AgentCmdTest
{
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

        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        String agent = InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/VAGENT";
        String out = run("listEndpoints", "-agent", agent);
        assertTrue(out.contains("The server registry may be down."), out);
    }
}
