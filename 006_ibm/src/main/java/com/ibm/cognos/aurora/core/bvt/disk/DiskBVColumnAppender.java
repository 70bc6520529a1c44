/*
 * Writes a column's values to its data file in append mode, one encoded record per value. The
 * stream counts every byte written, so mOffset always holds where the next record starts, even
 * while bytes sit unflushed in the buffer. When an index is given, that offset is logged there
 * before each record, which is what DiskBVColumnReader.get seeks by. Each append also raises the
 * column's record count, which the reader uses as its end.
 */
package com.ibm.cognos.aurora.core.bvt.disk;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.core.bvt.IBVColumnAppender;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;

/**
 * Appends values (type and value, as ValueFactory writes them) to the end of a column's data
 * file, recording each record's offset in the index when the column is random access.
 */
public class DiskBVColumnAppender implements IBVColumnAppender
{
    private final DiskBVColumn mColumn;
    private final DiskIndexAppender mIndex;
    private final DataOutputStream mOut;
    /**
     * Logical end of the data file, counting bytes still held in the buffer as written.
     */
    private long mOffset;

    public DiskBVColumnAppender(DiskBVColumn column, DiskIndexAppender index, File dataFile) throws IOException
    {
        mColumn = column;
        mIndex = index;
        // Starts at the current length because the stream appends. With 120 bytes already on disk,
        // the first new record is indexed at 120.
        mOffset = dataFile.exists() ? dataFile.length() : 0L;
        // The counting filter sits above the buffer, so it counts bytes as they are handed over,
        // not when they reach the file.
        mOut = new DataOutputStream(new FilterOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile, true)))
        {
            @Override
            public void write(int b) throws IOException
            {
                out.write(b);
                mOffset++;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException
            {
                // Passes the whole range on at once instead of FilterOutputStream's byte-by-byte
                // default, and counts len.
                out.write(b, off, len);
                mOffset += len;
            }
        });
    }

    public void append(IValue value) throws IOException
    {
        if (mIndex != null)
        {
            // Logged before encoding, so the index entry is the record's first byte: if the record
            // at 120 takes 9 bytes, the next entry is 129.
            mIndex.append(mOffset);
        }
        ValueFactory.encodeBinary(mOut, null, value);
        mColumn.incrementRecordCount();
    }

    public void close() throws IOException
    {
        try
        {
            // Closing flushes the buffer; the finally still closes the index if this throws.
            mOut.close();
        }
        finally
        {
            if (mIndex != null)
            {
                mIndex.close();
            }
        }
    }
}
