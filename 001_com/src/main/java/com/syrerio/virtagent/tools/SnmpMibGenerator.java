package com.syrerio.virtagent.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates the host lists of virtual agents: a run of consecutive IPv4 addresses starting at
 * a prefix, split among a number of agent JVMs. {@link #doIP()} writes one file per JVM,
 * hostmib_&lt;n&gt;.txt in the current directory, with one line per agent address:
 * "&lt;address&gt; &lt;interpretation type&gt;".
 */
class SnmpMibGenerator
{
    private final String prefix;
    private final int addressesPerJvm;
    private final String interpType;
    private final int jvms;

    /** The addresses, addressesPerJvm per JVM, filled by GenIP. */
    private final List addresses = new ArrayList();

    SnmpMibGenerator(String prefix, int addressesPerJvm, String interpType, int jvms)
    {
        this.prefix = prefix;
        this.addressesPerJvm = addressesPerJvm;
        this.interpType = interpType;
        this.jvms = jvms;
    }

    /**
     * Computes the addresses: the prefix and the ones following it, carrying from one byte to
     * the next.
     *
     * @throws IllegalArgumentException if the prefix is not a dotted IPv4 address or the run
     *         goes past 255.255.255.255
     */
    void GenIP()
    {
        String[] parts = prefix.trim().split("\\.");
        if (parts.length != 4)
            throw new IllegalArgumentException("Not an IPv4 address: " + prefix);
        long start = 0;
        for (int i = 0; i < 4; i++)
        {
            int b = Integer.parseInt(parts[i]);
            if (b < 0 || b > 255)
                throw new IllegalArgumentException("Not an IPv4 address: " + prefix);
            start = (start << 8) | b;
        }
        // The product is taken as a long so a large count cannot overflow int before the range
        // check.
        long count = (long) addressesPerJvm * jvms;
        if (addressesPerJvm <= 0 || jvms <= 0 || start + count - 1 > 0xFFFFFFFFL)
            throw new IllegalArgumentException("Cannot give " + addressesPerJvm + " addresses to each of "
                + jvms + " JVMs from " + prefix);
        // Cleared so a second call replaces the list instead of appending to it.
        addresses.clear();
        for (long a = start; a < start + count; a++)
            addresses.add(((a >> 24) & 0xFF) + "." + ((a >> 16) & 0xFF) + "." + ((a >> 8) & 0xFF) + "." + (a & 0xFF));
    }

    /**
     * Writes the addresses of each JVM to its file.
     */
    void doIP()
    {
        for (int j = 0; j < jvms; j++)
        {
            String name = "hostmib_" + (j + 1) + ".txt";
            try (PrintWriter out = new PrintWriter(new FileWriter(name)))
            {
                // JVM j gets the block starting at j * addressesPerJvm; the size check writes
                // empty files if GenIP has not run.
                for (int i = j * addressesPerJvm; i < (j + 1) * addressesPerJvm && i < addresses.size(); i++)
                    out.println(addresses.get(i) + " " + interpType);
            }
            catch (IOException e)
            {
                System.out.println("Cannot write " + name + ": " + e.getMessage());
                // The first failed file stops the run, so later files are not written.
                return;
            }
            System.out.println("Wrote " + name);
        }
    }
}
