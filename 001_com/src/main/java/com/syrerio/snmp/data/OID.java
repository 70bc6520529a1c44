package com.syrerio.snmp.data;

import java.io.Serializable;

/**
 * An SNMP object identifier: a sequence of sub-identifiers such as 1.3.6.1.2.1.1.1.0.
 * Ordered lexicographically, the order a GET-NEXT walk follows.
 */
public class OID implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;

    /**
     * The sub-identifiers. Callers may replace the array to move the OID.
     */
    public long[] value;

    /**
     * Builds an OID from its dotted form; a leading dot is allowed.
     *
     * @throws NumberFormatException if a part is not a number (for example a MIB name)
     */
    public OID(String dotted)
    {
        String s = dotted.trim();
        if (s.startsWith("."))
            s = s.substring(1);
        if (s.length() == 0)
        {
            // An empty string or a lone dot gives an OID with no sub-identifiers.
            value = new long[0];
            return;
        }
        // The limit of -1 keeps empty parts, so "1..2" or a trailing dot fails in parseLong
        // instead of being dropped.
        String[] parts = s.split("\\.", -1);
        value = new long[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            long arc = Long.parseLong(parts[i]);
            if (arc < 0)
                throw new NumberFormatException("Negative sub-identifier in OID " + dotted);
            value[i] = arc;
        }
    }

    public OID(long[] arcs)
    {
        // The array is used as given. Mib clones it wherever it keeps an OID as a key.
        value = arcs;
    }

    /**
     * Returns a new OID made of this one followed by the given sub-identifiers.
     */
    public OID concatenate(int[] arcs)
    {
        long[] v = new long[value.length + arcs.length];
        System.arraycopy(value, 0, v, 0, value.length);
        for (int i = 0; i < arcs.length; i++)
            v[value.length + i] = arcs[i];
        return new OID(v);
    }

    /**
     * Returns a new OID made of this one followed by one sub-identifier.
     */
    public OID concatenate(long arc)
    {
        long[] v = new long[value.length + 1];
        System.arraycopy(value, 0, v, 0, value.length);
        v[value.length] = arc;
        return new OID(v);
    }

    /**
     * True if this OID lies in the subtree rooted at prefix (or equals it).
     */
    public boolean startsWith(OID prefix)
    {
        // An empty prefix matches every OID.
        if (prefix.value.length > value.length)
            return false;
        for (int i = 0; i < prefix.value.length; i++)
            if (prefix.value[i] != value[i])
                return false;
        return true;
    }

    /**
     * Number of content bytes of this OID's BER encoding (the first two sub-identifiers share one).
     */
    public int getBERlength()
    {
        int len = 0;
        for (int i = 0; i < value.length; i++)
        {
            long arc;
            if (i == 0)
            {
                // BER packs the first two arcs into one as first*40 + second. For example, 1.3
                // becomes 43, a single byte.
                arc = value.length > 1 ? value[0] * 40 + value[1] : value[0] * 40;
                if (value.length > 1)
                    i++;
            }
            else
                arc = value[i];
            len++;
            // Each byte carries 7 bits: 127 takes 1 byte, 128 takes 2 and 16384 takes 3.
            while ((arc >>>= 7) != 0)
                len++;
        }
        return len;
    }

    public int compareTo(Object o)
    {
        long[] other = ((OID) o).value;
        int n = Math.min(value.length, other.length);
        for (int i = 0; i < n; i++)
        {
            if (value[i] != other[i])
                return value[i] < other[i] ? -1 : 1;
        }
        // With a common prefix the shorter OID comes first, so 1.3 comes before 1.3.6. This puts a
        // node before its subtree in a GET-NEXT walk.
        return value.length - other.length;
    }

    public boolean equals(Object o)
    {
        // Equal arrays compare as 0 in compareTo, so HashMap lookups and the sorted list in Mib
        // agree.
        return (o instanceof OID) && java.util.Arrays.equals(value, ((OID) o).value);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(value);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++)
        {
            if (i > 0)
                sb.append('.');
            sb.append(value[i]);
        }
        return sb.toString();
    }
}
