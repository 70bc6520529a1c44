package com.ibm.ba.flint.launcher;

import com.ibm.ba.flint.client.FlintClientFactory;
import com.ibm.ba.flint.client.FlintClientPool;

import java.io.IOException;

/**
 * 
 * Interface defining methods which manage a java-based launcher
 * running in an external process space.
 * 
 * The launcher needs to communicate with the external process to
 * determine if it is "serving" (i.e. if a client connection
 * to the server can be opened).  It does this by interrogating
 * the external process's console output for a message which
 * indicates server startup & initialization is complete.  It
 * does this by trying to connect to the server's port of the
 * FlintRPCServletServer or FlintOneThreadPerConnectionServer.
 * 
 */
public interface Launcher {
    /* get the host address that the server is bound to */
    String getBindHost();

    /* get the port number that the server is bound to */
    int getBindPort(); 

    /* Get the SSL parameters required by the client to connect. */
    SslParams getClientSslParams();

    /* Get the FlintClientFactory for this Server instance */
    FlintClientFactory getClientFactory();

    /* Get the FlintClientPool built by this Launcher */
    FlintClientPool getClientPool();

    /**
     * Add a listener.
     * @param listener the listener to add.
     */
    void addListener(LauncherListener listener);

    /**
     * Remove a listener.
     * @param listener the listener to remove.
     * @return <code>true</code> iff the listener was successfully removed.
     */
    boolean removeListener(LauncherListener listener);

    /**
     * Check if the sub-process has been started.
     * 
     * <p>Implementations should return <code>true</code> as soon
     * as the sub-process starts or throws an exception when
     * attempting to do so.
     */
    boolean hasStarted();

    /**
     * Check if the sub-process is running (i.e. it has not been stopped).
     * 
     * <p>Implementations should return <code>true</code> when
     * it is obvious that a launched sub-process has a {@code pid}.
     */
    boolean isRunning();

    /**
     * True when the server is "serving" in the sense of the interface comment: a client connection
     * can be opened. A process can be running, with a pid, and still not be serving.
     */
    boolean isServing();

    /**
     * Once this is true, exitValue() is expected to give the process's exit code rather than -1.
     * This is separate from isRunning(), which only says whether the sub-process has been stopped.
     */
    boolean hasTerminated();

    /**
     * Start the sub-process.
     * 
     * @throws IOException 
     */
    void launch() throws IOException;

    /**
     * Shutdown the sub-process.
     * 
     * @param immediate {@code true} if the sub-process should be terminated immediately (aka "killed").
     */
    boolean shutdown(boolean immediate);

    /**
     * Quiesce the sub-process & the shutdown.  This is done by putting
     * the process manager (Flint Server) into "quiesced" where running
     * 
     * @param timeoutMillis    the number of milliseconds to wait before
     * forcing shutdown of the sub-process.  If {@code timeoutMillis < 1}
     * then await indefinitely for natural termination.
     */
    boolean quiesceAndShutdown(long timeoutMillis);

    /**
     * Wait for the {@link Launcher} to indicate that it is serving requests.
     * 
     * @param timeoutMillis     the maximum amount of time to wait in milliseconds.
     *      If the {@code timeoutMillis < 1} then wait indefinitely.
     *      
     * @return <code>true</code> iff the {@link Launcher} began serving during
     *      the wait period.
     */
    boolean waitForServing(long timeoutMillis) throws InterruptedException;

    /**
     * Wait for the {@link Launcher} to indicate that it has terminated.
     * @param  timeoutMillis the number of milliseconds to wait before
     * forcing shutdown of the sub-process.  If {@code timeoutMillis < 1}
     * then await indefinitely for natural termination.
     * 
     * @return <code>true</code> iff the server terminated within timeout.
     */
    boolean waitForTerminate(long timeoutMillis) throws InterruptedException;

    /** If terminated, return exit value, else -1 */
    int exitValue();
}
