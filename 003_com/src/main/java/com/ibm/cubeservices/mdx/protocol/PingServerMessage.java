package com.ibm.cubeservices.mdx.protocol;

/**
 * PING_SERVER message packing and unpacking (see protocol description)
 * @see Message
 */
public class PingServerMessage extends Message {

    /** Default constructor (used by protocol only) */
    public PingServerMessage() {
	// No payload fields: pack and unpack write and read nothing.
	super((byte) 41);
    }

    void unpack() {
    }

    void pack() {
    }

}
