/*
 * Caches MDX cube result sets on local disk. Each result set is written once, as one edge file per
 * axis plus one cell file, and is read back later through new file-backed iterators.
 * createCachedResultSet gives each result set a unique id from a JVM-wide counter and builds a
 * ResultSetData holding one EdgeData per axis and a CellData. That ResultSetData then drains the
 * source axis and cell iterators into the files. Edge files hold integer member indexes per
 * dimension position; cell files hold only non-null cells with their ordinal, data type and
 * encoded value. Every file goes through the shared direct buffer pool and, when encryption is on,
 * through CryptoProvider streams on both write and read; the root directory is emptied on
 * construction and removed on release.
 */
package com.norbevia.xqe.runtree.olap.mdx.data.cache;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICellIterator;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.Cell;
import com.norbevia.xqe.resultsets.md.Tuple;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.io.FileChannelInputStream;
import com.norbevia.xqe.util.io.FileChannelOutputStream;
import com.norbevia.xqe.util.io.FileCleanerService;
import com.norbevia.xqe.util.pool.DirectByteBufferPool;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The sole purpose of this class is to store the result set information using
 * the disk files.
 *
 */
public class DiskBackedCubeResultSetCache extends AbstractCubeResultSetCache
{
    /**
     * File names are built as <root>/ResultSet_<id>_EdgeData_<axis>.data and
     * <root>/ResultSet_<id>_CellData.data. For id 7 with two axes that gives
     * ResultSet_7_EdgeData_0.data, ResultSet_7_EdgeData_1.data and ResultSet_7_CellData.data.
     */
    private static final String RESULT_SET_PREFIX = "ResultSet_";
    private static final String EDGE_DATA_SUFFIX = "_EdgeData_";
    private static final String CELL_DATA_SUFFIX = "_CellData";

    private static final String DATA_EXTENSION = ".data";
    /**
     * "rw" is used only when writing a cache file, and "r" only when an iterator reads one back.
     */
    private static final String READ_WRITE_MODE = "rw";
    private static final String READ_MODE = "r";

    /**
     * Static, so ids keep rising across every cache instance in the JVM. incrementAndGet makes the
     * first id 1 and keeps concurrent createCachedResultSet calls from sharing file names.
     */
    private static final AtomicLong RESULT_SET_ID_COUNTER = new AtomicLong(0);
    private static final XQELogger LOGGER =
        XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine.ResultSetCache", LogLevel.INFO);

    /**
     * This class itself uses the cube only for the name passed to the base class.
     */
    protected final ICube mCube;
    private final File mRootDirectory;
    /**
     * Fixed for the cache's lifetime. This matters because the same flag selects both the
     * encrypting writer and the decrypting reader, and a file written one way cannot be read the
     * other way.
     */
    private final boolean mUseEncryption;
    /**
     * Shared by every FileChannelOutputStream and FileChannelInputStream this cache opens, both
     * for writing and for iteration.
     */
    private final DirectByteBufferPool mBufferPool;

    public DiskBackedCubeResultSetCache(final ICube cube,
                                        final IResultSetCacheKeyMaker keyMaker,
                                        final File rootDirectory,
                                        final boolean useEncryption,
                                        final DirectByteBufferPool bufferPool) throws IOException
    {
        super(cube.getName(), keyMaker);

        mCube = cube;
        mRootDirectory = rootDirectory;
        mUseEncryption = useEncryption;
        mBufferPool = bufferPool;

        // pre-clean the root directory
        try
        {
            // Anything already under the root directory is deleted, including files from earlier
            // runs. A failure here is only logged, so construction still goes on to mkdirs.
            rmdirRecursive(mRootDirectory);
        }
        catch(Exception ex)
        {
            LOGGER.log(LogLevel.ERROR, ex);
        }

        // (re-)create it
        mRootDirectory.mkdirs();
    }


    // ~ AbstractCubeResultSetCache method implementations
    // ---------------------------------------------------------------------------------------------

