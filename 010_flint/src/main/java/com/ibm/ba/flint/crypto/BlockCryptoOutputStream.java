/*
 * Buffers written bytes and, when a full block must make room for more data or the stream is
 * closed, passes them to the ICryptoProvider and writes a frame of a 4-byte big-endian length
 * followed by the encrypted bytes. A full block is sent lazily, by the next write or flush. With
 * the default 32768 and 70000 bytes written, two frames go out during writes and the last 4464
 * bytes wait for close. close() emits the final partial block, and after it every write or flush
 * throws.
 */
package com.ibm.ba.flint.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * OutputStream wrapper which encrypts/compresses data before writing to the underlying output
 * stream.
 */
@SuppressWarnings("unused")
public class BlockCryptoOutputStream extends OutputStream {

    private static final int DEFAULT_BLOCK_SIZE = 32768;

    private final OutputStream out;
    private final ICryptoProvider cryptoProvider;
    /**
     * Holds plaintext between frames: position is the count of buffered bytes and capacity is the
     * block size.
     */
    private final ByteBuffer block;
    private final byte[] lenBuf = new byte[4];
    private boolean closed = false;

    public BlockCryptoOutputStream(OutputStream out, ICryptoProvider cryptoProvider) {
        this(out, cryptoProvider, DEFAULT_BLOCK_SIZE);
    }

    public BlockCryptoOutputStream(OutputStream out, ICryptoProvider cryptoProvider, int blockSize) {
        if (null == out) {
            throw new IllegalArgumentException("out was null");
        }
        if (null == cryptoProvider) {
            throw new IllegalArgumentException("cryptoProvider was null");
        }
        if (blockSize < 1) {
            throw new IllegalArgumentException("blockSize < 1");
        }
        this.out = out;
        this.cryptoProvider = cryptoProvider;
        this.block = ByteBuffer.allocate(blockSize);
    }

    /**
     * For 1000 (0x000003E8) this writes 0x00, 0x00, 0x03, 0xE8, the order the reading side
     * unpacks.
     */
    private static void packInt(byte[] buf, int value) {
        // Big-endian order:
        buf[0] = (byte) (value >>> 24);
        buf[1] = (byte) (value >>> 16);
        buf[2] = (byte) (value >>> 8);
        buf[3] = (byte) value;
    }

    @Override
    public void write(int b) throws IOException {
        assertNotClosed();
        if (!block.hasRemaining()) {
            flushBlock(false);
        }
        block.put((byte) (b & 0xFF));
    }

    @Override
    public void write(byte[] buf, int offset, int length) throws IOException {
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
        int numWritten = 0;
        // A zero or negative length skips the loop; each pass copies as much as fits, flushing the
        // block first only when it is full.
        while ((length - numWritten) > 0) {
            if (!block.hasRemaining()) {
                flushBlock(false);
            }
            int numToWrite = Math.min(length - numWritten, block.remaining());
            block.put(buf, offset + numWritten, numToWrite);
            numWritten += numToWrite;
        }
    }

    @Override
    public void flush() throws IOException {
        assertNotClosed();
        // Only a full block is sent here, since flushBlock(false) rejects a partly filled one;
        // bytes in a partial block stay buffered.
        if (!block.hasRemaining()) {
            flushBlock(false);
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before flushing, so a second close returns at once even if this flush throws.
        closed = true;
        flushBlock(true);
        out.close();
    }

    private void flushBlock(boolean lastBlock) throws IOException {
        // An empty block writes nothing, so a stream closed without data produces no frames.
        if (!lastBlock && block.hasRemaining()) {
            throw new IllegalStateException("Expecting to flush a full block, but " + block.remaining() + " bytes are remaining.");
        }
        if (block.position() == 0) {
            return;
        }
        byte[] encryptedBlock = encryptBlock();
        packInt(lenBuf, encryptedBlock.length);
        out.write(lenBuf);
        out.write(encryptedBlock);
        block.clear();
    }

    private byte[] encryptBlock() throws IOException {
        block.flip();
        byte[] bytesToEncrypt;
        // A full block hands its backing array to the provider without copying; a partial one is
        // copied into an array of exactly the buffered length.
        if (block.remaining() < block.capacity()) {
            bytesToEncrypt = new byte[block.remaining()];
            block.get(bytesToEncrypt);
        } else {
            bytesToEncrypt = block.array();
        }
        return this.cryptoProvider.encryptBytes(bytesToEncrypt);
    }

    private void assertNotClosed() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }
}
