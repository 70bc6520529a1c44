package com.ibm.norbevia.pogo.zipi.impl.collector;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcher;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.RequestAdapter;
import com.ibm.norbevia.pogo.zipi.ZipiAPI;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.LinkedList;

/**
 * Thread that collects events from one MBean server.
 */
public class MBeanCollectorThread implements Runnable {
    private static final PogoLogger log = PogoLogger.getLogger();

    private JMXDispatcher jmxDispatcher;
    private LinkedList<CollectedMBean> queue;
    private RequestAdapter requestAdapter;

    public MBeanCollectorThread(JMXDispatcher jmxDispatcher, LinkedList<CollectedMBean> queue) {
        this.jmxDispatcher = jmxDispatcher;
        this.queue = queue;
        // The request adapter is created on the constructing thread, not inside run().
        this.requestAdapter=ZipiAPI.createThreadRequestAdapter();
    }

    /**
     * Run the thread and add the collected mbean to the queue.  The queue is notified so that the
     * waiting thread can pick up the CollectedMBean
     */
    @Override
    public void run() {
        final ZipiTimer zipiTimer=ZipiAPI.startOuterTimer(requestAdapter);
		zipiTimer.setAction("ZIPI.collectMBean");
		zipiTimer.setObjectPath(jmxDispatcher.getJmxUrl());
		try {
            // collectMBean() never throws, so an entry is always queued, even when collection
            // failed, and the waiting thread can count finished collectors.
            CollectedMBean mbean = collectMBean();
			addMBeanToQueue(mbean);
        } finally {
	        zipiTimer.stop();
        }
    }

    /**
     * Add the CollectedMbean to the list and notify the queue
     *
     * @param mbean
     */
    private void addMBeanToQueue(CollectedMBean mbean) {
        // A waiting thread presumably synchronizes on the same list, so queue.notify() has to be
        // called while holding its lock.
        synchronized (queue) {
            queue.addLast(mbean);
            queue.notify();
        }
    }

    /**
     * Collect events from the MBeanServer.  If we fail to collect events, we'll log it, but we still
     * return an uncollected CollectedMBean object to indicate that this thread has completed.
     *
     * @return mbean
     */
    private CollectedMBean collectMBean() {
        CollectedMBean mbean = new CollectedMBean();
        try {
            mbean.collect(jmxDispatcher);
        } catch (Exception e) {
            log.warn("Failed to collect events from " + jmxDispatcher.getJmxUrl(), e);
        }
        return mbean;
    }

}
