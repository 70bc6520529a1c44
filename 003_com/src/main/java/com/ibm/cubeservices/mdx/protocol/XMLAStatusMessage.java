/*
 * Carries either a status query holding admin credentials or a status reply holding server state;
 * pack and unpack choose between the two wire layouts by comparing getMsgType() with
 * Message.MSG_TYPE_REQUEST. The credential constructor passes 1 as its second argument to Message,
 * and the no-argument one passes 2. The request layout is two encoded strings, user then password.
 * The reply layout is the status, the start and stop dates, the HTTP flag and port, then the SSL
 * flag and port, and both methods must keep this order.
 */
package com.ibm.cubeservices.mdx.protocol;

import java.util.Date;

public class XMLAStatusMessage extends Message {
    private String adminUID;
    private String adminPWD;

    private int status;
    private Date startDate;
    private Date stopDate;
    /**
     * The flags and ports have no accessors here: unpack fills them and pack writes them back, so
     * on a freshly built reply they go out as false and 0.
     */
    private boolean isHttpEnabled;
    private boolean isSslEnabled;
    private int httpPort;
    private int sslPort;

    public XMLAStatusMessage(String adminUser, String adminPassword)
    {
        super ((byte) 46, (byte) 1);
        adminUID = adminUser;
        adminPWD = adminPassword;
    }

    /**
     * Leaves adminUID and adminPWD null until unpack reads a request layout.
     */
    public XMLAStatusMessage()
    {
        super ((byte) 46, (byte) 2);
    }

    void unpack()
        throws Exception 
    {
        // message type 1 is the request carrying the admin credentials
        if (getMsgType() == Message.MSG_TYPE_REQUEST) {
            String codedUID = readString();
            adminUID = DecodeBase64.decode(codedUID);

            String codedPWD = readString();
            adminPWD = DecodeBase64.decode(codedPWD);
        }
        else {
            status = readInt();
            startDate = readDate();
            stopDate = readDate();
            isHttpEnabled = readBoolean();
            httpPort = readInt();
            isSslEnabled = readBoolean();
            sslPort = readInt();
        }
    }

    void pack()
     throws Exception 
    {
        if (getMsgType() == Message.MSG_TYPE_REQUEST) {
            String codedUID = EncodeBase64.encode(adminUID);
            writeString(codedUID);

            String codedPWD = EncodeBase64.encode(adminPWD);
            writeString(codedPWD);
        }
        else {
            writeInt(status);
            writeDate(startDate);
            writeDate(stopDate);
            writeBoolean(isHttpEnabled);
            writeInt(httpPort);
            writeBoolean(isSslEnabled);
            writeInt(sslPort);
        }
    }

    public String getAdminUser()
    {
        return adminUID;
    }


    public String getAdminPassword()
    {
        return adminPWD;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public void setStopDate(Date stopDate)
    {
        this.stopDate = stopDate;
    }

    public Date getStopDate()
    {
        return stopDate;
    }
}
