package com.norbevia.pogo.bibus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import com.norbevia.pogo.pdk.SOAPEnvelope;

/**
 * Writes a SOAP message to a stream: the envelope alone, or, when attachments are given, a
 * multipart/related body whose first part is the envelope and whose other parts are the
 * attachments, separated by the given boundary.
 */
public class SOAPMessageOutputter {

    private final SOAPEnvelope mEnvelope;
    private final Iterator<InputStream> mAttachments;
    private final String mBoundary;
    private OutputStream mOut;
    private boolean mWritten;

    public SOAPMessageOutputter(SOAPEnvelope envelope, Iterator<InputStream> attachments, String boundary) {
        mEnvelope = envelope;
        mAttachments = attachments;
        mBoundary = boundary;
    }

    public void setOutputStream(OutputStream out) {
        mOut = out;
    }

    public void write() throws IOException {
        if (mOut == null) {
            throw new IOException("No output stream set");
        }
        // Only attachments and a boundary together give the multipart form; either one null writes
        // the envelope alone.
        if (mAttachments == null || mBoundary == null) {
            mEnvelope.writeAsXML(mOut);
        } else {
            // The writer is flushed before each raw write to mOut, so the part headers reach the
            // stream ahead of the bytes they introduce.
            Writer w = new OutputStreamWriter(mOut, StandardCharsets.UTF_8);
            w.write("--" + mBoundary + "\r\nContent-Type: text/xml; charset=UTF-8\r\n\r\n");
            w.flush();
            mEnvelope.writeAsXML(mOut);
            int part = 0;
            while (mAttachments.hasNext()) {
                InputStream in = mAttachments.next();
                // Content IDs count from 1 in iteration order: part1, part2, and so on.
                w.write("\r\n--" + mBoundary + "\r\nContent-Type: application/octet-stream\r\nContent-ID: <part"
                        + (++part) + ">\r\n\r\n");
                w.flush();
                in.transferTo(mOut);
                // Each attachment stream is closed once copied and the iterator is used up, so the
                // multipart form can be written only once.
                in.close();
            }
            // The close delimiter ends the body.
            w.write("\r\n--" + mBoundary + "--\r\n");
            w.flush();
        }
        mOut.flush();
        mWritten = true;
    }

    /** True when the message can be written again: a message with attachments is written once. */
    public boolean canResend() {
        // Envelope only: always true. With attachments: true before the first write, false after
        // it.
        return !mWritten || mAttachments == null;
    }
}
