package com.ibm.cubeservices.mdx.protocol;

import java.io.InputStream;

/**
 * Message carrying a request input stream, a request id and a timeout.
 */
public class ExecuteV5Message extends Message{

    InputStream v5Stream; ///< input stream containing the request
    String requestId;     ///< the request id

    private static final int MAX_CHUNK_SIZE = 65535; ///< max chunk size written as a single string
    
    public static final long TIMEOUT_NOT_SET = -1;     ///< used to indicate if the client timeout was not set
    long timeout;               ///< the client query time-out.

    public ExecuteV5Message() throws Exception{}
 
    /**
    * Constructs a new <code>ExecuteV5Message</code> with the given input stream, request id and timeout.
    * @param <code>instream</code>         Incoming request stream.
    * @param <code>requestId</code>     The request ID.
    * @param <code>timeout</code>     The client-side timeout
    */
    public ExecuteV5Message(InputStream instream, String requestId, long timeout) {
    	// 52 is this message's type code; the stream itself is never serialised.
    	super((byte) 52);
        this.v5Stream = instream;
        this.requestId = requestId;
        this.timeout = timeout;
    }

    void unpack() throws Exception {
        // not necessary
        assert(false);

        v5Stream = null;
        requestId = readString();
        timeout    = readLong(); 
    }

    void pack() throws Exception {
        // not necessary
        assert(false);
        
        // Writes only the id and timeout, in the order unpack reads them.
        writeString(requestId);
        writeLong(timeout);
    }

    public InputStream getV5Stream() {
        return v5Stream;
    }

    public String getRequestId() {
        return requestId;
    }
    
    /**
     * Returns the timeout
     * Returns TIMEOUT_NOT_SET(-1) if no timeout applied
     * 
     * @return timeout
     */
    public long getTimeout() {
        return timeout;
    }
}
