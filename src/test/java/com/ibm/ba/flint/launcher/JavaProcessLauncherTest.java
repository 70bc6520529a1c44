package com.ibm.ba.flint.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ba.flint.client.BorrowedFlintClient;
import com.ibm.ba.flint.client.FlintClient;
import com.ibm.ba.flint.client.Services;
import com.ibm.ba.flint.thrift.core.CoreService;

import java.net.InetAddress;
import java.nio.file.Path;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher starts the flint server (its stand-in) as a child JVM on loopback with an ephemeral
 * port, a flint client borrowed from the launcher's pool calls it, and quiesce and shutdown end it.
 */
class JavaProcessLauncherTest
{
    @Test
    void launchesServesAndShutsDown(@TempDir Path dir) throws Exception
    {
        JavaProcessLauncher launcher = new JavaProcessLauncher.Builder(System.getProperty("java.class.path"))
            .setBindHost(InetAddress.getLoopbackAddress().getHostAddress())
            .setEphemeralBindPort(dir.resolve("port").toString())
            .setMaxHeapMB(128)
            .build();
        launcher.launch();
        try {
            assertTrue(launcher.waitForServing(30_000), "server did not come up");
            assertTrue(launcher.getBindPort() > 0);

            try (BorrowedFlintClient borrowed = new BorrowedFlintClient(launcher.getClientPool())) {
                FlintClient client = borrowed.client();
                CoreService.Iface core = client.<CoreService.Iface, CoreService.Client>getService(Services.CORE_SERVICE);
                assertTrue(client.getClientId() > 0);
                assertTrue(core.getClients().contains(client.getClientId()));
                assertEquals(ZoneId.systemDefault().getId(), core.getTimeZoneId());
            }
            assertThrows(IllegalStateException.class, launcher::launch);

            assertTrue(launcher.quiesceAndShutdown(10));
            assertTrue(launcher.waitForTerminate(30_000), "server did not stop");
            assertEquals(0, launcher.exitValue());
        }
        finally {
            if (launcher.isRunning()) {
                launcher.shutdown(true);
            }
        }
    }
}
