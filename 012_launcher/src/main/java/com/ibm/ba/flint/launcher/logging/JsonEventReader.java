package com.ibm.ba.flint.launcher.logging;

import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.codec.Charsets;

/**
 * Read EOL-terminated JSON objects & deserialize into a LogEvent.
 * This class turns a Stream into a JSON event stream.
 *
 */
public class JsonEventReader implements AutoCloseable {
    /* read text from I/O stream as chunks. */
    private BufferedReader reader;

    /* underlying byte stream, when known; closing it releases a blocked read. */
    private InputStream stream;

    /**
     * Wrap an existing InputStream, decoded as UTF-8, as a JsonEventReader.
     */
    public JsonEventReader(final InputStream theStream) {
        this(new InputStreamReader(theStream, Charsets.UTF_8));
        // Only this constructor records the byte stream; a Reader-built instance closes just its
        // reader.
        this.stream = theStream;
    }

    /**
     * Wrap an existing Reader as a JsonEventReader.
     * @param theReader
     */
    public JsonEventReader(final Reader theReader) {
        // Reusing an existing BufferedReader avoids buffering twice.
        if (theReader instanceof BufferedReader) {
            this.reader = (BufferedReader) theReader;
        } else {
            this.reader = new BufferedReader(theReader);
        }
    }

    /**
     * Read the next LogEvent from the input stream.
     * 
     * @return the LogEvent which was deserialized from the next JSON object in the stream,
     * or {@code null} if the stream has been closed.
     */
    public LogEvent read() throws IOException {
        final String line = reader.readLine();
        if (null == line) return null;

        // Each line must hold one whole JSON object; an object split across lines will not parse.
        final JSONObject eventObj = JSONObject.parse(line);
        
        final LogEvent event = new LogEvent();
        event.deserialize(eventObj);

        return event;
    }

    /* Close this event reader which will immediately terminate read operations. */
    @Override
    public void close() {
        // Fields are cleared before anything is closed, so a second close() finds nulls and does
        // nothing, and a read() after close() fails with a NullPointerException.
        final InputStream theStream = stream;
        final BufferedReader theReader = reader;
        stream = null;
        reader = null;
        try {
            if (null != theStream) theStream.close();
        } catch (IOException e) {
            // nothing more can be done while closing
        }
        try {
            if (null != theReader) theReader.close();
        } catch (IOException e) {
            // nothing more can be done while closing
        }
    }
}
