package com.norbevia.pogo.pdk.performance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import com.norbevia.pogo.pdk.performance.listener.PerformanceEventListener;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransaction;

/**
 * The registry of the performance listeners of the process. Code that starts a step asks it for
 * the transactions of the enabled listeners and commits them when the step ends.
 */
public final class PerformanceIndicator {

    /**
     * Copy-on-write, so registration and reset may run while requests iterate; each iteration sees
     * a fixed snapshot.
     */
    private static final List<PerformanceEventListener> LISTENERS = new CopyOnWriteArrayList<PerformanceEventListener>();

    private PerformanceIndicator() {
    }

    public static void registerListener(PerformanceEventListener listener) {
        // Duplicates are kept: a listener registered twice is asked twice.
        LISTENERS.add(listener);
    }

    /** Removes every listener. */
    public static void reset() {
        LISTENERS.clear();
    }

    /** The transactions the enabled listeners open for a servlet call. */
    public static List<PerformanceTransaction> servletInvoked(HttpServletRequest request) {
        List<PerformanceTransaction> transactions = new ArrayList<PerformanceTransaction>();
        for (PerformanceEventListener l : LISTENERS) {
            // Disabled listeners open nothing, so the list may be empty. Otherwise it holds one
            // transaction per enabled listener, in registration order.
            if (l.isEnabled()) {
                transactions.add(l.handleServletInvoked(request));
            }
        }
        return transactions;
    }
}