    @Override
    protected ICachedCubeResultSet createCachedResultSet(final Object cacheKey,
                                                         final ICubeResultSet resultSet)
    {
        // Declared outside the try so the catch can delete whatever files a partly populated
        // ResultSetData has already written.
        ResultSetData rsData = null;
        LOGGER.log(LogLevel.TRACE, OperationEnum.START, "Started serializing result set to disk.");
        try
        {
            // Recreates the root directory if it has vanished since construction, for example
            // after releaseImpl removed it.
            if(!mRootDirectory.exists())
                mRootDirectory.mkdirs();

            final int axisCount = resultSet.getNumAxes();
            final IDimension[][] axisDimensions = new IDimension[axisCount][];

            // The id is taken once and shared by the cell file and every edge file, so all files
            // of one result set carry the same number.
            final long resultSetId = RESULT_SET_ID_COUNTER.incrementAndGet();
            final File cellStoreFile = makeCellDataFile(resultSetId);
            final File[] edgeStoreFiles = new File[axisCount];
            // Dimensions are captured per axis up front because EdgeData needs them to size its
            // member indexes before any tuple is written.
            for(int axis=0; axis<axisCount; ++axis)
            {
                axisDimensions[axis] = resultSet.getDimensions(axis);
                edgeStoreFiles[axis] = makeEdgeDataFile(resultSetId, axis);
            }

            rsData = new ResultSetData(cacheKey, axisCount, axisDimensions, cellStoreFile, edgeStoreFiles);
            // Population writes the files. If it throws, the catch below destroys them and
            // rethrows wrapped, so a caller never receives a half-written entry.
            rsData.populateCaches(resultSet);
            return rsData;
        }
        catch(Exception ex)
        {
            LOGGER.log(LogLevel.ERROR, ex);
            if(null != rsData)
                rsData.destroyCache();
            // Any failure, whether IOException or runtime, reaches the caller as an
            // XQERuntimeException with the generic unexpected-exception key.
            throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
        }
        finally
        {
            LOGGER.log(LogLevel.TRACE, OperationEnum.END, "Finished serializing result set to disk.");
        }
    }

    @Override
    protected void releaseImpl() {
        try {
            // Removes the whole root directory, including the files of every result set this cache
            // still holds, without calling each entry's destroyCache.
            rmdirRecursive(mRootDirectory);
        }
        catch(Exception ex)
        {
            LOGGER.log(LogLevel.ERROR, ex);
        }
    }

    // ~ utility methods
    // ---------------------------------------------------------------------------------------------
    
    private static void rmdirRecursive(File dir) throws IOException
    {
        // A missing directory is treated as already removed, which lets the constructor run on a
        // fresh path.
        if(!dir.exists())
            return;

        // Works depth first, so subdirectories are emptied and deleted before their parent. The
        // first file or directory that won't delete aborts the walk with an IOException naming its
        // canonical path.
        for(File f : dir.listFiles()) {
            if(f.isDirectory()) {
                rmdirRecursive(f);
            }
            else {
                if(!f.delete())
                    throw new IOException("Failed to remove file: " + f.getCanonicalPath());
            }
        }
        if(!dir.delete())
            throw new IOException("Failed to remove directory: " + dir.getCanonicalPath());
    }

    /**
     * Using the canonical root path makes every returned file absolute, however the root was
     * given.
     */
    private File makeEdgeDataFile(final long resultSetId, final int axisNum) throws IOException
    {
        final StringBuilder pathBuilder = new StringBuilder(mRootDirectory.getCanonicalPath());
        pathBuilder.append(File.separatorChar).append(RESULT_SET_PREFIX).append(resultSetId);
        pathBuilder.append(EDGE_DATA_SUFFIX).append(axisNum).append(DATA_EXTENSION);
        return new File(pathBuilder.toString());
    }

    private File makeCellDataFile(final long resultSetId) throws IOException
    {
        final StringBuilder pathBuilder = new StringBuilder(mRootDirectory.getCanonicalPath());
        pathBuilder.append(File.separatorChar).append(RESULT_SET_PREFIX).append(resultSetId);
        pathBuilder.append(CELL_DATA_SUFFIX).append(DATA_EXTENSION);
        return new File(pathBuilder.toString());
    }


