package com.norbevia.xqebifw.adminconsole.commandlineutility;

import static org.junit.jupiter.api.Assertions.assertFalse;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The query service admin task run from its command line, in its own JVM, against an installation
 * whose dispatcher is not running: a bad task id or parameter fails before any connection, and a
 * valid flush fails when the dispatcher's JMX connector can't be reached.
 */
class QueryServiceAdminTaskTest
{
    /**
     * Shared by run and the test: the installation's configuration and bin folders and the output
     * file all live here.
     */
    @TempDir
    static Path dir;

    /**
     * Runs the task's main in a fresh JVM on this class path, with stdout and stderr merged into
     * out.txt, and returns that output once the process has ended within 120 seconds.
     */
    private static String run(String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"),
            "-Dccl.config.file=" + dir.resolve("configuration/startup.xml"),
            QueryServiceAdminTask.class.getName()));
        cmd.addAll(List.of(args));
        File out = dir.resolve("out.txt").toFile();
        // run from the installation's bin folder, beside its configuration folder
        Process p = new ProcessBuilder(cmd).directory(Files.createDirectories(dir.resolve("bin")).toFile()).redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return Files.readString(out.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void failsOnBadInputAndWithoutADispatcher() throws Exception
    {
        // A port bound and closed again, so nothing listens there and the flush's connection is
        // refused at once.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        Files.writeString(Files.createDirectories(dir.resolve("configuration")).resolve("startup.xml"), "<configuration><internalDispatcher><value>http://localhost:"
            + closedPort + "/p2pd/servlet/dispatch</value></internalDispatcher>"
            + "<disp_sharedsecret><value>s3cret</value></disp_sharedsecret></configuration>");

        // The task id is read as a number, so a word fails before any connection is made.
        String out = run("flush");
        assertTrue(out.contains("Could not perform requested operation : For input string: \"flush\""), out);

        // the surrounding quotes are dropped; a parameter needs data source, catalog and cube
        out = run("1", "\"gosales/cat\"");
        assertTrue(out.contains("An error encountered while fetching DATASOURCENAME from second input parameter."), out);
        assertTrue(out.contains("Operation Failed."), out);
        // The incomplete parameter fails before any dispatcher connection is tried.
        assertFalse(out.contains("getDispatcherHessianConnection"), out);

        out = run("1", "gosales/cat/cube");
        assertTrue(out.contains("Connection refused"), out);
        assertTrue(out.contains("Error performing operation: performSecuredCacheTask : getDispatcherHessianConnection returned null"), out);
        assertTrue(out.contains("Operation Failed."), out);
    }
}
