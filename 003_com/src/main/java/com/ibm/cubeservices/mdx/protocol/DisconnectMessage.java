package com.ibm.cubeservices.mdx.protocol;

/**
 * Message requesting that the connection is closed
 */
public class DisconnectMessage extends Message {

	/**	Constructs a new <code>DisconnectMessage</code> with the disconnect message type
	 */
    public DisconnectMessage() {
        // 13 is the disconnect message type; the message has no body, so pack and unpack do
        // nothing.
        super((byte) 13);
    }

	/* (non-Javadoc)
	 * @see com.ibm.cubeservices.mdx.protocol.Message#unpack()
	 */
	void unpack() {}

	/* (non-Javadoc)
	 * @see com.ibm.cubeservices.mdx.protocol.Message#pack()
	 */
	void pack() {}
}
