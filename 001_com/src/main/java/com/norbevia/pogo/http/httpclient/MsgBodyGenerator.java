package com.norbevia.pogo.http.httpclient;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the body of an HTTP request when the connection sends it.
 */
public interface MsgBodyGenerator {

    /**
     * ServerConnection calls this when a request is built and buffers what is written.
     */
    void writeBody(OutputStream os) throws IOException;

    /** True when the body can be written again (for a retry). */
    boolean rewind();
}
