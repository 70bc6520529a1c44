/*
 * Reads back the records DiskBVColumnAppender wrote, by decoding them in sequence from the data
 * file. mNext counts the records consumed and stops reading at the column's record count, not at
 * the end of the file. get moves the stream to an offset taken from the index and then reads on
 * from there as next does.
 */
package com.ibm.cognos.aurora.core.bvt.disk;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.core.bvt.IBVColumnReader;
import com.ibm.norbevia.aurora.core.io.FileChannelDataInputStream;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the values of a column's data file in order, or (with the index) by record number.
 */
public class DiskBVColumnReader implements IBVColumnReader
{
    private final DiskBVColumn mColumn;
    private final DiskIndexReader mIndex;
    private final FileInputStream mFileIn;
    private final FileChannelDataInputStream mIn;
    /**
     * Number of the record next() will decode; reset and get move it along with the stream
     * position.
     */
    private long mNext;

    public DiskBVColumnReader(DiskBVColumn column, DiskIndexReader index, File dataFile) throws IOException
    {
        mColumn = column;
        mIndex = index;
        mFileIn = new FileInputStream(dataFile);
        mIn = new FileChannelDataInputStream(mFileIn.getChannel());
    }

    public IValue next() throws IOException
    {
        // Compared with the live count, so records appended after the reader opened become
        // readable.
        if (mNext >= mColumn.getRecordCount())
        {
            throw new EOFException();
        }
        IValue v = ValueFactory.decodeBinary(mIn, null);
        mNext++;
        return v;
    }

    public IValue get(long index) throws IOException
    {
        if (mIndex == null)
        {
            throw new UnsupportedOperationException("Column is not random access");
        }
        // The offset is read before the range check in next(), so an index past the end of the
        // index file fails there, in the index reader.
        mIn.position(mIndex.getOffset(index));
        // After get(5) the position is 6, so a following next() returns record 6.
        mNext = index;
        return next();
    }

    public void reset() throws IOException
    {
        mIn.position(0);
        mNext = 0;
    }

    public void close() throws IOException
    {
        try
        {
            // Closing the file stream also closes the channel mIn reads from; the index is closed
            // even if this throws.
            mFileIn.close();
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
