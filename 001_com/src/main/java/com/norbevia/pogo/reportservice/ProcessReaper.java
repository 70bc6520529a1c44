package com.norbevia.pogo.reportservice;

/**
 * Stops the report server processes that died or expired.
 */
public class ProcessReaper {

    /** Stops the given process; it is then left out of the process list. */
    public void reap(ProcessFacade process) {
        // Leaves the list alone; ProcessList.ping() removes the process before reaping it.
        process.stop();
    }
}
