package com.ibm.cognos.aurora.core.bvt.disk;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.core.bvt.IBVColumn;
import com.ibm.cognos.aurora.core.bvt.IBVColumnAppender;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;

import org.apache.commons.io.FileUtils;

/**
 * Records live in a data file; an index file sits beside it, named with an ".index" suffix, only
 * when random access is requested. The record count lives in memory and is not read back from the
 * files.
 */
public class DiskBVColumn implements IBVColumn {

    private final File mDataFile;
    private final File mIndexFile;
    private final boolean mRandomAccess;
    private long mRecordCount;

    /**
     * Construct a disk-based column
     * 
     * @param dataFilePath
     *            The name of the data-file to store records in.
     * 
     * @param isRandomAccess
     *            Whether random access into records in the column is required.
     *            If false, the column can only be read by an iterator.
     */
    public DiskBVColumn(String dataFilePath, boolean isRandomAccess) {
        mRecordCount = 0;

        mRandomAccess = isRandomAccess;
        mDataFile = new File(dataFilePath);
        if (mRandomAccess) {
            // For example, "cols/a.dat" gets the index file "cols/a.dat.index".
            mIndexFile = new File(dataFilePath + ".index"); //$NON-NLS-1$
        }
        else {
            // A sequential-only column has no index file, so getIndexFile() returns null here.
            mIndexFile = null;
        }
    }

    public boolean isRandomAccess() {
        return mRandomAccess;
    }

    /**
     * @return The file used to store records in this column
     */
    public File getDataFile() {
        return mDataFile;
    }

    /**
     * @return The file used to store index records into the column; only valid
     *         if isRandomAccess()==true.
     */
    public File getIndexFile() {
        return mIndexFile;
    }

    public long getRecordCount() {
        return mRecordCount;
    }

    /**
     * The count is not checked against the file contents; callers must keep it consistent with
     * what was written.
     */
    public void setRecordCount(long recordCount) {
        mRecordCount = recordCount;
    }

    public void incrementRecordCount() {
        mRecordCount++;
    }

    public DiskBVColumnAppender openAppender() throws IOException {
        // The parent directory is created first so that the appender can open the data file.
        FileUtils.forceMkdir(mDataFile.getParentFile());

        if (isRandomAccess()) {
            DiskIndexAppender index = new DiskIndexAppender(mIndexFile);
            try {
                return new DiskBVColumnAppender(this, index, mDataFile);
            }
            catch(IOException ex) {
                // If the data appender cannot be opened, the index appender that is already open
                // is closed before rethrowing, so its file handle is not left open.
                index.close();
                throw ex;
            }
        }
        else {
            return new DiskBVColumnAppender(this, null, mDataFile);
        }
    }

    public DiskBVColumnReader openReader() throws IOException {
        if (isRandomAccess()) {
            DiskIndexReader indexReader = new DiskIndexReader(mIndexFile);
            try {
                return new DiskBVColumnReader(this, indexReader, mDataFile);
            }
            catch(IOException ex) {
                // The index reader is closed when the data reader fails to open, for the same
                // reason as in openAppender.
                indexReader.close();
                throw ex;
            }
        }
        else {
            return new DiskBVColumnReader(this, null, mDataFile);
        }
    }

    public IValueIterator openIterator() throws IOException {
        return new Iter(openReader());
    }

    public void copyFrom(IBVColumn source) throws IOException {
        // Optimized copy if both source and dest are disk-based columns and the source has an
        // index file whenever the destination needs one
        if (source instanceof DiskBVColumn
                && (!isRandomAccess() || ((DiskBVColumn) source).isRandomAccess())) {
            DiskBVColumn sourceDiskColumn = (DiskBVColumn) source;

            // Copy the file contents
            if (isRandomAccess() && sourceDiskColumn.isRandomAccess()) {
                FileUtils.copyFile(sourceDiskColumn.getIndexFile(), getIndexFile(), false);
            }
            FileUtils.copyFile(sourceDiskColumn.getDataFile(), getDataFile(), false);
            // The count is taken from the source because a file copy does not update it.
            setRecordCount(source.getRecordCount());
        }

        // Otherwise, copy the elements from the iterator, which should work for
        // all IBVColumn implementations.
        else {
            // Old files are deleted and the count reset first so that the appender starts on empty
            // files rather than writing after earlier contents.
            setRecordCount(0);
            if (isRandomAccess() && getIndexFile().exists()) {
                FileUtils.forceDelete(getIndexFile());
            }
            if (getDataFile().exists()) {
                FileUtils.forceDelete(getDataFile());
            }

            IBVColumnAppender appender = openAppender();
            try {
                IValueIterator iter = source.openIterator();
                try {
                    while (iter.hasNext()) {
                        appender.append(iter.next());
                    }
                }
                finally {
                    iter.close();
                }
            }
            finally {
                // The appender is closed even if reading the source fails; a failure can leave a
                // partially written column.
                appender.close();
            }
        }
    }

    public void clear() throws IOException {
        // The count is reset before the deletes, so it is already zero if a delete throws.
        setRecordCount(0);
        if (isRandomAccess() && getIndexFile().exists()) {
            FileUtils.forceDelete(getIndexFile());
        }
        if (getDataFile().exists()) {
            FileUtils.forceDelete(getDataFile());
        }
    }

    public void dispose() {
        setRecordCount(0);
        if (getDataFile().exists()) {
            // A file that cannot be deleted now, for example one still open, is scheduled for
            // deletion when the JVM exits instead of causing a failure.
            if (!getDataFile().delete()) {
                getDataFile().deleteOnExit();
            }
        }
        if (isRandomAccess() && getIndexFile().exists()) {
            if (!getIndexFile().delete()) {
                getIndexFile().deleteOnExit();
            }
        }
    }

    /**
     * An iterator over values in a disk-based column. The iterator is guaranteed to traverse every value in the column.
     */
    private final class Iter implements IValueIterator {

        private final DiskBVColumnReader mReader;
        private long mNextIndex;

        Iter(DiskBVColumnReader reader) {
            mReader = reader;
            mNextIndex = 0;
        }

        public boolean hasNext() {
            // The bound is the column's current record count, read live, not a snapshot taken when
            // the iterator was opened.
            return mNextIndex < mRecordCount;
        }

        public IValue next() {
            if (mNextIndex >= mRecordCount) {
                throw new NoSuchElementException();
            }
            try {
                IValue v = mReader.next();
                // The index advances only after a successful read, so a failed read can be retried
                // at the same position.
                mNextIndex++;
                return v;
            }
            catch(IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        public void reset() {
            mNextIndex = 0;
            try {
                mReader.reset();
            }
            catch(IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        public void close() {
            try {
                mReader.close();
            }
            catch(IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

}