    // ~ ResultSetData
    // ---------------------------------------------------------------------------------------------

    private final class ResultSetData implements ICachedCubeResultSet
    {
        /**
         * Used only in the log message written when the entry is destroyed.
         */
        private final Object mCacheKey;
        private final int mAxisCount;
        /**
         * Set in populateCaches and null until then.
         */
        private ITuple mSlicer = null;
        private final EdgeData[] mEdges;
        private CellData mCells;
        private boolean mDestroyed = false;
        /**
         * Sum in bytes of the edge file sizes and the cell file size. Each size is taken after its
         * file is closed, so the length includes everything flushed.
         */
        private AtomicLong mCacheSize = new AtomicLong(0L);

        ResultSetData(final Object cacheKey,
                 final int axisCount,
                 final IDimension[][] axisDimensions,
                 final File cellStoreFile,
                 final File[] edgeStoreFiles)
        {
            mCacheKey = cacheKey;
            mAxisCount = axisCount;

            // Only File objects are created here; nothing touches the disk until populateCaches.
            mCells = new CellData(cellStoreFile);
            mEdges = new EdgeData[mAxisCount];
            for(int i=0; i<mAxisCount; ++i)
                mEdges[i] = new EdgeData(i, axisDimensions[i], edgeStoreFiles[i]);
        }

        /**
         * Order is slicer, then each axis in number order, then cells. Each source iterator is
         * released in a finally even when writing fails, and a file's size is added only after its
         * write succeeded.
         */
        void populateCaches(final ICubeResultSet resultSet) throws IOException
        {
            mSlicer = cacheTuple(resultSet.getSlicer());

            for(int i=0; i<mAxisCount; ++i)
            {
                final EdgeData edgeData = mEdges[i];
                final XIterator edgeIter = resultSet.getAxisIterator(i);
                try
                {
                    edgeData.populateCache(edgeIter);
                }
                finally
                {
                    edgeIter.release();
                }
                mCacheSize.addAndGet(edgeData.getFileSize());
            }

            final XCellIterator cellIter = resultSet.getCellIterator();
            try
            {
                mCells.populateCache(cellIter);
            }
            finally
            {
                cellIter.release();
            }
            mCacheSize.addAndGet(mCells.getFileSize());
        }

        /**
         * Copies the slicer's members into a new Tuple. Each calculated member is replaced with a
         * CachedCalculatedMember built from it; other members are kept as they are.
         */
        private ITuple cacheTuple(final ITuple slicer)
        {
            final IMember[] slicerMembers = slicer.getMembers();
            final IMember[] copySlicerMembers = new IMember[slicerMembers.length];

            for(int index=0; index<slicerMembers.length; ++index)
            {
                final IMember member = slicerMembers[index];
                if(member.isCalculatedMember())
                {
                    copySlicerMembers[index] = new CachedCalculatedMember((CalculatedMember)member);
                }
                else
                {
                    copySlicerMembers[index] = member;
                }
            }

            return new Tuple(copySlicerMembers);
        }

        // ---------------------------------------------------------------------------------------------

        @Override
        public boolean isValid()
        {
            // An entry is valid only until destroyCache runs, and only while the cell file and
            // every edge file still exist on disk. A file removed from outside, for example by
            // releaseImpl, makes the entry invalid.
            if(mDestroyed)
                return false;
            if(!mCells.getStoreFile().exists())
                return false;
            for(EdgeData ed : mEdges)
            {
                if(!ed.getStoreFile().exists())
                    return false;
            }
            return true;
        }

