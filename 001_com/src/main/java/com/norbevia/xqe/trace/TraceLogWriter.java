package com.norbevia.xqe.trace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writer onto a trace or log file, in UTF-8. The file is opened (appending, with its parent
 * directories created) at the first write, so a trace that never writes leaves no empty file, and
 * the constructor throws nothing.
 */
public class TraceLogWriter extends Writer
{
    private final File mFile;
    private Writer mOut = null;
    private boolean mClosed = false;

    public TraceLogWriter(File file)
    {
        mFile = file;
    }

    public File getFile()
    {
        return mFile;
    }

    private Writer out() throws IOException
    {
        // Checked before opening, so a closed writer never reopens or recreates the file.
        if (mClosed)
        {
            throw new IOException("Trace log writer closed: " + mFile);
        }
        if (mOut == null)
        {
            // The absolute form makes a bare file name still have a parent directory.
            File parent = mFile.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists())
            {
                parent.mkdirs();
            }
            // Opened in append mode, so text already in the file is kept.
            mOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mFile, true), StandardCharsets.UTF_8));
        }
        return mOut;
    }

    @Override
    public synchronized void write(char[] cbuf, int off, int len) throws IOException
    {
        out().write(cbuf, off, len);
    }

    @Override
    public synchronized void write(String str, int off, int len) throws IOException
    {
        out().write(str, off, len);
    }

    @Override
    public synchronized void flush() throws IOException
    {
        // Before the first write there is nothing to flush, and flushing must not create the file.
        if (mOut != null)
        {
            mOut.flush();
        }
    }

    @Override
    public synchronized void close() throws IOException
    {
        if (mClosed)
        {
            return;
        }
        // Set before the stream is closed, so a second close returns at once even if the first one
        // threw.
        mClosed = true;
        if (mOut != null)
        {
            mOut.close();
            mOut = null;
        }
    }
}
