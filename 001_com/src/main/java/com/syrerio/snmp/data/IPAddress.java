package com.syrerio.snmp.data;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An SNMP IpAddress: four bytes of an IPv4 address.
 */
public class IPAddress implements Serializable
{
    private static final long serialVersionUID = 1L;

    private byte[] address;

    /**
     * @param host a dotted address or a host name, resolved to its IPv4 address
     * @throws IllegalArgumentException if the name cannot be resolved to an IPv4 address
     */
    public IPAddress(String host)
    {
        try
        {
            // getAllByName may also return IPv6 addresses. The first 4-byte one is kept, so a name
            // with only IPv6 addresses fails below.
            InetAddress[] all = InetAddress.getAllByName(host.trim());
            for (int i = 0; i < all.length; i++)
            {
                if (all[i].getAddress().length == 4)
                {
                    address = all[i].getAddress();
                    return;
                }
            }
            throw new IllegalArgumentException("No IPv4 address for " + host);
        }
        catch (UnknownHostException e)
        {
            throw new IllegalArgumentException("Unknown host " + host, e);
        }
    }

    public IPAddress(byte[] address)
    {
        if (address.length != 4)
            throw new IllegalArgumentException("An IpAddress has 4 bytes, not " + address.length);
        // The array is stored as given, so changing it later changes this address and its hash.
        this.address = address;
    }

    public byte[] getBytes()
    {
        return address;
    }

    public String toString()
    {
        // & 0xFF turns signed bytes into 0..255, so byte -64 prints as 192.
        return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
    }

    public boolean equals(Object o)
    {
        return (o instanceof IPAddress) && java.util.Arrays.equals(address, ((IPAddress) o).address);
    }

    public int hashCode()
    {
        return java.util.Arrays.hashCode(address);
    }
}
