package com.norbevia.xqe.util.io;

import com.norbevia.xqe.util.pool.DirectByteBufferPool;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * An <pre>OutputStream</pre> derived type that writes data to a
 * <pre>FileChannel</pre> instance instead of a normal stream.
 *
 */
public final class FileChannelOutputStream extends OutputStream {

    /**
     * The mask used to retrieve the low order byte from an integer.
     */
    private static final int LOW_BYTE_MASK = 0xFF;
    
    /**
     * The file channel instance used to store the data.
     */
    private final FileChannel mChannel;

    /**
     * The buffer pool that manages the buffers used for communication.
     */
    private final DirectByteBufferPool mBufferPool;

    /**
     * The buffer used to queue up data before writing.
     */
    private ByteBuffer mBuffer;

    /**
     * Constructs an instance from a file channel.
     *
     * @param channel
     *          The file channel that will receive the data.
     *
     * @param bufferPool
     *          The buffer pool from which the write buffer is borrowed.
     *
     * @throws IOException
     *             If the buffer could not be obtained.
     */
    public FileChannelOutputStream(
            final FileChannel channel,
            final DirectByteBufferPool bufferPool)
    throws IOException {

        //
        //  Setup the channel and borrow our write buffer from the pool.
        //

        mChannel = channel;
        mBufferPool = bufferPool;
        mBuffer = mBufferPool.borrowBuffer();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(
            final int b)
    throws IOException {

        //
        //  Check to see whether our buffer has any room left in it in which
        //  case we flush it now.
        //

        if (!mBuffer.hasRemaining()) {
            flush();
        }

        //
        //  Queue up the byte.
        //

        mBuffer.put((byte) (b & LOW_BYTE_MASK));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(
            final byte[] buf)
    throws IOException {
        write(buf, 0, buf.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(
            final byte[] buf,
            final int offset,
            final int length)
    throws IOException {

        //
        //  Write to the buffer, but only copy in as much as it can take.
        //

        int bytesLeft = length;
        int localOffset = offset;

        // A zero length skips the loop, so nothing is queued or flushed.
        while (0 < bytesLeft) {

            //
            //  Check to see if we need to flush out our buffer before doing
            //  any more writing.
            //

            if (!mBuffer.hasRemaining()) {
                flush();
            }

            //
            //  Calculate whether or not we can write all of it or not.
            //

            final int bytesToWrite = Math.min(bytesLeft, mBuffer.remaining());

            mBuffer.put(buf, localOffset, bytesToWrite);

            //
            //  Now update our local state with what we wrote this time
            //  around. We loop back through in case we have not written out
            //  the entire request.
            //

            localOffset += bytesToWrite;
            bytesLeft -= bytesToWrite;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    throws IOException {
        if (null != mBuffer) {
            // Queued bytes are flushed before the buffer goes back to the pool, otherwise they
            // would be lost. The null check makes a second close(), such as from finalize(), do
            // nothing.
            flush();

            mBufferPool.returnBuffer(mBuffer);
            mBuffer = null;
    
            mChannel.close();
        }
    }

    /**
     * Retrieves the current position in the output stream.
     * 
     * @return The offset from the start of the stream that indicates the
     *         next byte to be written.
     * @throws IOException
     *             If an I/O related error occurs.
     */
    public long getPosition()
    throws IOException {
        // The channel offset counts only bytes already written. The bytes still queued are added,
        // so 4096 written plus 10 queued gives 4106.
        return(mChannel.position() + mBuffer.position());
    }

    /**
     * Closes the stream if it has not been closed yet.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        }
        finally {
            super.finalize();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush()
    throws IOException {

        // The buffer is kept in write mode between calls. flip() turns the queued bytes into the
        // readable range.
        mBuffer.flip();

        if (mBuffer.hasRemaining()) {
            // This retries until the channel accepts at least one byte. Bytes it did not take stay
            // in the buffer.
            while (0 >= mChannel.write(mBuffer)) {
                Thread.yield();
            }

            // compact() moves any unwritten bytes to the front and puts the buffer back into write
            // mode, so they go out on the next flush.
            mBuffer.compact();
        }
        else {
            //
            //  Nothing queued; put the buffer back into write mode.
            //
            mBuffer.clear();
        }
    }
}
