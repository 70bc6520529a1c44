/*
 * Checks that ProcessManager.createAnotherProcess reports failure when a new process throws from
 * start, keeps it out of the process list, and stops it. The component factory is a proxy that
 * builds one LaunchedProcess per call and records it, so the test can inspect that process
 * afterwards.
 */
package com.norbevia.pogo.reportservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

/**
 * A process whose setup fails after it was launched is stopped, not left running outside the
 * manager's list.
 */
class ProcessManagerTest
{
    /**
     * start sets running before it throws, so it acts as a launch that succeeded followed by a
     * setup that failed. Only a call to stop clears the flag.
     */
    static class LaunchedProcess extends ProcessFacade
    {
        boolean running;

        LaunchedProcess(ProcessManager manager) throws Exception
        {
            super(null, null, null, "localhost", 0, false, 0, null, 1, 1, null, manager);
        }

        @Override
        public void start() throws Exception
        {
            running = true;
            throw new java.io.IOException("the connection pool cannot be made");
        }

        @Override
        public void stop()
        {
            running = false;
        }
    }

    @Test
    void aProcessWhoseSetupFailsIsStopped()
    {
        // A one-element array, because the lambda cannot assign a captured local variable but can
        // store into an array it captures.
        LaunchedProcess[] made = new LaunchedProcess[1];
        RSComponentFactory factory = (RSComponentFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RSComponentFactory.class}, (proxy, method, args) -> {
                    made[0] = new LaunchedProcess((ProcessManager) args[10]);
                    return made[0];
                });
        ProcessManager manager = new ProcessManager(factory, "test", null, null, null, "localhost", 0, false);
        // The test expects false, no entry in the list, and running back to false, which shows
        // that stop was called on the failed process.
        assertFalse(manager.createAnotherProcess());
        assertEquals(0, manager.getProcessList().getProcesListView().size());
        assertFalse(made[0].running, "the launched process still runs");
    }
}
