/*
 * Sends one integer setting with base64-encoded user and password. pack and unpack use the same
 * layout in both directions: the integer, then the encoded user, then the encoded password.
 */
package com.ibm.cubeservices.mdx.protocol;

public class ChangeServerConsLog extends Message {
    private int parameter;

    private String uid;

    private String pwd;

    /**
     * Credentials stay empty, so they are encoded and sent as empty strings.
     */
    public ChangeServerConsLog(int param) {
        super((byte) 0x26);
        parameter = param;
        uid = "";
        pwd = "";
    }

    public ChangeServerConsLog(int param, String uid, String pwd) {
        super((byte) 0x26);
        parameter = param;
        this.uid = uid;
        this.pwd = pwd;
    }

    void unpack() throws Exception {
        parameter = readInt();
        String codedUID = readString();
        uid = DecodeBase64.decode(codedUID);
        String codedPWD = readString();
        pwd = DecodeBase64.decode(codedPWD);
    }

    void pack() throws Exception {
        writeInt(parameter);
        String codedUID = EncodeBase64.encode(uid);
        writeString(codedUID);
        String codedPWD = EncodeBase64.encode(pwd);
        writeString(codedPWD);
    }

    /**
     * Returns the integer passed to the constructor or read by unpack.
     */
    public int getDestination() {
        return parameter;
    }

    public String getUid() {
        return uid;
    }

    public String getPwd() {
        return pwd;
    }

}
