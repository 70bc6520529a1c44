package com.norbevia.xqe.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream that copies every byte read from the underlying stream to an output stream (for
 * example a dump file), so the copy holds exactly what the reader consumed. The output stream is
 * owned by this stream: it is flushed when the input ends and closed with it.
 */
public class ForwardingInputStream extends FilterInputStream
{
    private final OutputStream forward;

    public ForwardingInputStream(InputStream in, OutputStream forward)
    {
        super(in);
        this.forward = forward;
    }

    @Override
    public int read() throws IOException
    {
        int b = super.read();
        if (b >= 0)
        {
            // Only data bytes are copied. The end marker -1 instead flushes the copy.
            forward.write(b);
        }
        else
        {
            forward.flush();
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int count = super.read(buffer, offset, length);
        // A read of zero bytes copies nothing and does not flush.
        if (count > 0)
        {
            forward.write(buffer, offset, count);
        }
        else if (count < 0)
        {
            forward.flush();
        }
        return count;
    }

    /**
     * Skipped bytes are read, so that they reach the copy too.
     */
    @Override
    public long skip(long n) throws IOException
    {
        // The buffer holds at most 8192 bytes. For n of zero or less it is empty, the loop does
        // not run and 0 is returned.
        byte[] buffer = new byte[(int) Math.min(Math.max(n, 0), 8192)];
        long skipped = 0;
        while (skipped < n)
        {
            // Reads through this class's read, so the skipped bytes are written to the copy.
            int count = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (count < 0)
            {
                // At end of stream fewer than n bytes may have been skipped; that count is
                // returned.
                break;
            }
            skipped += count;
        }
        return skipped;
    }

    /**
     * Marking is not supported: a reset would copy the same bytes twice.
     */
    @Override
    public boolean markSupported()
    {
        return false;
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            super.close();
        }
        finally
        {
            // The copy is closed even if closing the input throws.
            forward.close();
        }
    }
}
