package com.norbevia.xqe.util;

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

/**
 * The SSO login check run as its own process (it always ends with System.exit): with the JAAS
 * entry in a login configuration file it logs in through that entry, without one it falls back to
 * the built-in keytab configuration; a failed login is reported and still exits 0. Neither run
 * reaches a KDC, as the keytab doesn't exist.
 */
class KerberosSSOLoginHelperTest
{
    @TempDir
    Path tmp;

    private String out;

    /**
     * The helper ends with System.exit, so it has to run in a fresh JVM on this class path. Its
     * output and errors go to one file, which is read back into out.
     */
    private int run(String... jvmArgs) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(jvmArgs));
        cmd.add(KerberosSSOLoginHelper.class.getName());
        Path log = tmp.resolve("out.txt");
        // The working directory is a bin folder under the temp directory, created on the first
        // call. waitFor has no timeout, so a helper that never exits hangs the test.
        int rc = new ProcessBuilder(cmd).directory(Files.createDirectories(tmp.resolve("bin")).toFile())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start().waitFor();
        out = Files.readString(log);
        return rc;
    }

    @Test
    void failedLoginIsReportedAndExitsZero() throws Exception
    {
        Path jaas = tmp.resolve("jaas.conf");
        // The entry points at a keytab that doesn't exist, so the login fails before any KDC is
        // contacted. Backslashes become forward slashes so a Windows path isn't read as escapes
        // inside the quoted value.
        Files.writeString(jaas, KerberosSSOLoginHelper.JAAS_CONFIGURATION_ENTRY + " {\n"
                + "  com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true doNotPrompt=true\n"
                + "  keyTab=\"" + tmp.resolve("missing.keytab").toString().replace('\\', '/') + "\" principal=\"dq@EXAMPLE.TEST\";\n};\n");
        assertEquals(0, run("-Djava.security.auth.login.config=" + jaas));
        assertTrue(out.contains("Creating login context using login configuration file."), out);
        assertTrue(out.contains("Helper login failed."), out);

        // Without the property there is no login configuration file, so the helper uses its
        // built-in keytab configuration, which fails the same way.
        assertEquals(0, run());
        assertTrue(out.contains("Helper login failed."), out);
        assertFalse(out.contains("Creating login context") || out.contains("Helper login succeeded."), out);
    }
}
