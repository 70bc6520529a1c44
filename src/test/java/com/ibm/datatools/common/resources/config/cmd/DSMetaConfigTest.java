/*
 * Tests the metadb configuration command. The run helper starts DSMetaConfig in a child JVM with
 * working folder tmp/bin and CUBINGSERVICES_HOME set to tmp/home, sends its merged output to
 * tmp/out.txt and returns the exit code. With -create it writes metadb.properties in tmp, without
 * the clear password, and cubeserver.xml in home with the URL and driver; a later -test run then
 * connects. The command must not print the password, and a missing user value must give exit code
 * 2 with no file written, after which -show also returns 2.
 */
package com.ibm.datatools.common.resources.config.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the metadb configuration command as its own process, from a folder under the one holding metadb.properties. */
class DSMetaConfigTest {

    @TempDir
    Path tmp;

    private int run(String... args) throws Exception {
        // bin is the child's working folder, and the properties file is expected in its parent,
        // tmp.
        Path bin = Files.createDirectories(tmp.resolve("bin"));
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"),
                "-DCUBINGSERVICES_HOME=" + Files.createDirectories(tmp.resolve("home")),
                DSMetaConfig.class.getName()));
        cmd.addAll(List.of(args));
        // Each call overwrites out.txt, so checks read only the last run's output.
        return new ProcessBuilder(cmd).directory(bin.toFile()).redirectErrorStream(true)
                .redirectOutput(tmp.resolve("out.txt").toFile()).start().waitFor();
    }

    @Test
    void createsTheFilesThenConnectsWithThem() throws Exception {
        // The in-memory H2 URL is enough, since -test only has to open a connection in a new
        // process.
        assertEquals(0, run("-create", "-dataServerType", "DB2LUW", "-driverClass", "org.h2.Driver",
                "-URL", "jdbc:h2:mem:metadb", "-databaseName", "metadb", "-user", "sa", "-password", "pw1"));
        String props = Files.readString(tmp.resolve("metadb.properties"));
        assertTrue(props.contains("user=sa"));
        // The user is stored but the password is not stored as password=pw1.
        assertFalse(props.contains("password=pw1"));
        String xml = Files.readString(tmp.resolve("home/cubeserver.xml"));
        assertTrue(xml.contains("db_url=\"jdbc:h2:mem:metadb\""));
        assertTrue(xml.contains("classname=\"org.h2.Driver\""));
        assertEquals(0, run("-test"));
        assertTrue(Files.readString(tmp.resolve("out.txt")).contains("Connection test succeeded."));
    }

    @Test
    void passwordIsNotEchoed() throws Exception {
        run("-create", "-dataServerType", "DB2LUW", "-driverClass", "org.h2.Driver",
                "-URL", "jdbc:h2:mem:pw", "-databaseName", "pw", "-user", "sa", "-password", "pw1");
        assertFalse(Files.readString(tmp.resolve("out.txt")).contains("pw1"));
    }

    @Test
    void missingValueWritesNothing() throws Exception {
        // -user is left out, so the command must fail with 2.
        assertEquals(2, run("-create", "-dataServerType", "DB2LUW", "-driverClass", "org.h2.Driver",
                "-URL", "jdbc:h2:mem:x", "-databaseName", "x", "-password", "pw1"));
        assertFalse(Files.exists(tmp.resolve("metadb.properties")));
        // With no properties file written, -show also returns 2.
        assertEquals(2, run("-show"));
    }
}
