/*
 * Buffers bytes written to an SSL socket in a 262144-byte array and sends them through a
 * BufferedOutputStream on the socket's output stream when the array fills or flush is called.
 * position counts the buffered bytes and limit counts the room left; the write methods move both
 * together, and flush resets them. The socket stream is fetched on the first send and kept.
 */
package com.norbevia.xqebifw.cubingservices.messaging;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

public class SSLSocketOutputStream extends AbstractSocketOutputStream {

    protected byte[] byteBuffer = new byte[BUF_SIZE];

    protected SSLSocket mSSLSocket;

    protected int limit;

    protected int position;

    private OutputStream outputstream;

    private BufferedOutputStream bufOutputStream;

    private static final int BUF_SIZE = 256 * 1024;

    private static final String TEST = " bytes are written.\n";

    public SSLSocketOutputStream(SSLSocket sslSockect) {
        super();
        mSSLSocket = sslSockect;
        limit = BUF_SIZE;
        position = 0;
    }

    @Override
    public void flush() throws IOException {
        if (position > 0) {
            writePartial(byteBuffer);
            limit = byteBuffer.length;
            position = 0;
        }
    }

    @Override
    public void write(int b) throws IOException {
        // Flushes first when the array is full, so the byte always has a slot.
        if (!hasRemaining())
        {
            flush();
        }
        byteBuffer[position] = (byte) (b & 0xFF);
        position++;
        limit--;

    }

    /**
     * Tell whether there are any elements between the current position and the
     * specific byte array limit, that is, whether <tt>remaining()</tt> is
     * greater than zero.
     * 
     * @return <tt>true</tt> if, and only if, there is at least one element
     *         remaining in this byte array
     */
    public boolean hasRemaining() {
        return byteBuffer.length - position > 0;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        else if (b.length == 0) {
            // An empty array returns before the bounds checks, so any off and len are accepted for
            // it.
            return;
        }
        else if ((off < 0) || (len < 0) || (off + len > b.length) || (off >= b.length)) {
            throw new IndexOutOfBoundsException();
        }

        int amount = 0;
        int pos = 0;
        while (len > 0) {
            // When limit reaches 0 the array is sent and emptied; each pass copies at most limit
            // bytes, so 300000 bytes into an empty array go as 262144 and then 37856.
            if (limit <= 0) {
                flush();
            }
            if (len > limit) {
                amount = limit;
            }
            else {
                amount = len;
            }

            System.arraycopy(b, off + pos, byteBuffer, position, amount);
            position += amount;
            limit -= amount;
            len -= amount;
            if (len > 0) {
                pos += amount;
            }
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b,0,b.length);
    }

    /**
     * Sends the whole array, unlike writePartial, which sends only the first position bytes; both
     * flush the BufferedOutputStream right away.
     */
    public void writeFull(byte[] buffer) throws IOException {
        if (outputstream == null) {
            outputstream = mSSLSocket.getOutputStream();
            bufOutputStream = new BufferedOutputStream(outputstream);
        }
        bufOutputStream.write(buffer);
        bufOutputStream.flush();
    }

    public void writePartial(byte[] buffer) throws IOException {
        if (outputstream == null) {
            outputstream = mSSLSocket.getOutputStream();
            bufOutputStream = new BufferedOutputStream(outputstream);
        }
        bufOutputStream.write(buffer, 0, position);
        bufOutputStream.flush();

    }

}
