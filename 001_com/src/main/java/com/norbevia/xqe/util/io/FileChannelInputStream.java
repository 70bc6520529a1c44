package com.norbevia.xqe.util.io;

import com.norbevia.xqe.util.pool.DirectByteBufferPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/***
 * An input stream implementation that reads bytes from a file channel
 * instance.
 *
 */
public final class FileChannelInputStream extends InputStream {

    /**
     * The mask to apply when returning the next byte from the stream. We
     * do this as bytes are signed by definition and should be in the range
     * 0 through 255 when presented to callers as well.
     */
    private static final int BYTE_MASK = 0xFF;

    /**
     * The channel instance.
     */
    private final FileChannel mChannel;

    /**
     * The buffer pool use to store the data retrieved from the underlying
     * file.
     */
    private final DirectByteBufferPool mBufferPool;

    /**
     * The byte buffer used to cache data read from the underlying data
     * source.
     */
    private ByteBuffer mBuffer;

    /**
     * Flag that indicates whether we have hit eof or not.
     */
    private boolean mEOF = false;

    /**
     * Constructs an instance from a file channel.
     *
     * @param channel
     *            A file channel from where the data will be read.
     * @param bufferPool
     *            The buffer pool that will be used as the basis of the
     *            channel buffer.
     */
    public FileChannelInputStream(final FileChannel channel,
            final DirectByteBufferPool bufferPool)
    throws IOException {

        mChannel = channel;
        mBufferPool = bufferPool;
        
        //
        //  Let us setup our channel buffer.
        //
        
        mBuffer = mBufferPool.borrowBuffer();
        // Making position equal limit leaves nothing readable, so the first read goes straight to
        // fillBuffer() whatever state the pooled buffer arrived in.
        mBuffer.position(mBuffer.limit());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException {
        //
        //  If the file has hit EOF then simply return the EOF marker.
        //

        if (mEOF) {
            return(-1);
        }

        //
        //  If our file buffer don't have anything in it then refill it from
        //  the file.
        //
        if (!mBuffer.hasRemaining()) {
            // Refilling happens only when the buffer is empty, so each read returns bytes from a
            // single channel read at most.
            if (!fillBuffer()) {
                return(-1);
            }
        }

        //
        //  Read the character and mask off the lower order byte.
        //

        return(BYTE_MASK & mBuffer.get());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(
            final byte[] buf)
    throws IOException {

        //
        //  If the file has hit EOF then return the EOF marker.
        //

        if (mEOF) {
            return(-1);
        }

        //
        //  If our file buffer don't have anything in it then refill it from
        //  the file.
        //
        if (!mBuffer.hasRemaining()) {
            if (!fillBuffer()) {
                return(-1);
            }
        }

        //
        //  Copy as many buffered bytes as will fit into the caller's array.
        //
        final int bytesToCopy = Math.min(mBuffer.remaining(), buf.length);
        // At most what is already buffered is returned, so this can be fewer than buf.length even
        // before end of file. Callers must loop to fill the whole array.
        mBuffer.get(buf, 0, bytesToCopy);
        return(bytesToCopy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(
            final byte[] buf,
            final int offset,
            final int length)
    throws IOException {

        //
        //  If the file has hit EOF then return the EOF marker.
        //

        if (mEOF) {
            return(-1);
        }

        //
        //  If our file buffer don't have anything in it then refill it from
        //  the file.
        //
        if (!mBuffer.hasRemaining()) {
            if (!fillBuffer()) {
                return(-1);
            }
        }

        //
        //  Copy up to the requested number of buffered bytes.
        //

        final int bytesToCopy = Math.min(mBuffer.remaining(), length);
        mBuffer.get(buf, offset, bytesToCopy);
        return(bytesToCopy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    throws IOException {

        //
        //  If our file buffer is not yet closed then release it.
        //

        if (null != mBuffer) {
            // The null check makes close() safe to call again, which finalize() relies on. The EOF
            // flag makes later reads return -1 without touching the released buffer.
            mBufferPool.returnBuffer(mBuffer);
            mBuffer = null;
            mEOF = true;
            mChannel.close();
        }
    }

    /**
     * Retrieves the current position in the input stream.
     * 
     * @return The offset from the start of the stream that indicates the
     *         next byte to be read.
     * @throws IOException
     *             If an I/O related error occurs.
     */
    public long getPosition()
    throws IOException {
        // The channel is already past every byte buffered so far, so the unread bytes are
        // subtracted. For example, after an 8192-byte fill with 100 bytes consumed, 8192 - 8092 =
        // 100.
        return(mChannel.position() - mBuffer.remaining());
    }

    /**
     * Updates the current position pointer.
     * 
     * @param pos
     *            The new offset relative from the start of the stream.
     * @throws IOException
     *             If an I/O related error occurs.
     */
    public void setPosition(final long pos)
    throws IOException {
        mChannel.position(pos);
        // Setting limit to capacity and then position to limit discards the buffered bytes, so the
        // next read refills from the new channel offset and not from stale data.
        mBuffer.limit(mBuffer.capacity());
        mBuffer.position(mBuffer.limit());
        // Seeking back from end of file must allow reads again, so EOF is cleared here.
        mEOF = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize()
    throws Throwable {
        try {
            close();
        }
        finally {
            super.finalize();
        }
    }

    /**
     * Fills the mBuffer with the next portion of the file.
     *
     * True if the fill operation succeeded, false if we have hit EOF.
     */
    private boolean fillBuffer()
    throws IOException {

        //
        //  Clear the file buffer and read the next portion of the file
        //  into it.
        //

        mBuffer.clear();
        // One channel read may fill less than capacity. flip() then exposes only the bytes
        // actually read.
        mChannel.read(mBuffer);
        mBuffer.flip();

        //
        //  Check to see if we have hit EOF.
        //

        if (!mBuffer.hasRemaining()) {
            // A read that added no bytes, whether it returned -1 or 0, is treated as end of file.
            mEOF = true;
            return(false);
        }

        //
        //  Otherwise the buffer holds data ready to be read.
        //

        return(true);
    }
}
