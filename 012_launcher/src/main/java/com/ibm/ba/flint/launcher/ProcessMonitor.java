package com.ibm.ba.flint.launcher;

import java.io.IOException;
import java.io.InputStream;

/**
 * Template thread-object that will monitor a launched sub-process waiting
 * on it to terminate.
 * 
 */
public class ProcessMonitor extends Thread {
    /**
     * Implemented by classes which consume input.  This might be from {@code STDOUT}
     * or from {@code STDERR}.
     * 
     *
     */
    @FunctionalInterface
    public interface InputConsumer {
        /** Perform work on the provided input. */
        void consume(InputStream in);
    }

    /**
     * Implemented by classes which listen for termination events.
     * 
     *
     */
    @FunctionalInterface
    public interface TerminationListener {
        /** Callback for process termination event. */
        void onTerminated(int exitValue);
    }

    /* the process being monitored */
    private final Process process;
    
    /* listener for termination events */
    private TerminationListener terminationListener;

    /* default implementation of input consumer, consumes/reads input. */
    private InputConsumer inputConsumer = ProcessMonitor::defaultInputConsumer;

    /**
     * Default implementation of InputConsumer, just read in the data from
     * the input stream until the end of stream indicating that the {@code Process}
     * has terminated.
     * 
     * @param in
     */
    private static void defaultInputConsumer(final InputStream in) {
        // The data is discarded. Reading it keeps the child from blocking once its output pipe
        // fills.
        final byte[] buf = new byte[4096];

        try {
            // This returns at end of stream, when the process closes its output. An IOException
            // also ends the drain, and run() calls the consumer again while the process is alive.
            while (-1 != in.read(buf)) {}
        } catch (IOException ex) {
            /* ignore; so what */
        }
    }

    /**
     * Construct a new {@code ProcessMonitor} to monitor the specified sub-process.
     * @param theProcess  the process to be monitored.
     */
    public ProcessMonitor(final Process theProcess) {
        this.process = theProcess;        
        // Daemon, so an unfinished monitor does not hold the JVM open.
        this.setDaemon(true);
        this.setName("Flint.Launcher.ProcessMonitor");
    }

    /**
     * Set the TerminationListener.
     * @param listener the listener to be called when the monitored {@code Process}s terminates.
     * @return {@code this}
     */
    public ProcessMonitor setTerminationListener(final TerminationListener listener) {
        this.terminationListener = listener;
        return this;
    }

    /**
     * Define the {@code InputConsumer} that will process input from a {@code Process}.
     * 
     * @param consumer    the {@code InputConsumer} will consume input until the
     * monitored {@code Process} terminates.
     * @return {@code this}
     */
    public ProcessMonitor setInputConsumer(final InputConsumer consumer) {
        if (null == consumer) {
            throw new NullPointerException("consumer was null");
        }
        inputConsumer = consumer;
        return this;
    }

    @Override
    public void run() {
        // The consumer is called again each time it returns while the process lives. The 100 ms
        // sleep keeps a consumer that returns at once from spinning.
        while (process.isAlive()) {
            inputConsumer.consume(process.getInputStream());
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                /* ignore; so what */
            }
        }

        // This is reached only after isAlive() is false, so exitValue() does not throw
        // IllegalThreadStateException.
        fireOnTerminate(process.exitValue());
    }

    private void fireOnTerminate(final int exitValue) {
        // The field is not volatile. Set the listener before start() so this thread is sure to see
        // it.
        final TerminationListener listener = terminationListener;
        if (null != listener) {
            listener.onTerminated(exitValue);
        }
    }
}