        @Override
        public void destroyCache()
        {
            // Repeated calls do nothing, so destroyCache can run both from the failure path in
            // createCachedResultSet and later from the owner.
            if(mDestroyed)
                return;

            if(LOGGER.isOn(LogLevel.INFO))
            {
                LOGGER.log(LogLevel.INFO, "Destroying cache with key " + mCacheKey.toString());
            }

            // Set before any delete, so the entry reports invalid from here on even if some
            // deletes fail.
            mDestroyed = true;

            // Each edge is destroyed in its own try, so one failure is logged and the remaining
            // edges and the cell file are still handled.
            for(int i=0; i<mEdges.length; ++i)
            {
                try
                {
                    mEdges[i].destroy();
                    // Edge slots and mCells are nulled after destruction, so iterators and sizes
                    // must not be requested once the cache is destroyed.
                    mEdges[i] = null;
                }
                catch(Exception ex)
                {
                    LOGGER.log(LogLevel.ERROR, ex);
                }
            }

            try
            {
                mCells.destroy();
                mCells = null;
            }
            catch(Exception ex)
            {
                LOGGER.log(LogLevel.ERROR, ex);
            }
        }

        @Override
        public long getCacheSize() {
            return mCacheSize.get();
        }

        // ---------------------------------------------------------------------------------------------

        @Override
        public IIterator getAxisIterator(int axisNumber) {
            // Every call opens a new read stream positioned at the first tuple of the edge file.
            // The caller must call release to close it.
            return new EdgeIter(mEdges[axisNumber]);
        }

        @Override
        public long getAxisSize(int axisNumber) {
            // Returns the count recorded while writing; the file itself has no header.
            return mEdges[axisNumber].getTupleCount();
        }

        @Override
        public ICellIterator getCellIterator() {
            // Like getAxisIterator, each call opens its own stream over the cell file, and that
            // stream must be released.
            return new CellIter(mCells);
        }

        @Override
        public IDimension[] getDimensions(int axisNumber) {
            return mEdges[axisNumber].getDimensions();
        }

        @Override
        public int getNumAxes() {
            return mAxisCount;
        }

        @Override
        public XScrollableIterator getScrollableAxisIterator(int axisNumber) {
            // Only forward iteration is offered over the disk files.
            throw new UnsupportedOperationException();
        }

        @Override
        public ITuple getSlicer() {
            return mSlicer;
        }

    } // ResultSetData


    // ~ EdgeData
    // ---------------------------------------------------------------------------------------------

    private final class EdgeData
    {
        private final int mAxisNumber;
        private final File mStoreFile;
        private final IDimension[] mDimensions;
        /**
         * One index per dimension position on this axis. For each position, the serialized tuple
         * stores the int that this position's index assigns to the member.
         */
        private final MemberIndex[] mMemberIndexes;
        /**
         * Incremented per tuple written. Readers stop after this many tuples because the file has
         * no terminator.
         */
        private long mTupleCount = 0L;

        EdgeData(final int axisNumber, final IDimension[] dimensions, final File storeFile)
        {
            mAxisNumber = axisNumber;
            mDimensions = dimensions;
            mStoreFile = storeFile;

            mMemberIndexes = new MemberIndex[mDimensions.length];
            for(int i=0; i<mMemberIndexes.length; ++i)
            {
                mMemberIndexes[i] = new MemberIndex();
            }
        }

        IDimension[] getDimensions() { return mDimensions; }
        File getStoreFile() { return mStoreFile; }
        long getTupleCount() { return mTupleCount; }
        /**
         * Returns 0 if the file has not been written yet, since File.length gives 0 for a missing
         * file.
         */
        long getFileSize() { return mStoreFile.length(); }

