package com.ibm.ba.flint.crypto;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * InputStream wrapper which decrypts/decompresses data which has been previously
 * encrypted/compressed with a corresponding BlockCryptoOutputStream.
 */
public class BlockCryptoInputStream extends InputStream {

    /**
     * Fields are not synchronized, so one instance is meant for a single reader thread.
     */
    private final InputStream in;
    private final ICryptoProvider cryptoProvider;
    private final byte[] lenBuf = new byte[4];
    private byte[] encryptedBlock = new byte[0];
    private ByteBuffer decryptedBlock = ByteBuffer.allocate(0);
    private boolean closed = false;

    public BlockCryptoInputStream(InputStream in, ICryptoProvider cryptoProvider) {
        if (null == in) {
            throw new IllegalArgumentException("in was null");
        }
        if (null == cryptoProvider) {
            throw new IllegalArgumentException("cryptoProvider was null");
        }
        this.in = in;
        this.cryptoProvider = cryptoProvider;
    }

    /**
     * Decodes the 4-byte length prefix written by BlockCryptoOutputStream.packInt. Only byte 0 is
     * left unmasked so its sign carries into bit 31; for example FF FF FF FF gives -1.
     */
    private static int unpackInt(byte[] buf) {
        // Big-endian order:
        return ((buf[0] << 24) +
                ((buf[1] & 0xFF) << 16) +
                ((buf[2] & 0xFF) << 8) +
                (buf[3] & 0xFF));
    }

    @Override
    public int read() throws IOException {
        assertNotClosed();
        if (!decryptedBlock.hasRemaining()) {
            if (!readNextBlock()) {
                return -1;
            }
        }
        return decryptedBlock.get() & 0xFF;
    }

    @Override
    public int read(byte[] buf, int offset, int length) throws IOException {
        if (null == buf) {
            throw new IllegalArgumentException("buf was null");
        }
        if (offset < 0) {
            throw new IndexOutOfBoundsException("offset < 0");
        }
        if ((offset + length) > buf.length) {
            throw new IndexOutOfBoundsException("(offset + length) > buf.length");
        }
        assertNotClosed();
        // A block that decrypts to zero bytes makes this call return 0 rather than move on to the
        // next block.
        if (!decryptedBlock.hasRemaining()) {
            if (!readNextBlock()) {
                return -1;
            }
        }
        // Returns at most one block's worth per call, so a short count does not mean end of
        // stream.
        int numBytesRead = Math.min(length, decryptedBlock.remaining());
        decryptedBlock.get(buf, offset, numBytesRead);
        return numBytesRead;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        in.close();
    }

    /**
     * Loads and decrypts one length-prefixed block, or returns false when the stream ends cleanly
     * before a length prefix. An end of stream partway through a prefix or a block surfaces as
     * EOFException.
     */
    private boolean readNextBlock() throws IOException {
        try {
            readFully(lenBuf);
        } catch (EOFException ex) {
            return false;
        }
        int encryptedBytesLen = unpackInt(lenBuf);
        // A zero length is rejected too, because the writer never emits empty blocks.
        if (encryptedBytesLen <= 0) {
            throw new IOException("Invalid encrypted block length: " + encryptedBytesLen + "; stream corrupted?");
        }
        // Reuses the buffer only when the next block has exactly the same length, since the whole
        // array is passed to decryptBytes.
        if (encryptedBlock.length != encryptedBytesLen) {
            encryptedBlock = new byte[encryptedBytesLen];
        }
        readFully(encryptedBlock, 0, encryptedBytesLen);
        // The decrypted length may differ from the encrypted length, so reads are bounded by this
        // buffer's remaining bytes.
        decryptedBlock = ByteBuffer.wrap(cryptoProvider.decryptBytes(encryptedBlock));
        return true;
    }

    /*
     * Reads some bytes from an input stream and stores them into the buffer.
     * This method blocks until <code>buf.length</code> bytes have been read, the end of the stream
     * is detected, or an exception is thrown.
     *
     * @param buf the buffer to read bytes into
     * @throws IOException if an I/O error occurs
     */
    @SuppressWarnings("SameParameterValue")
    private void readFully(byte[] buf) throws IOException {
        readFully(buf, 0, buf.length);
    }

    /*
     * Reads {@code len} bytes from an input stream, storing them into the buffer
     * starting at {@code off}. This method blocks until {@code len} bytes have
     * been read, the end of the stream is detected, or an exception is thrown.
     *
     * @param buf the input buffer from which to read
     * @param off the offset in {@code buf} to start writing into
     * @param len the number of bytes to read
     * @throws EOFException if end-of-stream is detected
     * @throws IOException if an I/O error occurs
     */
    private void readFully(byte[] buf, int off, int len) throws IOException {
        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }
        int n = 0;
        // Unlike InputStream.read, a partial fill is never returned; the loop ends only when len
        // bytes have arrived or an exception is thrown.
        while (n < len) {
            int count = in.read(buf, off + n, len - n);
            if (count < 0) {
                throw new EOFException();
            }
            n += count;
        }
    }

    private void assertNotClosed() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }
}
