package com.norbevia.xqe.trace.message;

import java.io.PrintWriter;

/**
 * XQE TraceService fascade for the message object.
 * 
 */
public interface LogMessage
{
    /**
     * Kind of message, one per implementation.
     */
    public enum MessageType
    {
        /**
         * Each implementation returns exactly one of these from getType, so adding an
         * implementation means adding a constant here.
         */
        STRING, LOCALIZED, THROWABLE, INPUT_STREAM, XML
    }

    /**
     * Get the kind of this message
     * 
     * @return the message type
     */
    public MessageType getType();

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
