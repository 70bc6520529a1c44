/*
 * Checks that a forced suspend of the connection factory leaves its process manager with no
 * processes and that resume brings one back. The factory works through a real ProcessManager whose
 * component factory is a dynamic proxy, so its processes never start anything.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.RSComponentFactory;

/** After a forced suspend, resuming runs the service's process again. */
class BIBusTKServerConnectionFactoryTest
{
    @Test
    void resumeAfterAForcedSuspendStartsAProcess()
    {
        // Every call on the proxy returns a new facade whose start does nothing. The eleventh
        // argument of the call is passed on as the facade's ProcessManager.
        RSComponentFactory components = (RSComponentFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RSComponentFactory.class}, (proxy, method, args) ->
                    new ProcessFacade(null, null, null, "localhost", 0, false, 0, null, 1, 1, null, (ProcessManager) args[10])
                    {
                        @Override
                        public void start()
                        {
                        }
                    });
        BIBusTKServerConnectionFactory factory = new BIBusTKServerConnectionFactory()
        {
        };
        // Assigned before start, so that start, suspend and resume all act on the manager fed by
        // the proxy above.
        factory.processManager = new ProcessManager(components, "test", null, null, null, "localhost", 0, false);
        try
        {
            factory.start();
            factory.suspend(true);
            assertEquals(0, factory.processManager.getProcessList().getProcesListView().size());
            factory.resume();
            assertEquals(1, factory.processManager.getProcessList().getProcesListView().size());
        }
        finally
        {
            // In finally, so the factory is stopped even when an assertion fails.
            factory.stop();
        }
    }
}
