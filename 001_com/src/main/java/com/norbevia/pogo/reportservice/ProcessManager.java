/*
 * Starts and supervises the report server processes of one service. createAnotherProcess builds
 * each process through the component factory, starts it and adds it to the shared ProcessList, but
 * refuses once the list holds the maximum count. start makes the first process and one daemon
 * thread that pings the list at the cleaner interval, so dead processes are reaped and dropped.
 * stop interrupts that thread and stops every listed process.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.monitoring.QueueableRequestReporter;

import org.dom4j.Element;

import com.norbevia.pogo.util.PogoLogger;

/**
 * Runs the report server processes of a service: it starts them through the component factory
 * (at most the maximum process count) and checks them at the process cleaner interval.
 */
public class ProcessManager {

    private static final PogoLogger log = PogoLogger.getLogger();

    private final RSComponentFactory mFactory;
    private final String mThreadName;
    private final ReportServerQueue mQueue;
    private final String[] mArgs;
    private final Element mTargetElement;
    private final String mHost;
    private final int mPort;
    private final boolean mSSL;
    private final ProcessList mProcessList;
    private int mMaxProcessCount = 1;
    private int mProcessCleanerInterval = 60;
    private Thread mCleaner;
    private QueueableRequestReporter mRequestReporter;

    public ProcessManager(RSComponentFactory factory, String threadName, ReportServerQueue queue, String[] args,
            Element targetElement, String host, int port, boolean ssl) {
        mFactory = factory;
        mThreadName = threadName;
        mQueue = queue;
        mArgs = args;
        mTargetElement = targetElement;
        mHost = host;
        mPort = port;
        mSSL = ssl;
        // Runs last, so every other field is set when createProcessList runs; the list keeps this
        // manager so it can ask for more processes.
        mProcessList = createProcessList(threadName, new ProcessReaper());
    }

    protected ProcessList createProcessList(String serviceName, ProcessReaper processReaper) {
        return new ProcessList(processReaper, this, serviceName);
    }

    public ProcessList getProcessList() {
        return mProcessList;
    }

    /** The monitoring reporter told of the process count; null when nothing is reported. */
    public void setRequestReporter(QueueableRequestReporter requestReporter) {
        mRequestReporter = requestReporter;
    }

    public QueueableRequestReporter getRequestReporter() {
        return mRequestReporter;
    }

    public ReportServerQueue getQueue() {
        return mQueue;
    }

    public int getMaxProcessCount() {
        return mMaxProcessCount;
    }

    public void setMaxProcessCount(int maxProcessCount) {
        // Kept at one or more: 0 or a negative count becomes 1, so a first process can always
        // start.
        mMaxProcessCount = Math.max(1, maxProcessCount);
    }

    /** Seconds between two checks of the processes. */
    public void setProcessCleanerInterval(int processCleanerInterval) {
        // Kept at one second or more; the cleaner sleeps this value times 1000 ms, so 60 gives
        // 60000 ms.
        mProcessCleanerInterval = Math.max(1, processCleanerInterval);
    }

    public int getProcessCleanerInterval() {
        return mProcessCleanerInterval;
    }

    /** Starts one more process, unless the maximum count runs already; false when none started. */
    public synchronized boolean createAnotherProcess() {
        // The count comes from a copy of the list; with a maximum of 2 and two listed processes,
        // nothing starts.
        if (mProcessList.getProcesListView().size() >= mMaxProcessCount) {
            return false;
        }
        ProcessFacade process = null;
        boolean added = false;
        try {
            // The maximum process count is passed as both connection limits and the target element
            // as both configurations, with pid 0.
            process = mFactory.newProcessFacade(mArgs, mTargetElement, mHost, mPort, mSSL, 0, mQueue,
                    mMaxProcessCount, mMaxProcessCount, mTargetElement, this);
            process.start();
            mProcessList.add(process);
            added = true;
            if (mRequestReporter != null) {
                mRequestReporter.reportProcessCount(mProcessList.getProcesListView().size());
            }
            return true;
        } catch (Exception e) {
            log.error("Unable to start a process of ", mThreadName, e);
            // A process that was built but not yet added is stopped so it does not linger; one
            // already in the list stays there for the cleaner.
            if (process != null && !added) {
                process.stop();
            }
            return false;
        }
    }

    /** Starts the first process and the thread that checks the processes. */
    public synchronized void start() {
        createAnotherProcess();
        // Only one cleaner thread is made; a second start call may still add a process, up to the
        // maximum.
        if (mCleaner == null) {
            mCleaner = new Thread(new Runnable() {
                public void run() {
                    // The loop ends on an interrupt during sleep or one seen between passes, which
                    // is how stop ends it.
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Thread.sleep(mProcessCleanerInterval * 1000L);
                        } catch (InterruptedException e) {
                            return;
                        }
                        mProcessList.ping();
                    }
                }
            }, mThreadName);
            mCleaner.setDaemon(true);
            mCleaner.start();
        }
    }

    /** Stops the processes and the checking thread. */
    public synchronized void stop() {
        if (mCleaner != null) {
            // Cleared so that a later start makes a new cleaner thread.
            mCleaner.interrupt();
            mCleaner = null;
        }
        // Iterates over a copy, so removing entries inside the loop does not disturb the
        // iteration.
        for (ProcessFacade process : mProcessList.getProcesListView()) {
            mProcessList.remove(process);
            process.stop();
        }
    }
}
