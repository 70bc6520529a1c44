package com.ibm.cubeservices.util.remote;

import com.ibm.tivoli.remoteaccess.ProgramOutput;
import com.ibm.tivoli.remoteaccess.RemoteAccess;

/**
 * The Class RunThread.
 */
public class RunThread extends Thread {

    /**
     * Set by the controlling thread before interrupting a run; when set, a failure during run is
     * not recorded as an error.
     */
    public volatile boolean stopMe;

    private RemoteAccess remAcc;

    private ProgramOutput progOut = null;

    private String sCommand;

    private Throwable except = null;

    private String sDir;

    /**
     * Instantiates a new run thread.
     *
     * @param ra the ra
     * @param command the command
     * @param cwd the cwd
     */
    public RunThread(RemoteAccess ra, String command, String cwd) {
        assert ra != null;
        assert command != null && command.length() > 0;
        remAcc = ra;
        sCommand = command;
        sDir = cwd;
    }

    @Override
    public void run() {
        // The working directory is set on the shared RemoteAccess before running, so the command
        // starts there.
        try {
            remAcc.setCurrentDirectory(sDir);
            progOut = remAcc.run(sCommand);
        } catch (Throwable e) {
            // A failure after a stop request is treated as the expected result of stopping,
            // leaving except null.
            if (stopMe) {
                return;
            }
            except = e;
        }
    }

    /**
     * Gets the program output.
     *
     * @return the program output
     */
    public ProgramOutput getProgramOutput() {
        // Null until run completes successfully; read it only after the thread has finished, such
        // as after join.
        return progOut;
    }

    /**
     * Gets the exception.
     *
     * @return the exception
     */
    public Throwable getException() {
        return except;
    }

    /**
     * Gets the remote access.
     *
     * @return the remote access
     */
    public RemoteAccess getRemoteAccess() {
        return remAcc;
    }
}
