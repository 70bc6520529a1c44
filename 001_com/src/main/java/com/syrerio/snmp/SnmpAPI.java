package com.syrerio.snmp;

/**
 * Settings shared by the SNMP sessions of this process.
 */
public final class SnmpAPI
{
    /** Error status a session reports when no response came within its retries. */
    public static final int SNMP_ERR_TIMEOUT = 102;

    private static int localPort = 0;

    private SnmpAPI()
    {
    }

    /**
     * @param port the local UDP port sessions bind to; -1 (or 0) for any free port
     */
    public static synchronized void initialize(int port)
    {
        // Negative values become 0, which DatagramSocket treats as any free port; only sessions
        // opened afterwards pick up a change.
        localPort = port < 0 ? 0 : port;
    }

    public static synchronized int getLocalPort()
    {
        return localPort;
    }
}
