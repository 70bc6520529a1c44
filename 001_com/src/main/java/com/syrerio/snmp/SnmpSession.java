package com.syrerio.snmp;

import com.syrerio.snmp.data.OctetString;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * A manager's SNMPv1 session with one agent: sends a PDU over UDP and waits for the
 * response with the same request id, resending on timeout.
 */
public class SnmpSession
{
    private final String host;
    private final InetAddress address;
    private final String commName;
    private final String setCommName;
    private final int retries;
    private final int timeout;
    private final int remotePort;
    private DatagramSocket socket;

    private SnmpSession(String host, String commName, String setCommName, int retries, int timeout, int remotePort)
        throws IOException
    {
        this.host = host;
        // The host name is resolved once, when the session opens.
        this.address = InetAddress.getByName(host);
        this.commName = commName;
        this.setCommName = setCommName;
        this.retries = retries;
        this.timeout = timeout;
        this.remotePort = remotePort;
        // Binds the port set in SnmpAPI at open time; with a fixed nonzero port, a second open
        // session cannot bind it.
        this.socket = new DatagramSocket(SnmpAPI.getLocalPort());
    }

    /**
     * Opens a session.
     *
     * @param host agent host name or address
     * @param commName community for get and get-next
     * @param setCommName community for set
     * @param retries number of resends after the first attempt times out
     * @param timeout milliseconds to wait for each response
     * @param port the agent's UDP port
     */
    public static SnmpSession open(String host, String commName, String setCommName, int retries, int timeout, int port)
        throws IOException
    {
        return new SnmpSession(host, commName, setCommName, retries, timeout, port);
    }

    /**
     * Returns an empty get request.
     */
    public SnmpPDU makePDU()
    {
        SnmpPDU pdu = new SnmpPDU();
        pdu.operation = SnmpPDU.GET;
        return pdu;
    }

    /**
     * Sends the PDU under the session's community for its operation and returns the response.
     * If no response comes within the retries, returns the request with error status
     * {@link SnmpAPI#SNMP_ERR_TIMEOUT}.
     */
    public synchronized SnmpPDU send(SnmpPDU pdu) throws IOException
    {
        if (socket == null)
            throw new IOException("Session closed");
        // Replaces any community already in the PDU: set uses the set community, all other
        // operations the get community.
        pdu.communityString = new OctetString(pdu.operation == SnmpPDU.SET ? setCommName : commName, true);
        byte[] out = SnmpAsn1.encode(pdu);
        // Large enough for any UDP datagram, so no response is cut short.
        byte[] in = new byte[65535];
        for (int attempt = 0; attempt <= retries; attempt++)
        {
            socket.send(new DatagramPacket(out, out.length, address, remotePort));
            // Each resend gets a full timeout, so a send can wait up to (retries + 1) * timeout
            // milliseconds.
            long deadline = System.currentTimeMillis() + timeout;
            while (true)
            {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    break;
                // Only the time left is waited, so stray datagrams do not stretch the wait; left
                // is above 0 here, and 0 would mean wait forever.
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(in, in.length);
                try
                {
                    socket.receive(packet);
                }
                catch (SocketTimeoutException e)
                {
                    break;
                }
                SnmpPDU rsp;
                try
                {
                    rsp = SnmpAsn1.decodePDU(packet.getData(), packet.getLength());
                }
                catch (IllegalArgumentException e)
                {
                    // Datagrams that fail to decode are skipped, and the wait continues.
                    continue; // not an SNMP response: keep waiting
                }
                // Every resend keeps the same request id, so a late answer to an earlier attempt
                // is accepted; answers to other ids are dropped.
                if (rsp.operation == SnmpPDU.RESPONSE && rsp.requestId == pdu.requestId)
                    return rsp;
            }
        }
        // The request object itself comes back, marked with the timeout status.
        pdu.errorStatus = SnmpAPI.SNMP_ERR_TIMEOUT;
        pdu.errorIndex = 0;
        return pdu;
    }

    public synchronized void close()
    {
        if (socket != null)
        {
            socket.close();
            socket = null;
        }
    }

    public String getIpAddress()
    {
        return host;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public int getRemotePort()
    {
        return remotePort;
    }

    public String getCommName()
    {
        return commName;
    }

    public String getSetCommName()
    {
        return setCommName;
    }
}
