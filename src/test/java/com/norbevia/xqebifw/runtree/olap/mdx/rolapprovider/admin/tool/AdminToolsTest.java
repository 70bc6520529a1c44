/*
 * Runs DynamicCubesAdminTool and ROLAPAdminTestTool as separate java processes on this test's
 * class path, with a startup configuration whose dispatcher URL points at a loopback port that has
 * no listener. The checks cover argument handling (usage, missing credentials, an unknown
 * argument) and the failure when the connection is refused. They read the exit code and the
 * combined output, which run returns as one string.
 */
package com.norbevia.xqebifw.runtree.olap.mdx.rolapprovider.admin.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dynamic cubes admin tool and the ROLAP admin test tool run from their command lines, each in
 * its own JVM, with no dispatcher or query service running: both report the failure and exit
 * with 1.
 */
class AdminToolsTest
{
    @TempDir
    static Path dir;

    static int closedPort;

    @BeforeAll
    static void installation() throws Exception
    {
        // A server socket bound to port 0 and closed at once leaves a port number with no
        // listener, so later connections to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        // The tools read this file through the ccl.config.file property set in run, so their
        // dispatcher URL names the closed port.
        Files.writeString(Files.createDirectories(dir.resolve("configuration")).resolve("startup.xml"),
            "<configuration><internalDispatcher><value>http://localhost:" + closedPort
                + "/p2pd/servlet/dispatch</value></internalDispatcher></configuration>");
    }

    /** Runs the tool's main from the installation's bin folder; returns exit code and output. */
    private static String run(Class<?> tool, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"),
            "-Dccl.config.file=" + dir.resolve("configuration/startup.xml"),
            tool.getName()));
        cmd.addAll(List.of(args));
        File out = dir.resolve("out.txt").toFile();
        // Each tool runs with a bin folder under the temporary directory as its working directory;
        // standard error is merged into out.txt, which each run overwrites.
        Process p = new ProcessBuilder(cmd).directory(Files.createDirectories(dir.resolve("bin")).toFile())
            .redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        // The exit code comes first, then a space, so the checks can test the code with
        // startsWith, for example "1 ".
        return p.exitValue() + " " + Files.readString(out.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void dynamicCubesAdminTool() throws Exception
    {
        // With no arguments the tool prints its usage and exits with 0.
        assertTrue(run(DynamicCubesAdminTool.class).startsWith("0 Usage:"));
        String out = run(DynamicCubesAdminTool.class, "-l", "LDAP,admin", "getCubeState");
        assertTrue(out.startsWith("1 Error: Missing credential arguments."), out);
        out = run(DynamicCubesAdminTool.class, "-arg", "user", "x", "startCubes");
        assertTrue(out.startsWith("1 Error: Unknown argument: user"), out);

        Path result = dir.resolve("result.xml");
        // -x names a file for the XML result; with the connection refused, the file ends up
        // holding only the XML declaration.
        out = run(DynamicCubesAdminTool.class, "-s", "localhost", "-p", String.valueOf(closedPort), "-x", result.toString(),
            "getCubeState", "Sales");
        assertTrue(out.startsWith("1 Executing command 'getCubeState' on cube(s) [Sales]"), out);
        assertTrue(out.contains("Error: java.net.ConnectException: Connection refused"), out);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", Files.readString(result).trim());
    }

    @Test
    void rolapAdminTestTool() throws Exception
    {
        // through the dispatcher's JMX proxy (-a), which isn't there
        String out = run(ROLAPAdminTestTool.class, "-a", "-p", String.valueOf(closedPort), "getCubeState", "Sales");
        // The tool must exit with 1 after reporting which proxy URL it tried and why it could not
        // be used.
        assertTrue(out.startsWith("1 "), out);
        assertTrue(out.contains("Using proxy: service:jmx:rmi:///jndi/rmi://"), out);
        assertTrue(out.contains("Error: Please enable JMX port in cogconfig to use JMX proxy"), out);
    }
}
