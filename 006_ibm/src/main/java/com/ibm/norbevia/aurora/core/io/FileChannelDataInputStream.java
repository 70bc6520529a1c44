/*
 * Implements DataInput on top of the buffered channel reader it extends. Fixed-width reads use
 * ensureBufferRemaining to check that enough bytes are buffered, take the value straight from
 * mBuffer, then advance mPos and mBufferRemaining themselves, since they bypass read(). Byte,
 * boolean and unsigned reads go through read() instead, and readUTF uses the length-prefixed UTF-8
 * format from EncodeUtil. Reads that run out of data throw EOFException, while skipBytes returns 0
 * instead.
 */
package com.ibm.norbevia.aurora.core.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileChannelDataInputStream
extends FileChannelInputStream
implements DataInput
{

    public FileChannelDataInputStream(FileChannel channel)
    {
        super(channel);
    }

    public FileChannelDataInputStream(FileChannel channel, int bufferSize)
    {
        super(channel, bufferSize);
    }

    @Override
    public void readFully(byte[] b) throws IOException
    {
        readFully(b, 0, b.length);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException
    {
        while (len > 0) {
            // The request is capped at the buffer capacity, so a read longer than the buffer is
            // filled over several passes. A false result ends the read with EOFException.
            if (!ensureBufferRemaining(Math.min(len, mBufferCapacity))) {
                throw new EOFException();
            }
            // read may deliver fewer bytes than len, so the offset and count advance only by what
            // it actually returned.
            int numRead = read(b, off, len);
            if (numRead == -1) {
                throw new EOFException();
            }
            off += numRead;
            len -= numRead;
        }
    }

    @Override
    public boolean readBoolean() throws IOException
    {
        return 0 != readUnsignedByte();
    }

    @Override
    public byte readByte() throws IOException
    {
        return (byte) readUnsignedByte();
    }

    @Override
    public char readChar() throws IOException
    {
        if (!ensureBufferRemaining(2)) {
            throw new EOFException();
        }
        final char ch = mBuffer.getChar();
        // getChar moves mBuffer's own position but not the stream's counters, so both counters are
        // advanced here. Every fixed-width read below follows the same pattern.
        mPos += 2;
        mBufferRemaining -= 2;
        return ch;
    }

    @Override
    public double readDouble() throws IOException
    {
        if (!ensureBufferRemaining(8)) {
            throw new EOFException();
        }
        final double dbl = mBuffer.getDouble();
        mPos += 8;
        mBufferRemaining -= 8;
        return dbl;
    }

    @Override
    public float readFloat() throws IOException
    {
        if (!ensureBufferRemaining(4)) {
            throw new EOFException();
        }
        final float flt = mBuffer.getFloat();
        mPos += 4;
        mBufferRemaining -= 4;
        return flt;
    }

    @Override
    public int readInt() throws IOException
    {
        if (!ensureBufferRemaining(4)) {
            throw new EOFException();
        }
        final int i = mBuffer.getInt();
        mPos += 4;
        mBufferRemaining -= 4;
        return i;
    }

    @Override
    public String readLine() throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public long readLong() throws IOException
    {
        if (!ensureBufferRemaining(8)) {
            throw new EOFException();
        }
        final long l = mBuffer.getLong();
        mPos += 8;
        mBufferRemaining -= 8;
        return l;
    }

    @Override
    public short readShort() throws IOException
    {
        if (!ensureBufferRemaining(2)) {
            throw new EOFException();
        }
        final short sht = mBuffer.getShort();
        mPos += 2;
        mBufferRemaining -= 2;
        return sht;
    }

    @Override
    public String readUTF() throws IOException
    {
        // This reads the compressed-length UTF-8 form written by EncodeUtil.writeString, not the
        // two-byte-length format of DataOutput.writeUTF.
        return EncodeUtil.readString(this);
    }

    @Override
    public int readUnsignedByte() throws IOException
    {
        int b = read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }

    @Override
    public int readUnsignedShort() throws IOException
    {
        int b1 = read();
        int b2 = read();
        // read returns -1 at the end, so an OR below zero means a byte was missing. The bytes
        // combine high first, so 0x12 then 0x34 gives 0x1234.
        if ((b1 | b2) < 0) {
            throw new EOFException();
        }
        return (b1 << 8) + (b2 << 0);
    }

    @Override
    public int skipBytes(int n) throws IOException
    {
        if (!ensureBufferRemaining(1)) {
            return 0;
        }
        // Only bytes already buffered are skipped, so the result can be fewer than n even when
        // more data follows, and callers needing an exact skip must loop.
        int numSkipped = Math.min(n, mBufferRemaining);
        position(position() + numSkipped);
        return numSkipped;
    }

}
