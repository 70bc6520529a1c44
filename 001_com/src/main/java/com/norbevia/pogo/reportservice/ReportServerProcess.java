package com.norbevia.pogo.reportservice;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * A report server process started by the dispatcher: its command line, working folder, the
 * native process and the port it serves on.
 */
public class ReportServerProcess {

    private final String[] mArgs;
    private final String mWorkingDir;
    private Process mNativeProcess;
    private int mReportServerPort;

    public ReportServerProcess(String[] args, String workingDir) {
        // Copied, so later changes to the caller's array leave the command line as it was; null
        // becomes an empty command, which ProcessBuilder.start rejects.
        mArgs = args == null ? new String[0] : args.clone();
        mWorkingDir = workingDir;
    }

    public String[] getArgs() {
        // Returns a copy so callers cannot alter the command line.
        return mArgs.clone();
    }

    public String getWorkingDir() {
        return mWorkingDir;
    }

    /** Starts the process from its command line. */
    public void start() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(Arrays.asList(mArgs));
        if (mWorkingDir != null) {
            builder.directory(new File(mWorkingDir));
        }
        // Standard error is merged into standard output, so one stream carries both.
        builder.redirectErrorStream(true);
        setNativeProcess(builder.start());
        // The result is not used; with the base readPort the port stays 0 unless it is set.
        readPort();
    }

    /**
     * Reads the port the process serves on from the process itself; the base class does not, and
     * answers false.
     */
    protected boolean readPort() throws IOException {
        return false;
    }

    public Process getNativeProcess() {
        return mNativeProcess;
    }

    protected void setNativeProcess(Process process) {
        mNativeProcess = process;
    }

    public int getReportServerPort() {
        return mReportServerPort;
    }

    public void setReportServerPort(int port) {
        mReportServerPort = port;
    }

    /** The process id, or -1 before the process started. */
    public int getProcessID() {
        // pid() is a long, cast to int here.
        return mNativeProcess == null ? -1 : (int) mNativeProcess.pid();
    }

    public void stop() {
        if (mNativeProcess != null) {
            // destroy() asks the process to end and does not wait for it.
            mNativeProcess.destroy();
        }
    }
}
