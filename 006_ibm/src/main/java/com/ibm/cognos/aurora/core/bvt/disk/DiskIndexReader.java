package com.ibm.cognos.aurora.core.bvt.disk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the data file offset of a record from a column's index file.
 */
public class DiskIndexReader
{
    private final RandomAccessFile mFile;

    public DiskIndexReader(File indexFile) throws IOException
    {
        mFile = new RandomAccessFile(indexFile, "r");
    }

    public long getOffset(long recordIndex) throws IOException
    {
        // Entry n is at byte n*8; record 3 reads bytes 24 to 31. Past the end, readLong throws
        // EOFException.
        mFile.seek(recordIndex * 8L);
        return mFile.readLong();
    }

    public void close() throws IOException
    {
        mFile.close();
    }
}
