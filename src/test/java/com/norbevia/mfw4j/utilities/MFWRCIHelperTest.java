/*
 * Runs the RCI helper's main in a child JVM against a temporary installation whose startup
 * configuration names the content manager's dispatcher URL. It then checks that the passport the
 * helper prints is a session that content manager knows.
 */
package com.norbevia.mfw4j.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.standin.contentmanager.ContentManagerStandIn;

/**
 * The RCI helper's main logs on to the content manager of the installation's dispatcher and prints
 * the passport of its session.
 */
class MFWRCIHelperTest
{
    @TempDir
    Path installation;

    @Test
    void logsOnAndPrintsThePassport() throws Exception
    {
        // The content manager object is closed by try-with-resources, after the child process has
        // finished and the checks have run.
        try (ContentManagerStandIn contentManager = new ContentManagerStandIn(true))
        {
            Path bin = Files.createDirectories(installation.resolve("bin"));
            Path configuration = Files.createDirectories(installation.resolve("configuration"));
            try (InputStream in = getClass().getResourceAsStream("/configuration/MFW4JConfig.xml"))
            {
                Files.copy(in, configuration.resolve("MFW4JConfig.xml"));
            }
            Files.writeString(configuration.resolve("startup.xml"), "<configuration><internalDispatcher><value>"
                    + contentManager.getDispatcherURL() + "</value></internalDispatcher></configuration>");
            // The child JVM uses the running JDK and class path and receives the temporary bin
            // folder through -Dccl.bin.dir. Its stderr is merged into stdout so that error output
            // shows in the assertion messages.
            Process helper = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("java.class.path"), "-Dccl.bin.dir=" + bin, MFWRCIHelper.class.getName())
                    .redirectErrorStream(true).start();
            // Reading all output before waitFor drains the pipe while the child runs, so a child
            // that writes a lot cannot block on a full pipe. readAllBytes returns once the child
            // closes its output.
            String output = new String(helper.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(helper.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, helper.exitValue(), output);
            // The captured group is the run of non-whitespace characters after "Passport: ".
            Matcher passport = Pattern.compile("Passport: (\\S+)").matcher(output);
            assertTrue(passport.find(), output);
            assertTrue(contentManager.isSession(passport.group(1)), output);
        }
    }
}
