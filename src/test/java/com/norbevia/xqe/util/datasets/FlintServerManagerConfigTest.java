package com.norbevia.xqe.util.datasets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.standin.parent.BIBusParentProcess;

/**
 * DQServer started as the BI bus starts it, with the shipped configuration: the compute (Flint)
 * server is enabled and no port is set for it, neither in the query service's configuration nor
 * as the installation's computeServicePort. The bus's configure request then loads the Flint
 * server manager's configuration, which takes the missing port as a dynamic one.
 */
class FlintServerManagerConfigTest
{
    @TempDir
    Path dir;

    @Test
    void configureWithFlintEnabledAndNoPortSet() throws Exception
    {
        assumeTrue(getClass().getResource("/META-INF/xqe/configuration/xqe.config.xml") != null,
                "the query service's configuration (001_com/src/main/resources) is not on the class path");
        File home = dir.resolve("home").toFile();
        new File(home, "bin").mkdirs();
        Files.writeString(new File(home, "cubeserver.xml").toPath(), "<cubeserver/>");
        try (BIBusParentProcess parent = BIBusParentProcess.start(home, dir.resolve("data").toFile(),
                System.getProperty("java.class.path"), Duration.ofSeconds(60)))
        {
            String answer = parent.send("<configure requestType='configure'><queryResult><internalDispatcher>"
                    + "<value>http://localhost:9300/p2pd</value></internalDispatcher></queryResult></configure>");
            assertFalse(answer.contains("Fault"), answer);
            // With its configuration loaded, the manager goes on to start the Flint server (eager
            // loading, the default), which this installation lacks.
            String log = "";
            for (long end = System.currentTimeMillis() + 30000; !log.contains("trying to start Flint Server")
                    && System.currentTimeMillis() < end; Thread.sleep(200))
            {
                log = xqeLog(home);
            }
            assertTrue(log.contains("trying to start Flint Server"), log);
            assertFalse(log.contains("NullPointerException"), log);
        }
    }

    /** The text of DQServer's XQE log files. */
    static String xqeLog(File home) throws Exception
    {
        Path logs = home.toPath().resolve("logs/XQE");
        if (!Files.isDirectory(logs))
        {
            return "";
        }
        StringBuilder text = new StringBuilder();
        try (Stream<Path> files = Files.list(logs))
        {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                text.append(Files.readString(f));
            }
        }
        return text.toString();
    }
}
