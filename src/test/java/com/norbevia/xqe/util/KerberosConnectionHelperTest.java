/*
 * Runs the command-line entry point of the Kerberos connection tool and checks what it prints to
 * standard output. The run helper swaps System.out for an in-memory buffer and saves two Kerberos
 * debug system properties, then puts both back in a finally block, so nothing changed during a run
 * reaches later tests in the same JVM, even when main throws. The test checks the usage text for a
 * short argument list, and for four arguments checks that the run stops at driver loading.
 */
package com.norbevia.xqe.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The Kerberos connection tool run from its command line: the wrong argument count prints the
 * usage, and a driver class that can't be loaded ends the run before any Kerberos login.
 */
class KerberosConnectionHelperTest
{
    private static String run(String... args)
    {
        PrintStream out = System.out;
        String krb5Debug = System.getProperty("sun.security.krb5.debug");
        String jgssDebug = System.getProperty("sun.security.jgss.debug");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on and UTF-8 is used on both sides, so the buffer decodes exactly the bytes
        // that were printed.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            KerberosConnectionHelper.main(args);
        }
        finally {
            System.setOut(out);
            restore("sun.security.krb5.debug", krb5Debug);
            restore("sun.security.jgss.debug", jgssDebug);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static void restore(String key, String value)
    {
        // Null means the property was not set before, and System.setProperty throws a
        // NullPointerException for a null value, so the property is cleared instead.
        if (null == value) {
            System.clearProperty(key);
        }
        else {
            System.setProperty(key, value);
        }
    }

    @Test
    void printsUsageOrStopsAtAnUnloadableDriver()
    {
        // Two arguments are fewer than the four named in the usage line, so the usage line must be
        // printed.
        assertTrue(run("org.example.Driver", "jdbc:x:y").contains("<driver class name> <jdbc url> <principal> <password>"));

        String out = run("org.example.NoSuchDriver", "jdbc:x:y", "user@EXAMPLE.TEST", "secret");
        // The principal is echoed back in the output.
        assertTrue(out.contains("<principal>:user@EXAMPLE.TEST"), out);
        assertTrue(out.contains("Can't load driver by name. org.example.NoSuchDriver"), out);
        // The password must never appear, and the login step must never be reached, because the
        // run stopped once the driver failed to load.
        assertTrue(!out.contains("secret") && !out.contains("Acquiring TGT"), out);
    }
}
