/*
 * An integration test that builds a throwaway installation on disk and starts DQServer in a child
 * process through the BI bus parent. The setup writes the configuration files, a flint jar holding
 * only a manifest, and a copy of the weaver agent, then picks a free loopback port for the
 * dispatcher URL. After the configure request, the test polls flint.port, connects a flint client
 * on that port and finds the flint process by its command line. Once the parent is closed, it
 * waits for that process to end.
 */
package com.norbevia.xqe.util.datasets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.ba.flint.client.FlintClient;
import com.ibm.ba.flint.client.FlintClientBuilder;
import com.ibm.ba.flint.client.Services;
import com.ibm.ba.flint.thrift.core.CoreService;
import com.norbevia.standin.parent.BIBusParentProcess;

/**
 * DQServer started as the BI bus starts it, in an installation with the flint server laid out in
 * HOME/flint (its jar, here one whose manifest names this class path, and the aspectjweaver agent in
 * libs): the bus's configure request, with flint enabled and no port set, has the flint server
 * manager launch the flint server (its stand-in) on a dynamic port, which a flint client then
 * reaches; it ends with DQServer.
 */
class FlintServerManagerTest
{
    @TempDir
    Path dir;

    @Test
    void configureStartsTheFlintServer() throws Exception
    {
        // The test is skipped, not failed, when the query service's configuration resource is not
        // on the class path.
        assumeTrue(getClass().getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        Path home = Files.createDirectories(dir.resolve("home"));
        Files.writeString(home.resolve("cubeserver.xml"), "<cubeserver/>");
        Files.createDirectories(home.resolve("configuration"));
        // The custom configuration sets only the flint host and heap bounds of 64 and 256, with no
        // port. The port the server ends up on is learned below from flint.port.
        Files.writeString(home.resolve("configuration/xqe.config.custom.xml"), "<configuration><queryExecution><flintServer>"
                + "<host value='127.0.0.1'/><memory minHeap='64' maxHeap='256'/></flintServer></queryExecution></configuration>");
        String classPath = System.getProperty("java.class.path");
        Path libs = Files.createDirectories(home.resolve("flint/libs"));
        StringBuilder urls = new StringBuilder();
        // Every class path entry becomes an absolute file URI in a space-separated list, the form
        // the manifest's Class-Path takes. Only the entry named as the weaver jar is also copied
        // into flint/libs.
        for (String entry : classPath.split(File.pathSeparator))
        {
            File file = new File(entry).getAbsoluteFile();
            urls.append(file.toURI()).append(' ');
            if (file.getName().equals("aspectjweaver-1.8.10.jar"))
            {
                Files.copy(file.toPath(), libs.resolve(file.getName()));
            }
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // trim drops the trailing space the loop leaves after the last URI.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, urls.toString().trim());
        try (OutputStream out = Files.newOutputStream(home.resolve("flint/flint-server-jar-with-dependencies.jar")))
        {
            // The jar holds only the manifest, so whatever runs it resolves classes through this
            // test's own class path.
            new JarOutputStream(out, manifest).close();
        }
        int dispatcherPort;
        // Binding port 0 on loopback lets the system pick a free port. The socket closes at the
        // end of the try, so the number only fills the dispatcher URL of the configure request.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            dispatcherPort = free.getLocalPort();
        }

        Path portFile = home.resolve("flint/flint.port");
        long flintPid;
        // The parent gets the home, a separate data folder, this JVM's class path and a 60-second
        // timeout. Closing it at the end of the try ends DQServer, which the wait below relies on.
        try (BIBusParentProcess parent = BIBusParentProcess.start(home.toFile(), dir.resolve("data").toFile(), classPath,
                Duration.ofSeconds(60)))
        {
            String answer = parent.send("<configure requestType='configure'><queryResult><internalDispatcher><value>http://127.0.0.1:"
                    + dispatcherPort + "/p2pd</value></internalDispatcher></queryResult></configure>");
            assertFalse(answer.contains("Fault"), answer);
            String port = "";
            // Checks every 200 ms, for up to 60 seconds, until flint.port exists with non-blank
            // content. A file read while still empty counts as not yet written.
            for (long end = System.currentTimeMillis() + 60000; port.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(200))
            {
                port = Files.exists(portFile) ? Files.readString(portFile).trim() : "";
            }
            assertFalse(port.isEmpty(), "the flint server wrote no port");
            // The trimmed file content is parsed as an int; anything non-numeric throws
            // NumberFormatException here and fails the test.
            try (FlintClient client = new FlintClientBuilder().setHost("127.0.0.1").setPort(Integer.parseInt(port)).build())
            {
                CoreService.Iface core = client.<CoreService.Iface, CoreService.Client>getService(Services.CORE_SERVICE);
                // The client's own id among the core service's clients shows that this connection
                // reached the server on that port.
                assertTrue(core.getClients().contains(client.getClientId()));
                // the launcher starts the server in UTC
                assertEquals("UTC", core.getTimeZoneId());
            }
            // The flint process is found as the one whose command line contains the port file's
            // path. get throws if none matches, and the pid is taken while the parent is still
            // open.
            flintPid = ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(portFile.toString()))
                    .findFirst().get().pid();
        }
        // After the parent is closed, this waits up to 30 seconds, checking every 200 ms, for the
        // flint process to be gone.
        for (long end = System.currentTimeMillis() + 30000; ProcessHandle.of(flintPid).isPresent() && System.currentTimeMillis() < end;)
        {
            Thread.sleep(200);
        }
        assertFalse(ProcessHandle.of(flintPid).isPresent(), "the flint server outlived DQServer");
    }
}