        /**
         * Serialize all tuples from the given edge iterator into the corresponding
         * data file using a FileChannelOutputStream and a DataOutputStream. 
         */
        void populateCache(final XIterator edgeIter) throws IOException
        {
            // The stream chain is channel stream, then an optional encrypting stream, then
            // DataOutputStream. Closing dos closes the chain below it, and raf is closed
            // afterwards in the outer finally.
            final RandomAccessFile raf = new RandomAccessFile(mStoreFile, READ_WRITE_MODE);
            try
            {
                final FileChannel channel = raf.getChannel();
                OutputStream os = new FileChannelOutputStream(channel, mBufferPool);

                if(mUseEncryption)
                {
                    try
                    {
                        os = CryptoProvider.createEncryptingOutputStream(os);
                    }
                    catch(Exception ex)
                    {
                        LOGGER.log(LogLevel.ERROR, ex);
                        // The plain channel stream is closed here because dos does not exist yet;
                        // raf is still closed by the outer finally.
                        os.close();
                        throw new XQERuntimeException(
                            XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
                    }
                }

                final DataOutputStream dos = new DataOutputStream(os);

                // Keyed by identity, so a calculated member instance seen in many tuples is
                // wrapped once and the member index always gets that one wrapper for it. The map
                // lives for one call, so wrappers are not shared across axes.
                final Map<IMember,IMember> calcMemberCache = new IdentityHashMap<IMember, IMember>();
                try
                {
                    ITuple tuple;
                    // The source edge iterator signals its end by returning null; hasNext is not
                    // consulted.
                    while(null != (tuple = (ITuple)edgeIter.next()))
                    {
                        serializeTuple(tuple, dos, calcMemberCache);
                        ++mTupleCount;
                    }
                }
                finally
                {
                    dos.close();
                }
            }
            finally
            {
                raf.close();
            }

            // Runs only after the whole edge has been written and the file closed, so no map call
            // follows it during writing.
            for(MemberIndex idx : mMemberIndexes)
                idx.clearMapping();

            if(LOGGER.isOn(LogLevel.TRACE))
            {
                LOGGER.log(LogLevel.TRACE, String.format(
                    "Serialized %d tuples for axis %d.", mTupleCount, mAxisNumber));
            }
        }

        // ---------------------------------------------------------------------------------------------

        private void serializeTuple(final ITuple tuple,
                                    final DataOutput out,
                                    final Map<IMember,IMember> calcMemberCache) throws IOException
        {
            // Each tuple becomes size ints with no length prefix; for an axis with 2 dimensions, 3
            // tuples take 24 bytes before any encryption. The tuple size must match the axis
            // dimension count, because reading uses mDimensions.length.
            final int size = tuple.size();
            for(int i=0; i<size; ++i)
            {
                IMember member = tuple.getMember(i);
                if(member.isCalculatedMember())
                {
                    IMember cached = calcMemberCache.get(member);
                    if(null == cached)
                    {
                        cached = new CachedCalculatedMember((CalculatedMember)member);
                        calcMemberCache.put(member, cached);
                    }
                    member = cached;
                }
                // Position i always goes through mMemberIndexes[i], and the same index turns the
                // int back into a member on reading.
                out.writeInt(mMemberIndexes[i].map(member));
            }
        }

        private ITuple deserializeTuple(final DataInput in) throws IOException
        {
            // Reads exactly one int per dimension, mirroring serializeTuple, and rebuilds the
            // tuple from the members the per-position indexes return.
            final int size = mDimensions.length;
            final IMember[] members = new IMember[size];
            for(int i=0; i<size; ++i)
            {
                final int index = in.readInt();
                members[i] = mMemberIndexes[i].forIndex(index);
            }
            return new Tuple(members);
        }

        // ---------------------------------------------------------------------------------------------

        void destroy()
        {
            // A file that won't delete now is logged at WARN and handed to
            // FileCleanerService.deleteLater instead of raising an error.
            if(mStoreFile.exists())
            {
                if(!mStoreFile.delete())
                {
                    if(LOGGER.isOn(LogLevel.WARN))
                    {
                        LOGGER.log(LogLevel.WARN, "Delete failed on edge data store file: " + mStoreFile.getPath());
                    }
                    FileCleanerService.getInstance().deleteLater(mStoreFile);
                }
            }
        }
    }


    // ~ CellData
    // ---------------------------------------------------------------------------------------------

