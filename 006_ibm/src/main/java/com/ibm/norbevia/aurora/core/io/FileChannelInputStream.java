package com.ibm.norbevia.aurora.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads a file channel through a buffer, from a position that can be moved. The channel's own
 * position is not used or changed (reads are positional), so several streams can share it.
 * <p>
 * mPos is the file position of the next byte to read; mBuffer holds the bytes from there on
 * (mBufferRemaining of them, read in big-endian order as DataInput wants).
 */
public class FileChannelInputStream extends InputStream
{
    /**
     * The default is 64 KiB: 64 × 1024 = 65536 bytes.
     */
    public static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

    protected final FileChannel mChannel;
    protected final ByteBuffer mBuffer;
    protected final int mBufferCapacity;
    protected long mPos;
    protected int mBufferRemaining;

    public FileChannelInputStream(FileChannel channel)
    {
        this(channel, DEFAULT_BUFFER_SIZE);
    }

    public FileChannelInputStream(FileChannel channel, int bufferSize)
    {
        mChannel = channel;
        // ensureBufferRemaining can only succeed for n up to the capacity, so keeping at least 16
        // bytes means small reads always fit, whatever size was passed.
        mBufferCapacity = Math.max(16, bufferSize);
        mBuffer = ByteBuffer.allocate(mBufferCapacity);
        // Flipping the new buffer leaves it empty for reading (limit 0), which matches
        // mBufferRemaining being 0.
        mBuffer.flip();
        mPos = 0;
        mBufferRemaining = 0;
    }

    /**
     * Reads from the channel until the buffer holds at least n bytes (n at most the buffer's
     * capacity).
     *
     * @return false when the file ends first.
     */
    protected boolean ensureBufferRemaining(int n) throws IOException
    {
        if (mBufferRemaining >= n)
        {
            return true;
        }
        // Moves the unread bytes to the front and turns the buffer to filling, so its position
        // equals mBufferRemaining.
        mBuffer.compact();
        // New bytes are read from just after the ones already buffered.
        long readPos = mPos + mBufferRemaining;
        // Positional reads may return fewer bytes than asked for, so the loop runs until n bytes
        // are there or the buffer is full.
        while (mBuffer.position() < n && mBuffer.hasRemaining())
        {
            int numRead = mChannel.read(mBuffer, readPos);
            // End of file: the bytes read so far stay buffered, and the method returns false if
            // they are fewer than n.
            if (numRead < 0)
            {
                break;
            }
            readPos += numRead;
        }
        mBuffer.flip();
        mBufferRemaining = mBuffer.remaining();
        return mBufferRemaining >= n;
    }

    @Override
    public int read() throws IOException
    {
        if (!ensureBufferRemaining(1))
        {
            return -1;
        }
        mPos++;
        mBufferRemaining--;
        return mBuffer.get() & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        if (!ensureBufferRemaining(1))
        {
            return -1;
        }
        // This returns only what is buffered, so it may be fewer than len; InputStream allows
        // that.
        int n = Math.min(len, mBufferRemaining);
        mBuffer.get(b, off, n);
        mPos += n;
        mBufferRemaining -= n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException
    {
        // A negative n skips nothing, and the target never passes the end of the file. For
        // example, with mPos 100, size 150 and n 80, it skips 50.
        long target = Math.min(mPos + Math.max(0, n), mChannel.size());
        long skipped = target - mPos;
        position(target);
        return skipped;
    }

    @Override
    public int available() throws IOException
    {
        // This is the whole rest of the file, not just the buffer: 0 past the end, and capped at
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, mChannel.size() - mPos));
    }

    /**
     * @return the file position of the next byte to read.
     */
    public long position()
    {
        return mPos;
    }

    /**
     * Moves to a file position; bytes already buffered are kept when it lies within them.
     */
    public void position(long newPos)
    {
        long delta = newPos - mPos;
        // A forward move within the buffered bytes keeps them. For example, with mPos 1000, 200
        // bytes buffered and newPos 1150, 50 bytes remain. Any backward or farther move drops the
        // buffer, and the next read refills it from newPos.
        if (delta >= 0 && delta <= mBufferRemaining)
        {
            mBuffer.position(mBuffer.position() + (int) delta);
            mBufferRemaining -= (int) delta;
        }
        else
        {
            mBuffer.clear();
            mBuffer.flip();
            mBufferRemaining = 0;
        }
        mPos = newPos;
    }

    /**
     * Closes the channel.
     */
    @Override
    public void close() throws IOException
    {
        // This closes the channel for every stream sharing it.
        mChannel.close();
    }
}
