package com.norbevia.xqe.trace.remote.server;

import java.io.OutputStream;

/**
 * Represents a logical channel onto which bytes sent to the returned OutputStream will be broadcast to 0 or more connected clients.
 * Data sent to the OutputStream will be buffered and sent in packets, so it is important that the flush method of the OutputStream be called when the
 * data is complete, otherwise the clients may not receive the data.
 * 
 * !!!!!!!!!!!!!!!!!!!!!!!! WARNING !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
 * The close method of the OutputStream is NOT supported and throws UnsupportedOperationException, since closing the channel would affect all users.
 */
public interface ITraceChannel
{
    /**
     * Clients print only the channels named "out" and "err".
     */
    public String getName();

    public OutputStream getOutputStream();
}