    private final class CellData
    {
        private final File mStoreFile;
        /**
         * These counts only feed the trace message after writing.
         */
        private long mNonNullCellCount = 0L;
        private long mNullCellCount = 0L;
        /**
         * Ordinal of the last non-null cell written, or -1 if there were no cells or all were
         * null. CellIter reads until it has returned this ordinal.
         */
        private long mMaxOrdinal = -1L;

        CellData(File storeFile)
        {
            mStoreFile = storeFile;
        }

        File getStoreFile() { return mStoreFile; }
        long getFileSize() { return mStoreFile.length(); }
        long getMaxCellOrdinal() { return mMaxOrdinal; }

        /**
         * Serialize all cells from the given cell iterator into the corresponding
         * data file using a FileChannelOutputStream and a DataOutputStream. 
         */
        void populateCache(final XCellIterator cellIter) throws IOException
        {
            // Same stream chain, error handling and close order as EdgeData.populateCache.
            final RandomAccessFile raf = new RandomAccessFile(mStoreFile, READ_WRITE_MODE);
            try
            {
                final FileChannel channel = raf.getChannel();
                OutputStream os = new FileChannelOutputStream(channel, mBufferPool);

                if(mUseEncryption)
                {
                    try
                    {
                        os = CryptoProvider.createEncryptingOutputStream(os);
                    }
                    catch(Exception ex)
                    {
                        LOGGER.log(LogLevel.ERROR, ex);
                        os.close();
                        throw new XQERuntimeException(
                            XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
                    }
                }

                final DataOutputStream dos = new DataOutputStream(os);
                try
                {
                    // Cells are expected in ascending ordinal order; the gap arithmetic and
                    // mMaxOrdinal rely on it.
                    long lastCellOrdinal = -1L;
                    ICell cell;
                    while(null != (cell = cellIter.next()))
                    {
                        // A cell with no value object or a null value is not written at all. The
                        // reader sees such cells only as ordinals missing from the stream.
                        if((null == cell.getValue()) || cell.getValue().isNull())
                        {
                            mNullCellCount += (cell.getOrdinal() - lastCellOrdinal);
                            continue;
                        }
                        serializeCell(cell, dos);
                        ++mNonNullCellCount;
                        // Counts ordinals skipped since the previous written cell. If
                        // lastCellOrdinal is 2, this cell is 5, and ordinals 3 and 4 never came
                        // from the iterator, then 5 - 2 - 1 = 2 is added.
                        mNullCellCount += (cell.getOrdinal() - lastCellOrdinal - 1);
                        lastCellOrdinal = cell.getOrdinal();
                    }
                    // Stays -1 when nothing was written, which makes CellIter.hasNext false from
                    // the start.
                    mMaxOrdinal = lastCellOrdinal;
                }
                finally
                {
                    dos.close();
                }
            }
            finally
            {
                raf.close();
            }

            if(LOGGER.isOn(LogLevel.TRACE))
            {
                LOGGER.log(LogLevel.TRACE, String.format(
                    "Serialized %d non-null cells, skipped %d null cells.", mNonNullCellCount, mNullCellCount));
            }
        }

        // ---------------------------------------------------------------------------------------------

        private void serializeCell(final ICell cell, final DataOutput out) throws IOException
        {
            // Record layout is a long ordinal, then the type header, then the value's own
            // encoding. For an exact-numeric value that is 8+1+1+4+4 = 18 bytes before the value
            // bytes.
            out.writeLong(cell.getOrdinal());
            // Every non-null value is cast to Value, whose encode and decode must write and read
            // the same bytes.
            serializeValue((Value)cell.getValue(), out);
        }

        private ICell deserializeCell(final DataInput in) throws IOException
        {
            final long ordinal = in.readLong();
            final IValue value = deserializeValue(in);
            return new Cell(ordinal, value);
        }

        // ---------------------------------------------------------------------------------------------

        private void serializeValue(final Value value, final DataOutput out) throws IOException
        {
            serializeDataType(value.getDataType(), out);
            value.encode(out);
        }

        private IValue deserializeValue(final DataInput in) throws IOException
        {
            final IDataType dataType = deserializeDataType(in);
            // A new empty value of the stored type is created and filled from the stream. decode
            // must consume exactly what encode wrote, or every later record is misaligned.
            final Value value = (Value)dataType.createValue();
            value.decode(in);
            return value;
        }

        // ---------------------------------------------------------------------------------------------

        private void serializeDataType(final IDataType dataType, final DataOutput out) throws IOException
        {
            // Header is one byte of type code and one flag byte, plus precision and scale ints for
            // exact numerics only. Other types are rebuilt from the code alone.
            out.writeByte(dataType.getCCLTypeCode());
            if(dataType.isExactNumeric())
            {
                out.writeBoolean(true);
                out.writeInt(dataType.getPrecision());
                out.writeInt(dataType.getScale());
            }
            else
            {
                out.writeBoolean(false);
            }
        }

        private IDataType deserializeDataType(final DataInput in) throws IOException
        {
            // Must read the fields in exactly the order serializeDataType writes them.
            final byte cclDType = in.readByte();
            final boolean isExactNumeric = in.readBoolean();
            if(isExactNumeric)
            {
                final int precision = in.readInt();
                final int scale = in.readInt();
                return DataTypeFactory.getDataType(cclDType, precision, scale);
            }
            else
            {
                return DataTypeFactory.getDataType(cclDType);
            }
        }

        // ---------------------------------------------------------------------------------------------

        private void destroy()
        {
            if(mStoreFile.exists())
            {
                if(!mStoreFile.delete())
                {
                    if(LOGGER.isOn(LogLevel.WARN))
                    {
                        LOGGER.log(LogLevel.WARN, "Delete failed on cell data store file: " + mStoreFile.getPath());
                    }
                    FileCleanerService.getInstance().deleteLater(mStoreFile);
                }
            }
        }
    }


