/*
 * Manages one report server process for the dispatcher. The constructor only stores settings.
 * start() launches the process, switches to the port the process reports, builds an affine and a
 * non-affine connection pool on that host and port, sends the configuration and tells the callback
 * the process is available. getConnection picks one of the pools and records the time of use.
 * stop() asks the process to stop and then disposes both pools. Both pools exist only once start()
 * has run, so start() must come before getConnection.
 */
package com.norbevia.pogo.reportservice;

import java.io.File;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

/**
 * The dispatcher's handle on one report server process: it starts the process, holds the pools
 * of connections to it (affine and non-affine requests), and stops it.
 */
public class ProcessFacade {

    private final RSComponentFactory mFactory;
    private final String[] mArgs;
    private final Element mConfig;
    private final Element mCCLConfig;
    private final ReportServerQueueCallback mCallback;
    private final ProcessManager mManager;
    private final int mMaxAffineConnectionCount;
    private final int mMaxNonAffineConnectionCount;
    private final boolean mSSL;
    private final int mProcessType;
    private String mHost;
    private int mPort;
    /**
     * This field and the two pools below are set by start() and are null until then. Every method
     * that reads them checks for null, except getConnection.
     */
    private ReportServerProcess mServerProcess;
    private ReportServerConnectionPool mAffinePool;
    private ReportServerConnectionPool mNonAffinePool;
    /**
     * The clock starts at construction, so a facade that was never used counts its idle time from
     * when it was created.
     */
    private long mLastUsed = System.currentTimeMillis();

    public ProcessFacade(RSComponentFactory factory, String[] args, Element config, String host, int port, boolean ssl,
            int processType, ReportServerQueueCallback callback, int maxAffineConnectionCount,
            int maxNonAffineConnectionCount, Element cclconfig, ProcessManager manager) throws Exception {
        mFactory = factory;
        mArgs = args;
        mConfig = config;
        mHost = host;
        mPort = port;
        mSSL = ssl;
        mProcessType = processType;
        mCallback = callback;
        mMaxAffineConnectionCount = maxAffineConnectionCount;
        mMaxNonAffineConnectionCount = maxNonAffineConnectionCount;
        mCCLConfig = cclconfig;
        mManager = manager;
    }

    protected static Logger getLogger() {
        return Hierarchy.getDefaultHierarchy().getLoggerFor(ProcessFacade.class.getName());
    }

    /** Starts the report server process, then makes the connection pools to it. */
    public void start() throws Exception {
        // The second argument is the absolute directory holding the file named by the first
        // argument. For "bin/rsvp" run from /opt/app it is /opt/app/bin. It is null when there are
        // no arguments.
        ReportServerProcess process = mFactory.newReportServerProcess(mArgs,
                mArgs != null && mArgs.length > 0 ? new File(mArgs[0]).getAbsoluteFile().getParent() : null);
        // The process is stored before it is started, so stop() can still reach it if
        // process.start() throws.
        mServerProcess = process;
        process.start();
        // A positive port reported by the started process replaces the configured one, and both
        // pools connect to that port.
        if (process.getReportServerPort() > 0) {
            mPort = process.getReportServerPort();
        }
        mAffinePool = new ReportServerConnectionPool(mFactory, mHost, mPort, mSSL, mMaxAffineConnectionCount, true);
        setupConnectionPool(mAffinePool, true, false);
        mNonAffinePool = new ReportServerConnectionPool(mFactory, mHost, mPort, mSSL, mMaxNonAffineConnectionCount, false);
        setupConnectionPool(mNonAffinePool, false, false);
        // The callback comes last, so a process is announced only after its pools exist and
        // configureProcess has returned.
        configureProcess();
        if (mCallback != null) {
            mCallback.processAvailable(this);
        }
    }

    /** Sets a pool up before first use; subclasses change its settings. */
    public void setupConnectionPool(ReportServerConnectionPool pool, boolean affineOnly, boolean getMethod) {
    }

    /** Sends the process its configuration once it has started. */
    protected void configureProcess() throws java.io.IOException {
    }

    /** Asks the process to stop. */
    protected void sendStop() {
        if (mServerProcess != null) {
            mServerProcess.stop();
        }
    }

    /** Stops the process and drops its connections. */
    public void stop() {
        // The process is told to stop before its connection pools are disposed.
        sendStop();
        disposePools();
    }

    protected void disposePools() {
        if (mAffinePool != null) {
            mAffinePool.dispose();
        }
        if (mNonAffinePool != null) {
            mNonAffinePool.dispose();
        }
    }

    public boolean isAlive() {
        // The process counts as alive only if it was started, has a native process, and that
        // native process is still running.
        return mServerProcess != null && mServerProcess.getNativeProcess() != null
                && mServerProcess.getNativeProcess().isAlive();
    }

    /**
     * These are fixed answers here: a plain facade always counts as idle and never expires.
     */
    public boolean isIdle() {
        return true;
    }

    public boolean isExpired() {
        return false;
    }

    /** A connection to the process for a request (affine: one that must go to this process). */
    public ReportServerConnection getConnection(boolean affine) throws InterruptedException {
        // The time is recorded before the pool is asked, so it marks when the request arrived even
        // if getting a connection waits or is interrupted.
        mLastUsed = System.currentTimeMillis();
        return (affine ? mAffinePool : mNonAffinePool).getConnection();
    }

    public long getLastUsed() {
        return mLastUsed;
    }

    public ReportServerProcess getServerProcess() {
        return mServerProcess;
    }

    public String getReportServerHost() {
        return mHost;
    }

    public int getReportServerPort() {
        // A positive port reported by the process wins; otherwise this returns the port last
        // stored, which is the configured one before start().
        return mServerProcess != null && mServerProcess.getReportServerPort() > 0
                ? mServerProcess.getReportServerPort() : mPort;
    }

    public boolean getIsSSL() {
        return mSSL;
    }

    public int getProcessType() {
        return mProcessType;
    }

    public Element getConfig() {
        return mConfig;
    }

    public Element getCCLConfig() {
        return mCCLConfig;
    }

    public ProcessManager getProcessManager() {
        return mManager;
    }
}
