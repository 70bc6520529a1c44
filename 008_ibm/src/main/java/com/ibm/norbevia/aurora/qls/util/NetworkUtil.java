package com.ibm.norbevia.aurora.qls.util;

import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Network helpers: cached local host name and address, and a check for free
 * TCP ports within a range.
 */
public final class NetworkUtil {

	private final static ILogger logger = LoggerManager.getLogger("ATHENA.core.qls");
	public final static int MIN_PORT = 0;
	public final static int MAX_PORT = 65535;
    /** Connect timeout in milliseconds used when probing a port */
    private final static int SOCK_TIMEOUT = 200;

	/**
	 * Both values are filled lazily and never refreshed; concurrent first calls may each do the
	 * lookup, and the last write wins.
	 */
	private static String LOCALHOST_NAME = null, LOCALHOST_ADDRESS = null;
	
	public static String getLocalHostName() {
		if(null == LOCALHOST_NAME) {
			try {
				LOCALHOST_NAME = InetAddress.getLocalHost().getHostName();
			} catch (Exception ex) {
				// Lookup failures are rethrown unchecked and leave the cached value null, so the
				// next call retries.
				throw QLSRuntimeException.wrap(ex);
			}
		}
		return LOCALHOST_NAME;
	}
	
	public static String getLocalHostAddress() {
		if(null == LOCALHOST_ADDRESS) {
			try {
				LOCALHOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception ex) {
				throw QLSRuntimeException.wrap(ex);
			}
		}
		return LOCALHOST_ADDRESS;
	}

    /** Tries to connect to the given port on localhost; a port that accepts
     * the connection within the timeout is considered in use.
     * @param port
     * @return whether the specified port is free*/
	public static boolean isTCPPortFree(int port) {
		Socket sock = null;
		boolean tcpBound = false;
		try {
			sock = new Socket();
			// The socket is closed only if the connect succeeded; on failure the method returns
			// early and the finally block skips close.
			sock.setReuseAddress(true);
            // Any failure, including a timeout after 200 ms, counts as free, so a slow listener
            // can be reported as free.
            sock.connect(new InetSocketAddress("localhost", port), SOCK_TIMEOUT);
			tcpBound = true;
		} catch (Exception ex) {
			// exception here indicates free port
			return true;
		} finally {
			if(tcpBound) {
				try {
                    sock.close();
				} catch (Exception ex) {
					logger.error(ex.getLocalizedMessage(), NetworkUtil.class.getName(), ex);
				}
			}
		}
		// Reached only after a successful connect, meaning something is listening on the port.
		return false;
	}

	public static int findFreeTCPPort(int portRangeStart) {
        return findFreeTCPPort(portRangeStart, MAX_PORT);
	}

    public static int findFreeTCPPort(int portRangeStart, int portRangeEnd) {
        // The scan is inclusive of both ends and probes ports one by one, each costing up to the
        // timeout.
        for(int port = portRangeStart; port <= portRangeEnd; port++) {
            if(isTCPPortFree(port)) {
                return port;
            }
        }
        // -1 means no free port was found in the range, including when start is greater than end.
        return -1;
    }
	
    private NetworkUtil() {}
}