    // ~ EdgeIter
    // ---------------------------------------------------------------------------------------------

    private final class EdgeIter implements IIterator
    {
        private final EdgeData mData;
        private FileChannelInputStream mChannelStream = null;
        private DataInputStream mDataStream = null;
        /**
         * -1 before the first tuple; after each next it is the zero-based position of the tuple
         * just returned.
         */
        private long mCurrentIndex = -1;

        EdgeIter(final EdgeData data)
        {
            mData = data;
            // The file is opened eagerly, so constructing an iterator can throw an
            // XQERuntimeException if the file is missing or unreadable.
            openStorageFile();
        }

        @Override
        public long getIndex() { return mCurrentIndex; }

        @Override
        public boolean hasNext()
        {
            // True while fewer than the recorded number of tuples have been returned. With 3
            // tuples it is true at indexes -1, 0 and 1 and false at 2.
            return mCurrentIndex+1 < mData.getTupleCount();
        }

        @Override
        public Object next()
        {
            // Returns null rather than throwing once all tuples are read, matching how
            // populateCache consumes its source iterators.
            if(mCurrentIndex+1 >= mData.getTupleCount())
                return null;

            ITuple tuple = null;
            try
            {
                tuple = mData.deserializeTuple(mDataStream);
            }
            catch(IOException ex)
            {
                LOGGER.log(LogLevel.ERROR, ex);
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
            }
            // Advanced only after a successful read, so a failed read leaves the index on the last
            // good tuple.
            ++mCurrentIndex;
            return tuple;
        }

        @Override
        public void release()
        {
            closeStorageFile();
        }

        // ---------------------------------------------------------------------------------------------

