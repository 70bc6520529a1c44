package com.ibm.ba.flint.launcher;

import com.ibm.ba.flint.client.BorrowedFlintClient;
import com.ibm.ba.flint.client.FlintClientPool;

/**
 * Thread-based monitor which will use a FlintClientPool to perform
 * checks to determine if a Flint server is available.
 *
 */
public class HealthMonitor extends Thread {
    /**
     * Listener to handle notifications that the health status of the monitored
     * Flint Server has changed.
     *
     */
    @FunctionalInterface
    public static interface HealthListener {
        /**
         * Handle the fact that the status has either gone to "UP" or "DOWN".
         * 
         * @param isUp If <code>true</code> then the Flint Server is considerer to be <em>able to service connections</em>.
         */
        public void onStatusChanged(boolean isUp);
    }

    private final FlintClientPool clientPool;
    private final int checkIntervalMillis;
    
    /**
     * Starts false, so the first successful check fires onStatusChanged(true). A server that is
     * down from the start never fires false. Only the monitor thread touches this field.
     */
    private boolean lastStatus;
    private volatile HealthListener healthListener = null;
    private volatile boolean closed = false;

    /**
     * Construct a new HealthMonitor.
     * 
     * @param clientPool        the FlintClientPool to borrow connections from.
     * @param checkIntervalMillis       the number of milliseconds between
     * health checks.
     */
    public HealthMonitor(final FlintClientPool clientPool, final int checkIntervalMillis) {
        this.lastStatus = false;

        if (null == clientPool) {
            throw new NullPointerException("clientPool was null");
        }

        if (checkIntervalMillis < 1) {
            throw new IllegalArgumentException("checkIntervalMillis < 1");
        }

        this.clientPool = clientPool;
        this.checkIntervalMillis = checkIntervalMillis;
        // Runs as a daemon so a monitor that is never closed does not keep the JVM alive.
        this.setDaemon(true);
        this.setName("Flint.Launcher.HealthMonitor");
    }

    /**
     * Set a listener to be notified when the server status
     * changes.
     * 
     * @param listener  the HealthListener or <code>null</code>.
     * @return          {@code this}
     */
    public HealthMonitor setHealthListener(final HealthListener listener) {
        this.healthListener = listener;
        return this;
    }

    /**
     * Stop the monitoring thread.
     */
    public void close() {
        if (closed) return;

        closed = true;
        // Interrupting wakes the sleep, so run() sees closed without waiting out a full interval.
        interrupt();
    }

    @Override
    public void run() {
        while (!closed) {
            try {
                Thread.sleep(checkIntervalMillis);
            } catch (InterruptedException ex) {
                // An interrupt skips this round's check and goes back to test closed.
                continue;
            }

            // The listener is called only on a change of status, never for a repeated one.
            if (checkHealth()) {
                if (!lastStatus) {
                    lastStatus = true;
                    fireOnStatusChanged(true);
                }
            } else {
                if (lastStatus) {
                    lastStatus = false;
                    fireOnStatusChanged(false);
                }
            }
        }
    }

    /**
     * Check to see if the server is available.
     * 
     * @return <code>true</code> iff the Flint Server is <em>able to service connections</em>.
     */
    private boolean checkHealth() {
        // Borrowing a client and handing it back is the whole probe. Any exception from either
        // step counts as down.
        try (final BorrowedFlintClient client = new BorrowedFlintClient(clientPool)) {} catch (Exception ex) {
            return false;
        }
        return true;
    }

    private void fireOnStatusChanged(final boolean isUp) {
        // The volatile field is read once, so a concurrent setHealthListener(null) cannot land
        // between the null test and the call.
        final HealthListener listener = this.healthListener;
        if (null != listener) {
            listener.onStatusChanged(isUp);
        }
    }
}
