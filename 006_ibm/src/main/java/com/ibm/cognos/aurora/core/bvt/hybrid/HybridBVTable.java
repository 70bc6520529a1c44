/*
 * Keeps a list of disk columns for a table, each stored as its own files in one directory. The
 * directory is made when the first column is added, and dispose deletes it once it is empty.
 * Methods that touch the list are synchronized. openReader works on a copy of the list, so its
 * readers stay fixed while columns are added or dropped.
 */
package com.ibm.cognos.aurora.core.bvt.hybrid;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.core.bvt.IBVColumn;
import com.ibm.cognos.aurora.core.bvt.IBVColumnReader;
import com.ibm.cognos.aurora.core.bvt.IBVTable;
import com.ibm.cognos.aurora.core.bvt.IBVTableReader;
import com.ibm.cognos.aurora.core.bvt.disk.DiskBVColumn;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table whose columns are random-access disk columns in one directory (a data file and an
 * index file per column), while the table's structure is held in memory.
 */
public class HybridBVTable implements IBVTable
{
    private final File mDir;
    private final List<IBVColumn> mColumns = new ArrayList<IBVColumn>();
    /**
     * Only ever grows, so col_0.dat, col_1.dat, … are never reused, even after a column is
     * dropped.
     */
    private int mNextFileId;

    public HybridBVTable(String dirPath)
    {
        mDir = new File(dirPath);
    }

    public synchronized IBVColumn newColumn()
    {
        // A directory already there is reused; a failed mkdirs becomes an unchecked exception,
        // since the interface method declares none.
        if (!mDir.isDirectory() && !mDir.mkdirs())
        {
            throw new UncheckedIOException(new IOException("Can't create table directory: " + mDir));
        }
        IBVColumn col = new DiskBVColumn(new File(mDir, "col_" + (mNextFileId++) + ".dat").getPath(), true);
        mColumns.add(col);
        return col;
    }

    public synchronized void dropColumn(IBVColumn column)
    {
        if (mColumns.remove(column))
        {
            column.dispose();
        }
    }

    public synchronized List<IBVColumn> getColumns()
    {
        // A copy, so callers can iterate without the lock and can't change the table's list.
        return Collections.unmodifiableList(new ArrayList<IBVColumn>(mColumns));
    }

    public synchronized long getRowCount()
    {
        long rows = 0;
        for (IBVColumn c : mColumns)
        {
            // Takes the longest column, so columns of uneven length report the largest count; a
            // table with no columns has 0 rows.
            rows = Math.max(rows, c.getRecordCount());
        }
        return rows;
    }

    public IBVTableReader openReader() throws IOException
    {
        List<IBVColumn> cols = getColumns();
        final IBVColumnReader[] readers = new IBVColumnReader[cols.size()];
        try
        {
            for (int i = 0; i < readers.length; i++)
            {
                readers[i] = cols.get(i).openReader();
            }
        }
        catch (IOException ex)
        {
            // Closes the readers already opened before rethrowing; slots never reached are still
            // null.
            for (IBVColumnReader r : readers)
            {
                if (r != null)
                {
                    r.close();
                }
            }
            throw ex;
        }
        return new IBVTableReader()
        {
            public IValue[] nextRow() throws IOException
            {
                IValue[] row = new IValue[readers.length];
                for (int i = 0; i < readers.length; i++)
                {
                    // An EOFException from any column ends the rows, even if others have more
                    // values.
                    row[i] = readers[i].next();
                }
                return row;
            }

            public void reset() throws IOException
            {
                for (IBVColumnReader r : readers)
                {
                    r.reset();
                }
            }

            public void close() throws IOException
            {
                for (IBVColumnReader r : readers)
                {
                    r.close();
                }
            }
        };
    }

    public synchronized void dispose()
    {
        for (IBVColumn c : mColumns)
        {
            c.dispose();
        }
        mColumns.clear();
        File[] left = mDir.listFiles();
        if (left == null || left.length == 0)
        {
            // Runs only when the directory is empty, so files the columns left behind keep it in
            // place.
            mDir.delete();
        }
    }
}
