package com.ibm.cubeservices.mdx.protocol;

/**
 * Message carrying a query, a request id and a timeout.
 */
public class ExecuteNorbeviaMessage extends Message{

    String query;
    String requestId;
    long timeout;

    private static final int MAX_CHUNK_SIZE = 65535;    ///< max chunk size written as a single string
    
    public static final long TIMEOUT_NOT_SET = -1;

    public ExecuteNorbeviaMessage() throws Exception{}
 
    /**
    * Constructs a new <code>ExecuteNorbeviaMessage</code> with the given query, request id and timeout.
    * @param <code>query</code>         The query text.
    * @param <code>requestId</code>     The request ID.
    * @param <code>timeout</code>       The timeout.
    */
    public ExecuteNorbeviaMessage(String query, String requestId, long timeout) {
    	// 49 is this message's type code.
    	super((byte) 49);
        this.query = query;
        this.requestId = requestId;
        this.timeout = timeout;
    }

    void unpack() throws Exception {
        int numChunks = readInt();

        query = readString();

        // The first chunk is read above, so the loop starts at 1; a count of zero still reads one
        // string.
        for (int i = 1; i < numChunks; ++i)
            query += readString();

        requestId = readString();
        timeout = readLong();
    }

    void pack() throws Exception {
        int queryLength = query.length();
        // Ceiling of length over chunk size, e.g. 70000 characters gives 2 chunks of 65535 and
        // 4465.
        int numChunks = ((queryLength / MAX_CHUNK_SIZE) + (((queryLength % MAX_CHUNK_SIZE) != 0) ? 1 : 0));
        writeInt(numChunks);

        int start = 0;
        for (int i = 0; i < numChunks-1; ++i){
            writeString(query.substring(start, start + MAX_CHUNK_SIZE));
            start += MAX_CHUNK_SIZE;
        }

        // For an empty query numChunks is 0 yet one empty string is still written, which unpack
        // reads as the first chunk.
        writeString(query.substring(start));
        writeString(requestId);
        writeLong(timeout);
    }

    public String getQuery() {
        return query;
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
