package com.ibm.cubeservices.mdx.protocol;

/**
 * Message used to transmit MDX statement text. 
 */
public class ExecuteMessage extends Message{

    /// The query text to be executed
    String query;

	/// Maximum chunk size for the string message
    protected static final int CHUNK_SIZE = 21000;

    public ExecuteMessage() throws Exception{}
 
    /**
    * Constructs a new <code>ExecuteMessage</code> with the given query text.
    * @param <code>query</code>         The query text to be executed.
    */
    public ExecuteMessage(String query) {
    	// 31 is this message's type code.
    	super((byte) 31);
        this.query = query;
    }

    void unpack() throws Exception {
        int numChunks = readInt();

        query = readString();

        for (int i = 1; i < numChunks; ++i)
            query += readString();
    }

    void pack() throws Exception {
        
        int queryLength = query.length();
        // E.g. 42001 characters give 2 full chunks plus 1, so 3.
        int numChunks = queryLength / CHUNK_SIZE;
        numChunks += (queryLength % CHUNK_SIZE == 0) ? 0 : 1;
        writeInt( numChunks );

        int start = 0;
        for (int i = 0; i < numChunks-1; ++i){
            writeString(query.substring(start, start + CHUNK_SIZE));
            start += CHUNK_SIZE;
        }

        // The last, possibly short, chunk; an empty query writes one empty string with a count of
        // 0.
        writeString(query.substring(start));
    }

    public String getQuery() {
        return query;
    }
}
