package com.syrerio.virtagent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The host list generator run from its command line: it writes hostmib_N.txt, one per agent JVM,
 * into the working folder; the test removes them again.
 */
class GenerateHostMIBTest
{
    /**
     * GenerateHostMIB writes into the working folder, so files are looked for under user.dir.
     */
    private static final Path DIR = Paths.get(System.getProperty("user.dir"));

    private static String run(String... args)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            GenerateHostMIB.main(args);
        }
        finally {
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @AfterEach
    void removeFiles() throws Exception
    {
        // Removes up to three files, more than either run below writes.
        for (int n = 1; n <= 3; n++) {
            Files.deleteIfExists(DIR.resolve("hostmib_" + n + ".txt"));
        }
    }

    @Test
    void splitsTheAddressesAmongTheJvms() throws Exception
    {
        // One argument is too few. Usage is printed and no file is written.
        assertTrue(run("10.9.0.1").startsWith("Invalid arguments..."));
        assertFalse(Files.exists(DIR.resolve("hostmib_1.txt")));

        // three addresses for each of two JVMs, carrying into the next byte
        String out = run("10.9.0.253", "3", "AIX", "2");
        assertEquals("Wrote hostmib_1.txt" + System.lineSeparator() + "Wrote hostmib_2.txt" + System.lineSeparator(), out);
        assertEquals(List.of("10.9.0.253 AIX", "10.9.0.254 AIX", "10.9.0.255 AIX"),
            Files.readAllLines(DIR.resolve("hostmib_1.txt")));
        assertEquals(List.of("10.9.1.0 AIX", "10.9.1.1 AIX", "10.9.1.2 AIX"),
            Files.readAllLines(DIR.resolve("hostmib_2.txt")));

        // two arguments: one JVM of Linux agents; the count may be given in hex
        run("192.0.2.7", "0x2");
        // Only hostmib_1.txt is rewritten. The earlier hostmib_2.txt stays until removeFiles.
        assertEquals(List.of("192.0.2.7 Linux", "192.0.2.8 Linux"), Files.readAllLines(DIR.resolve("hostmib_1.txt")));
    }
}
