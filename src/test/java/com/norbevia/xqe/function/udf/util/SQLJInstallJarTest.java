/*
 * Builds a bin, configuration and v5dataserver/lib/ext layout under a temporary directory. It runs
 * SQLJInstallJar's main in a child JVM on the test class path, with bin as the working directory,
 * and checks the exit code and merged output. One test packs a jar holding a SQLJ deployment
 * descriptor and expects it copied into the extension folder. The other passes no jar and expects
 * exit code 1 with a usage message.
 */
package com.norbevia.xqe.function.udf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UDF jar installer run as an administrator runs it: from the bin folder of an installation
 * (configuration in ../configuration), it starts the query service, registers the jar's functions
 * and copies the jar into ../v5dataserver/lib/ext, where the service loads it at its next start.
 */
class SQLJInstallJarTest
{
    /**
     * A new directory for each test, so the layout and any copied jar do not carry over between
     * tests.
     */
    @TempDir
    Path install;

    /**
     * Waits for the child process to end before returning it, which exitValue in the tests needs;
     * on an unfinished process it throws IllegalThreadStateException.
     */
    private Process run(String... jars) throws Exception
    {
        Path bin = Files.createDirectories(install.resolve("bin"));
        Files.createDirectories(install.resolve("configuration"));
        Files.createDirectories(install.resolve("v5dataserver/lib/ext"));
        Files.writeString(install.resolve("configuration/startup.xml"), "<configuration/>");
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Four fixed slots for the java binary, -cp, the class path and the class name, then one
        // per jar; with no jars the array has just four entries.
        String[] command = new String[jars.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = SQLJInstallJar.class.getName();
        System.arraycopy(jars, 0, command, 4, jars.length);
        // Running from bin makes ../configuration and ../v5dataserver/lib/ext resolve to the
        // folders created above. Merging stderr into stdout puts all messages in the one stream
        // the tests read.
        Process process = new ProcessBuilder(command).directory(bin.toFile()).redirectErrorStream(true).start();
        // Fails the test if the child is still running after two minutes.
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        return process;
    }

    @Test
    void installsAJarIntoTheExtensionFolder() throws Exception
    {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes entry = new Attributes();
        entry.putValue("SQLJDeploymentDescriptor", "TRUE");
        // The per-entry SQLJDeploymentDescriptor attribute set to TRUE marks
        // META-INF/functions.sql as the jar's deployment descriptor, as SQLJ jars declare it.
        manifest.getEntries().put("META-INF/functions.sql", entry);
        Path jar = install.resolve("geometry.jar");
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file, manifest)) {
            out.putNextEntry(new JarEntry("META-INF/functions.sql"));
            // A single CREATE FUNCTION whose EXTERNAL NAME uses the thisjar: prefix for a method
            // of a class inside this jar.
            out.write(("CREATE FUNCTION make_point(double, double) RETURNS varchar(40)"
                + " LANGUAGE JAVA EXTERNAL NAME 'thisjar:udf.Geometry.getPoint'").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }

        Process process = run(jar.toString());
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("JAR file " + jar + " successfully installed."), output);
        // Equal sizes show that the jar was copied whole into the extension folder under its own
        // file name.
        assertEquals(Files.size(jar), Files.size(install.resolve("v5dataserver/lib/ext/geometry.jar")));
    }

    @Test
    void noJarNamedIsRefused() throws Exception
    {
        Process process = run();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // With no jar named the installer exits with 1 and prints the usage message.
        assertEquals(1, process.exitValue());
        assertTrue(output.contains("Please specify the name of one or more JAR files to install."), output);
    }
}
