/*
 * Answers a connect request with the server's version, identifier, session id and locale, plus one
 * status byte holding ACK or one of four refusal codes. pack and unpack keep one order: the four
 * strings, then the status byte. The status starts as ACK, each setBad method overwrites it, and
 * each boolean reader compares it with one code.
 */
package com.ibm.cubeservices.mdx.protocol;

public class ConnectAckMessage extends Message {
    public static final byte ACK = 0x00;

    public static final byte NACK_VERSION = 0x01;

    public static final byte NACK_USER = 0x02;

    public static final byte NACK_ROLE = 0x03;

    public static final byte NACK_AUTH = 0x04;

    private String serverVersion;

    private String serverIdentifier;

    private String sessionId;

    private String serverLocale;

    private byte ackORnack;

    /**
     * Every string stays null here, so unpack must fill the fields before the getters return data.
     */
    public ConnectAckMessage() {
        super((byte) 0x0C);
        ackORnack = ACK;
    }

    public ConnectAckMessage(String serverVersion, String serverIdentifier, String serverLocale,
            String sessionId) {
        super((byte) 0x0C);
        this.serverVersion = serverVersion;
        this.serverIdentifier = serverIdentifier;
        this.sessionId = sessionId;
        this.serverLocale = serverLocale;
        ackORnack = ACK;
    }

    void unpack() throws Exception {
        serverVersion = readString();
        serverIdentifier = readString();
        sessionId = readString();
        serverLocale = readString();
        ackORnack = readByte();
    }

    void pack() throws Exception {
        writeString(serverVersion);
        writeString(serverIdentifier);
        writeString(sessionId);
        writeString(serverLocale);
        writeByte(ackORnack);
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getServerIdentifier() {
        return serverIdentifier;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getServerLocale() {
        return serverLocale;
    }

    /**
     * Each setBad method replaces the status, so calling setBadUser after setBadVersion reports
     * only NACK_USER.
     */
    public void setBadVersion() {
        ackORnack = NACK_VERSION;
    }

    public void setBadUser() {
        ackORnack = NACK_USER;
    }

    public void setBadRole() {
        ackORnack = NACK_ROLE;
    }

    public void setBadAuthentication() {
        ackORnack = NACK_AUTH;
    }

    public boolean acknowleged() {
        return (ackORnack == ACK);
    }

    public boolean badVersion() {
        return (ackORnack == NACK_VERSION);
    }

    public boolean badUser() {
        return (ackORnack == NACK_USER);
    }

    public boolean badRole() {
        return (ackORnack == NACK_ROLE);
    }

    public boolean badAuthentication() {
        return (ackORnack == NACK_AUTH);
    }

    /**
     * Widens the status byte to int, so NACK_AUTH comes back as 4 and ACK as 0.
     */
    public int getReason() {
        return ackORnack;
    }
}
