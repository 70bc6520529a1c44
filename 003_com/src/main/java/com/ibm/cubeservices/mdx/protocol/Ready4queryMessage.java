package com.ibm.cubeservices.mdx.protocol;

/**
 * READY4QUERY message packing and unpacking.
 * Carries the type of query port that is ready.
 */

public class Ready4queryMessage extends Message {

    private String portType;          /** type of query port */

    /** MDX Query Port */
    public static final String QRY_PORT= "MDX";

    /** XML Query Port */
    public static final String XML_PORT= "XML";

    /** SSL Port */
    public static final String SSL_PORT= "SSL";

    /** for all cubes */
    public static final String ALL_CUBE= "ALL";

    /** Default constructor (used by protocol only) */
    public Ready4queryMessage() {
	    super((byte) 57);
        // Assumes ALL_CUBE until unpack() replaces it with the received type.
        portType = ALL_CUBE;
    }

    /** client side CTOR */
    public Ready4queryMessage(String portType) {
        super((byte) 57);
        this.portType = portType;
    }

    /**
     * A single base64-encoded string; unpack must read exactly what pack writes.
     */
    void unpack() throws Exception {

        // port type, base64 encoded
        String codedPortType= readString();
        portType = DecodeBase64.decode(codedPortType);
    }

    /**
     * Any change here needs the matching change in unpack() on the other side.
     */
    void pack() throws Exception {

        // port type, base64 encoded
        String codedPortType= EncodeBase64.encode(portType);
        writeString(codedPortType);

    }

    public String getPortType() {
        return portType;
    }
}
