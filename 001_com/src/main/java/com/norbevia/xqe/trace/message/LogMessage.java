package com.norbevia.xqe.trace.message;

import java.io.PrintWriter;

/**
 * XQE TraceService fascade for the message object.
 * 
 */
public interface LogMessage
{
    /**
     * Get message String for this message
     * 
     * @return String representation of the message
     */
    public String getMessage();

    /**
     * Write message
     * 
     * @param writer print writer to write the message to.
     */
    public void writeMessage(PrintWriter writer);
}
