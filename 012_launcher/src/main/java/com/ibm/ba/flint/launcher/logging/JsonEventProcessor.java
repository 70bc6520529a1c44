package com.ibm.ba.flint.launcher.logging;

import java.io.IOException;

/**
 * Reads LogEvent objects from an JsonEventReader &
 * passes them to a LogEventHandler.
 *
 */
public class JsonEventProcessor implements AutoCloseable {
    /* the reader which will read LogEvents from a stream  */
    private final JsonEventReader reader;

    /* the handler that will process LogEvents */
    private final LogEventHandler handler;

    /* whether the processor has been closed */
    private volatile boolean closed = false;

    /**
     * Construct a new JsonEventProcessor.
     * @param theReader    the reader to read log events from an input stream.
     * @param theHandler   the handler to process log events.
     */
    public JsonEventProcessor(final JsonEventReader theReader, final LogEventHandler theHandler) {
        if (null == theReader) {
            throw new NullPointerException("theReader was null");
        }

        if (null == theHandler) {
            throw new NullPointerException("theHandler was null");
        }

        this.reader = theReader;
        this.handler = theHandler;
    }

    /**
     * Check if this processor has been closed.
     * @return {@code true} iff the JsonEventProcessor has been closed either before or
     * during processing.
     */
    public boolean isClosed() {
        return closed;
    }

    /** Process all events until close() or EOF. */
    public void process() throws IOException {
        // The flag is tested between events. A close() from another thread takes effect after the
        // current event, or when the reader's read returns.
        while (!closed) {
            final LogEvent event = reader.read();
            // A null event means end of stream, and process() returns normally.
            if (null == event) break;
            handler.handleEvent(event);
        }
    }

    /**
     * Close this processor which wraps closing the
     * JsonEventReader passed in.
     */
    @Override
    public void close() {
        // Repeat calls do nothing, so the reader is closed once.
        if (closed) return;
            
        closed = true;
        reader.close();
    }
}
