/*
 * Sends raw HTTP request bytes over a real loopback socket pair to MsgBox.unwrapXMLAMsg and checks
 * the state it returns and the message it leaves on the session. The client writes the whole
 * request and closes before the box reads, so the box sees those bytes followed by end of stream,
 * and each test picks a buffer size.
 */
package com.norbevia.xqebifw.cubingservices.messaging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.norbevia.xqebifw.cubingservices.Session;
import com.norbevia.xqebifw.cubingservices.messaging.MsgBox.CommState;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Requests read by the plain socket message box from a client on the loopback.
 */
class MsgBoxReadTest
{
    /** Sends the bytes, closes the client and reads them with a box of the given buffer size. */
    private static Object[] read(String request, int bufferSize) throws Exception
    {
        try (ServerSocketChannel server = ServerSocketChannel.open())
        {
            // Port 0 lets the system pick a free loopback port, which the client then connects to.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            try (SocketChannel client = SocketChannel.open(server.getLocalAddress());
                    SocketChannel accepted = server.accept())
            {
                // Writing and then closing the client before any read leaves the bytes waiting in
                // the accepted channel, so the box's later reads reach end of stream instead of
                // blocking.
                client.write(ByteBuffer.wrap(request.getBytes(StandardCharsets.ISO_8859_1)));
                client.close();
                Session session = new Session();
                session.setChannel(accepted);
                MsgBox box = new MsgBox(ByteBuffer.allocateDirect(bufferSize));
                // The read runs under a preemptive 10 second timeout, so a box that waits for
                // bytes that never come fails the test instead of hanging it.
                CommState status = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> box.unwrapXMLAMsg(session));
                return new Object[] {status, session.getLastInputMessage()};
            }
        }
    }

    @Test
    void endsWhenTheClientClosesBeforeTheHeadersAreComplete() throws Exception
    {
        // The headers stop without the blank line that ends them, and the client is gone, so
        // END_OF_STREAM is the only state that fits.
        assertEquals(CommState.END_OF_STREAM, read("POST /IBMXmlAnalysis HTTP/1.1\r\nHost: localhost\r\n", 4096)[0]);
    }

    @Test
    void readsAChunkLargerThanTheBuffer() throws Exception
    {
        char[] body = new char[300];
        Arrays.fill(body, 'x');
        // In HTTP chunked encoding, 12c is the hexadecimal size 300 of the body that follows, and
        // the zero-size chunk ends the body; with a 128 byte buffer the one chunk spans at least
        // three reads.
        Object[] result = read("POST /IBMXmlAnalysis HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n12c\r\n"
                + new String(body) + "\r\n0\r\n\r\n", 128);
        assertEquals(CommState.OK, result[0]);
        InputStream in = ((XMLAMessage) result[1]).getInputStream();
        // Only the chunk's data reaches the message, without the size lines or CRLFs.
        assertArrayEquals(new String(body).getBytes(StandardCharsets.ISO_8859_1), in.readAllBytes());
    }
}
