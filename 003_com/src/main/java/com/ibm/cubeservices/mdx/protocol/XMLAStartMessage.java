/*
 * Carries an admin user and password as a message. pack passes each through EncodeBase64.encode
 * and writes it as a string, user first; unpack reads two strings in the same order and decodes
 * them. The no-argument constructor starts both as empty strings until unpack fills them.
 */
package com.ibm.cubeservices.mdx.protocol;

public class XMLAStartMessage extends Message {
    private String adminUID;
    private String adminPWD;

    public XMLAStartMessage()
    {
        super ((byte) 44);
        adminUID = "";
        adminPWD = "";
    }

    public XMLAStartMessage(String adminUser, String adminPassword)
    {
        super ((byte) 44);
        adminUID = adminUser;
        adminPWD = adminPassword;
    }

    void unpack()
        throws Exception 
    {
        String codedUID = readString();
        adminUID = DecodeBase64.decode(codedUID);

        String codedPWD = readString();
        adminPWD = DecodeBase64.decode(codedPWD);
    }

    void pack()
     throws Exception 
    {
        String codedUID = EncodeBase64.encode(adminUID);
        writeString(codedUID);

        String codedPWD = EncodeBase64.encode(adminPWD);
        writeString(codedPWD);
    }

    public String getAdminUser()
    {
        return adminUID;
    }


    public String getAdminPassword()
    {
        return adminPWD;
    }
}