        private void openStorageFile()
        {
            RandomAccessFile raf = null;
            try
            {
                raf = new RandomAccessFile(mData.getStoreFile(), READ_MODE);
                // The read chain mirrors the writer: channel stream, then a decrypting stream when
                // encryption is on, then DataInputStream.
                mChannelStream = new FileChannelInputStream(raf.getChannel(), mBufferPool);

                if(mUseEncryption)
                {
                    try
                    {
                        final InputStream decryptingStream = CryptoProvider.createDecryptingInputStream(mChannelStream);
                        mDataStream = new DataInputStream(decryptingStream);
                    }
                    catch(Exception ex)
                    {
                        LOGGER.log(LogLevel.ERROR, ex);
                        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
                    }
                }
                else
                {
                    mDataStream = new DataInputStream(mChannelStream);
                }
            }
            catch(IOException ex)
            {
                LOGGER.log(LogLevel.ERROR, ex);

                // On IOException the RandomAccessFile is closed before rethrowing.
                if(null != raf)
                    try {raf.close();} catch(IOException ex2) { LOGGER.log(LogLevel.ERROR, ex2); }

                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
            }
        }

        private void closeStorageFile()
        {
            try
            {
                // Closing the DataInputStream closes the streams layered beneath it. A close
                // failure is logged and rethrown as an XQERuntimeException.
                if(null != mDataStream)
                    mDataStream.close();
            }
            catch(IOException ex)
            {
                LOGGER.log(LogLevel.ERROR, ex);
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
            }
        }
    }


    // ~ CellIter
    // ---------------------------------------------------------------------------------------------

    private final class CellIter implements ICellIterator
    {
        private final CellData mData;
        private FileChannelInputStream mChannelStream = null;
        private DataInputStream mDataStream = null;
        /**
         * Holds the ordinal of the last cell returned, not a count; -1 before the first call.
         */
        private long mCurrentOrdinal = -1;

        CellIter(final CellData data)
        {
            mData = data;
            openStorageFile();
        }

        @Override
        public long getIndex() { return mCurrentOrdinal; }

        @Override
        public boolean hasNext() {
            // Compares ordinals, not counts. With non-null cells at 0, 4 and 9, hasNext stays true
            // until the cell with ordinal 9 has been returned.
            return mCurrentOrdinal < mData.getMaxCellOrdinal();
        }

        @Override
        public ICell next()
        {
            if(mCurrentOrdinal >= mData.getMaxCellOrdinal())
                return null;

            ICell cell = null;
            try
            {
                // Only non-null cells are in the file, so successive calls can return ordinals
                // with gaps; the gaps are the null cells that were skipped when writing.
                cell = mData.deserializeCell(mDataStream);
            }
            catch(IOException ex)
            {
                LOGGER.log(LogLevel.ERROR, ex);
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
            }
            // Taken from the cell just read, which is the value hasNext and next compare against
            // mMaxOrdinal.
            mCurrentOrdinal = cell.getOrdinal();
            return cell;
        }

        @Override
        public void release()
        {
            closeStorageFile();
        }

        // ---------------------------------------------------------------------------------------------

        private void openStorageFile()
        {
            RandomAccessFile raf = null;
            try
            {
                // Same open, wrap and error handling as EdgeIter.openStorageFile, over the cell
                // file.
                raf = new RandomAccessFile(mData.getStoreFile(), READ_MODE);
                mChannelStream = new FileChannelInputStream(raf.getChannel(), mBufferPool);

                if(mUseEncryption)
                {
                    try
                    {
                        final InputStream decryptingStream = CryptoProvider.createDecryptingInputStream(mChannelStream);
                        mDataStream = new DataInputStream(decryptingStream);
                    }
                    catch(Exception ex)
                    {
                        LOGGER.log(LogLevel.ERROR, ex);
                        throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
                    }
                }
                else
                {
                    mDataStream = new DataInputStream(mChannelStream);
                }
            }
            catch(IOException ex)
            {
                LOGGER.log(LogLevel.ERROR, ex);

                if(null != raf)
                    try {raf.close();} catch(IOException ex2) { LOGGER.log(LogLevel.ERROR, ex2); }

                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
            }
        }

        private void closeStorageFile()
        {
            try
            {
                // Same close behaviour as EdgeIter.closeStorageFile.
                if(null != mDataStream)
                    mDataStream.close();
            }
            catch(IOException ex)
            {
                LOGGER.log(LogLevel.ERROR, ex);
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, ex);
            }
        }
    }

} // class DiskBackedCubeResultSetCache
