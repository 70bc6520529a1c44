package com.ibm.cognos.aurora.core.bvt.disk;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends the data file offset of each record (a big-endian long) to a column's index file.
 */
public class DiskIndexAppender
{
    private final DataOutputStream mOut;

    public DiskIndexAppender(File indexFile) throws IOException
    {
        // Append mode keeps the entries of records already in the data file.
        mOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile, true)));
    }

    public void append(long offset) throws IOException
    {
        // Eight bytes per record, so record n's offset sits at byte n*8, as DiskIndexReader
        // expects.
        mOut.writeLong(offset);
    }

    public void close() throws IOException
    {
        mOut.close();
    }
}
