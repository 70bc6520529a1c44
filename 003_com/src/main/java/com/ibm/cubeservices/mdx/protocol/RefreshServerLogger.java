package com.ibm.cubeservices.mdx.protocol;

/**
 * Notifies server of new logger
 */
    
public class RefreshServerLogger extends Message {

    /** user id */
    private String uid;

    /** password */
    private String pwd; 

    /** Default constructor (used by protocol only) */
    public RefreshServerLogger() {
        super((byte) 37);
        // Empty strings until unpack() fills them, so the getters never return null on a received
        // message.
        uid = "";
        pwd = "";
    }

    /** Constructor that builds the message to send to the server.
     * @param uid  the administrator userid
     * @param pwd  the administrator pasword (cleartext)
     */
    public RefreshServerLogger(String uid, String pwd) {
        super((byte) 37);
        this.uid = uid;
        this.pwd = pwd;
    }

    /** read the actual data information over the message
     * we currently immediately decode base64 to ASCII so
     * we do not have to decode it later
     */
    void unpack() throws Exception {
        // UID
        String codedUID = readString();
        uid = DecodeBase64.decode(codedUID);
        // PWD
        String codedPWD = readString();
        pwd = DecodeBase64.decode(codedPWD);
    }

    /** write Message data to bytebuffer - use base64 to encode */
    void pack() throws Exception {
        // UID
        String codedUID = EncodeBase64.encode(uid);
        // The order UID then password is part of the wire format and must match unpack().
        writeString(codedUID);
        // PWD
        String codedPWD = EncodeBase64.encode(pwd);
        writeString(codedPWD);
    }


    public String getUid() { return uid; }

    public String getPwd() { return pwd; }    
}
