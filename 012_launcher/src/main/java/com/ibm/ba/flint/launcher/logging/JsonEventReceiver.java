package com.ibm.ba.flint.launcher.logging;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that can be used to listen for log events
 * & stream them to a {@link LogEventHandler}.
 *
 */
public abstract class JsonEventReceiver implements LogEventReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonEventSocketServer.class);
    private volatile boolean closed = false;
    private volatile boolean running = false;
    private ExecutorService executor;
    private volatile JsonEventProcessor processor;
    private volatile LogEventHandler handler;

    /** Construct a new JsonEventReceiver. */
    public JsonEventReceiver() {}

    @Override
    public final boolean isClosed() {
        return closed;
    }

    @Override
    public final boolean isRunning() {
        return running;
    }

    @Override
    public final synchronized void start(final LogEventHandler theHandler) {
        // Synchronized with stop(), so a start and a stop never interleave. Once closed, the
        // receiver can never be started again.
        if (running) throw new IllegalStateException("receiver is already running");
        if (closed) throw new IllegalStateException("receiver was closed");

        if (null == theHandler) {
            throw new NullPointerException("theHandler was null");
        }

        // Set before submitting, so doRun() sees running as true from its first check.
        this.running = true;
        this.handler = theHandler;
        // A single thread, so only one stream is processed at a time.
        this.executor = Executors.newSingleThreadExecutor();
        this.executor.submit(this::doRun);
        onStarted();
    }

    private synchronized void stop() {
        if (!running) return;
        running = false;
        // shutdownNow interrupts the worker. Closing the processor then ends its event loop after
        // the current event.
        executor.shutdownNow();

        final JsonEventProcessor theProcessor = processor;
        if (null != theProcessor) {
            theProcessor.close();
            processor = null;
        }

        try {
            // Waits up to 30 s. On a timeout or an interrupt, the state is still cleared and
            // onStopped() still runs.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                LOGGER.error("Timed out waiting for executor to terminate");
            }
        } catch (InterruptedException ex) {
            LOGGER.warn("Interrupted while stopping JsonEventReceiver", ex);
        } finally {
            handler = null;
            executor = null;
            onStopped();
        }
    }

    /**
     * Close this event receiver & stop listening for events.
     * 
     * <p>After this method is called {@code this} can <b>NOT</b> be restarted.
     */
    @Override
    public final void close() {
        if (isClosed()) return;
        // Set before stopping, so a later start() is refused. onClosed() runs even if stop()
        // throws.
        closed = true;
        try {
            if (isRunning()) {
                stop();
            }
        } finally {
            onClosed();
        }
    }

    /**
     * Process events from the designated input stream.  This method will block
     * until the stream is closed.  The stream will be owned by this class &
     * this method will close the input stream when it's done.
     * 
     * @param in    The input stream which provides events.
     * @throws IOException if there are I/O errors.
     */
    protected final void processStream(final InputStream in) throws IOException {
        try (final JsonEventProcessor theProcessor = new JsonEventProcessor(
            new JsonEventReader(in),
            handler
        )) {
            // Published so stop() can close it from another thread. running is checked after
            // publishing: a stop that comes in between either finds this processor or makes this
            // check false.
            processor = theProcessor;
            if (running) {
                theProcessor.process();
            }
        } finally {
            // Cleared so stop() does not close a processor that has already finished.
            processor = null;
        }
    }

    protected abstract void onStarted();
    protected abstract void onStopped();
    protected abstract void onClosed();

    /**
     * Runs on the executor's thread and should loop while isRunning() is true.
     */
    protected abstract void doRun();
}
