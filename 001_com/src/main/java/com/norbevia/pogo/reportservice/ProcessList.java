package com.norbevia.pogo.reportservice;

import java.util.ArrayList;
import java.util.List;

/**
 * The report server processes a process manager runs. {@link #ping()} checks them: a process that
 * is no longer alive is reaped and left out.
 */
public class ProcessList {

    private final ProcessReaper mReaper;
    private final ProcessManager mManager;
    private final String mServiceName;
    private final List<ProcessFacade> mProcesses = new ArrayList<ProcessFacade>();

    public ProcessList(ProcessReaper reaper, ProcessManager manager, String serviceName) {
        mReaper = reaper;
        mManager = manager;
        mServiceName = serviceName;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public synchronized void add(ProcessFacade process) {
        mProcesses.add(process);
    }

    public synchronized void remove(ProcessFacade process) {
        mProcesses.remove(process);
    }

    /** A copy of the list of processes. */
    public synchronized List<ProcessFacade> getProcesListView() {
        // The copy is taken under the lock; callers can iterate it without holding it.
        return new ArrayList<ProcessFacade>(mProcesses);
    }

    /** Reaps the processes that are no longer alive. */
    public void ping() {
        // Iterates a copy, so removing inside the loop is allowed, and adds or removes by other
        // threads meanwhile do not disturb it.
        for (ProcessFacade process : getProcesListView()) {
            if (!process.isAlive()) {
                // Removed before it is reaped, so a view taken from now on no longer lists a
                // process that is being stopped.
                remove(process);
                mReaper.reap(process);
            }
        }
    }

    /** Has the manager start one more process. */
    protected void createAnotherProcess() {
        mManager.createAnotherProcess();
    }
}
