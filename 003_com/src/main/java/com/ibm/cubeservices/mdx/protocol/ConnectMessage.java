/*
 * Builds the client's connect request: a protocol version, an admin flag byte, and base64-encoded
 * user id, API version, password and locale. pack and unpack walk these six fields in one fixed
 * order, which differs from the constructor's argument order, so a change on one side needs the
 * same change on the other.
 */
package com.ibm.cubeservices.mdx.protocol;

import java.util.Locale;

public class ConnectMessage extends Message {
    private static final byte CLIENT_USER = 0x00;
    private static final byte CLIENT_ADMIN = 0x01;
    private String uid;
    private String apiVersion;
    private String pwd;
    private String clientLocale;
    private int protVersion;
    private byte adminUser;
    
    /**
     * No message fields are set here, so unpack must supply every field before the getters are
     * used.
     */
    public ConnectMessage() {
        super();
        adminUser = CLIENT_USER;
    }
    
    public ConnectMessage(String uid, String pwd, String locale, String apiVersion) {
        super((byte) 0x0B);
        this.uid = uid;
        this.pwd = pwd;
        // A null locale falls back to the JVM default locale's string form, such as en_US, so the
        // locale that gets encoded is never null.
        if (locale == null) {
            this.clientLocale = Locale.getDefault().toString();
        } else {
            this.clientLocale = locale;
        }
        this.apiVersion = apiVersion;
        // This constructor always announces protocol version 7.
        this.protVersion = 7;
        adminUser = CLIENT_USER;
    }
    
    public void unpack() throws Exception {
        protVersion = readInt();
        adminUser = readByte();
        String codedUID = readString();
        uid = DecodeBase64.decode(codedUID);
        String codedAPIversion = readString();
        apiVersion = DecodeBase64.decode(codedAPIversion);
        String codedPWD = readString();
        pwd = DecodeBase64.decode(codedPWD);
        String codedClientLocale = readString();
        clientLocale = DecodeBase64.decode(codedClientLocale);
    }
    
    public void pack() throws Exception {
        writeInt(protVersion);
        writeByte(adminUser);
        // On the wire the API version comes before the password, unlike the constructor
        // parameters.
        String codedUID = EncodeBase64.encode(uid);
        writeString(codedUID);
        String codedAPIversion = EncodeBase64.encode(apiVersion);
        writeString(codedAPIversion);
        String codedPWD = EncodeBase64.encode(pwd);
        writeString(codedPWD);
        String codedClientLocale = EncodeBase64.encode(clientLocale);
        writeString(codedClientLocale);
    }
    
    public int getProtocolVersion() {
        return this.protVersion;
    }
    
    public String getUid() {
        return this.uid;
    }
    
    public String getPwd() {
        return this.pwd;
    }
    
    public String getLocale() {
        return this.clientLocale;
    }
    
    public String getAPIVersion() {
        return this.apiVersion;
    }
    
    public boolean isAdmin() {
        return (adminUser == CLIENT_ADMIN);
    }
    
    public void setAdmin() {
        adminUser = CLIENT_ADMIN;
    }
}
