package com.ibm.cubeservices.mdx.protocol;

/**
 * Notifies server of refreshSecurity
 */
    
public class RefreshServerSecurity extends Message {

    /** administrator user id */
    private String adminUID;

    /** administrator password */
    private String adminPWD; 

    /** Default constructor (used by protocol only) */
    public RefreshServerSecurity() {
        super((byte) 43);
        // Empty strings until unpack() fills them, so the getters never return null on a received
        // message.
        adminUID = "";
        adminPWD = "";
    }

    /** Constructor that builds the message to send to the server.
     * @param adminUser  the administrator userid
     * @param adminPassword  the administrator pasword (cleartext)
     */
    public RefreshServerSecurity(String adminUser, String adminPassword) {
        super((byte) 43);
        adminUID = adminUser;
        adminPWD = adminPassword;
    }

    /** read the actual data information over the message
     * we currently immediately decode base64 to ASCII so
     * we do not have to decode it later
     */
    void unpack() throws Exception {
        // UID
        String codedUID = readString();
        adminUID = DecodeBase64.decode(codedUID);
        // PWD
        String codedPWD = readString();
        adminPWD = DecodeBase64.decode(codedPWD);
    }

    /** write Message data to bytebuffer - use base64 to encode */
    void pack() throws Exception {
        // admin UID
        String codedUID = EncodeBase64.encode(adminUID);
        // The order here is the wire format expected by unpack(): admin UID first, then admin
        // password.
        writeString(codedUID);
        // admin PWD
        String codedPWD = EncodeBase64.encode(adminPWD);
        writeString(codedPWD);
    }

    /** 
     * Gets the administrator user name
     * @return String - user name
     * */
    public String getAdminUser() { return adminUID; }

    /**
     * Gets the administrator password 
     * @return String - user password
     */
    public String getAdminPassword() { return adminPWD; }

}
