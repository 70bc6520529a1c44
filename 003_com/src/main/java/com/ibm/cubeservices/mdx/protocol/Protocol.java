package com.ibm.cubeservices.mdx.protocol;

/** The Protocol class coordinates sending and receiving binary data over a
 * network connection or other communication channel. It is an abstract implementation
 * and its subclasses implement the concrete transports.
 */
public abstract class Protocol {

    /** version of the protocol - this version is being used for communication */
    public final static int version = 7;

/**
 * This method is used to write a Message over the protocol type instance.
 * It therefore creates a correct header and uses specific data exchange formats.
 *
 * @param msg The message to write over the protocol abstraction.
 * @exception Exception Any error from writing over the protocol.
 */
    public abstract void send(Message msg) throws Exception;

/** This method is used to read a message over the protocol.
 * It reads the byte stream and hands it over to the instantiated message object.
 *
 * @return The Message read and formatted already from the byte source.
 * @exception Exception Any error from reading over the protocol.
 */
    public abstract Message recv() throws Exception;

/**
 * receives a message from the protocol abstraction.
 * The problem here might be that we do a blocking read ...
 * (not so nice for aborting a Cancel).
 * @return the message read from the protocol
 * @exception Exception
 */
    public abstract Message recvConnectAck() throws Exception;

/**
 * This method is used to write a Message over the protocol type instance.
 * and to receive the answer.
 * @param msg The message to write over the protocol abstraction.
 * @exception Exception Any error from reading or writing over the protocol.
 */
    public synchronized Message sendMessage(Message msg)
            throws Exception {
        // The order matters. Stale bytes, e.g. the tail of an earlier timed-out answer, are
        // dropped before sending, so the reply read belongs to this request. The method is
        // synchronized so that request/reply pairs from different threads never interleave on one
        // instance. CONNECT must use sendConnectMessage; the assertion is checked only with -ea.
        assert !(msg instanceof ConnectMessage);
        flushInput();
        send(msg);
        return recv();
    }


/**
 * This method is used to write a Message over the protocol type instance
 * and to receive the answer, for our first CONNECT.
 * @param msg The message to write over the protocol abstraction.
 * @exception Exception Any error from reading or writing over the protocol.
 */
    public synchronized Message sendConnectMessage(Message msg)
            throws Exception {
        // preConnect runs before send so its timeout covers the whole handshake. postConnect in
        // finally restores the normal settings even when send or the ack read throws, including on
        // timeouts.
        assert msg instanceof ConnectMessage;
        try {
            flushInput();
            preConnect();
            send(msg);
            return recvConnectAck();
        } finally {
            postConnect();
        }
    }

/**
 * close the underlying protocol
 * @exception Exception
 */
    public abstract void close() throws Exception;

/**
 * This method discards all pending messages from the protocol. This can be used in tricky 
 * situations (e.g to recover from a timeout after the protocol may still contain parts of
 * an answer).
 * @exception Exception
 */
    protected abstract void flushInput() throws Exception;

/**
 * prepare the protocol for connect. 
 * (e.g. in client protocols one may have to set various timeouts for the
 * connect phase).
 * @exception Exception
 */
    protected abstract void preConnect() throws Exception;

/**
 * clean up protocol after connect.
 * (e.g. in client protocols one may have to reset various timeouts as they 
 * were set for the connect phase).
 * @exception Exception
 */
    protected abstract void postConnect() throws Exception;

/** 
 * Hook for setting the session context in the calling thread;
 * the default implementation does nothing.
 */
    public void setSessionContext() {
    }
}
