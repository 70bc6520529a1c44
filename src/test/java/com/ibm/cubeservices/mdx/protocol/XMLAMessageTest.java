package com.ibm.cubeservices.mdx.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * An XML/A request whose Connection header holds a short token is read, and its response
 * starts with a status line of its own.
 */
class XMLAMessageTest
{
    @Test
    void shortConnectionHeaderIsReadAndAnsweredWithAStatusLine() throws Exception
    {
        // The Connection value "TE" is just two characters. unpack must still succeed (status 0)
        // and keep it unchanged for keepAliveRef.
        String request = "POST /xmla HTTP/1.1\r\nHost: localhost\r\nConnection: TE\r\n"
            + "SOAPAction: \"urn:schemas-microsoft-com:xml-analysis:Discover\"\r\n\r\n";
        XMLAMessage m = new XMLAMessage(new ByteArrayInputStream(request.getBytes(StandardCharsets.US_ASCII)), false);
        m.unpack();
        assertEquals(0, m.getStatus());
        assertEquals("TE", m.keepAliveRef());
        // The response built from this request starts with its own status line.
        assertEquals("HTTP/1.1 200 OK\r\n",
            new String(new XMLAResponseMessage(m).getMessageStatus(), StandardCharsets.UTF_8));
    }
}
