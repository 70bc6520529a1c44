/*
 * Caches the result of one cube query, meaning its edge dimensions, axis sizes, slicer and cells
 * by ordinal, so that several consumers of the same query can share it. The first consumer runs
 * the real query and gets an accessor over the live result set. Later consumers wait on a gate and
 * then get an in-memory accessor over this object. Cells arrive through addCell and addCellNulls,
 * and reads tell known-null, known-non-null and not-yet-cached ordinals apart, throwing
 * IncompleteCacheException for the last unless lastCellSeen marks the ordinal as past the end. A
 * read-write lock guards the cell maps, the bit maps, maxCellOrdinal and axis sizes, and edges can
 * no longer be added once the setup gate opens.
 */
package com.norbevia.xqe.data.providers.rscache;

import com.norbevia.xqe.data.providers.IProviderContextContainer;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.rscache.accessors.IResultSetAccessor;
import com.norbevia.xqe.data.providers.rscache.accessors.inmemory.InMemoryResultSetAccessor;
import com.norbevia.xqe.data.providers.rscache.accessors.real.RealResultSetAccessor;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ISizable;
import com.norbevia.xqe.util.StringBuilderWriter;
import com.norbevia.xqe.util.concurrent.Gate;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ResultSetData extends DefaultConnection implements ISizable {
    private static final String ERRMSG_INDEX_WAS_NEGATIVE = "Index was negative: "; //$NON-NLS-1$
    private static final String ERRMSG_INDEX_WAS_TOO_BIG = "Index was too big: "; //$NON-NLS-1$
    /**
     * Sentinel compared by identity in getSlicer to detect that setSlicer has not yet been called.
     */
    private static final ITuple NO_SLICER = new Tuple();
    private final Map<Integer, EdgeData> edges = new HashMap<Integer, EdgeData>();
    private final Map<Integer, Long> edgeSizes = new HashMap<Integer, Long>();
    /**
     * Holds only non-null cells, keyed by ordinal; null cells live solely as bits in nullCellMap.
     */
    private final Map<Integer,ICell> cells = new HashMap<Integer,ICell>();
    // 1) If the ordinal is in the BitSet nullCellMap, then the cell at that ordinal is null.
    // 2) If the ordinal is not in nullCellMap but is in nonNullCellMap, the cell at that ordinal is not null.
    // 3) If the ordinal is not in either nullCellMap or nonNullCellMap, it's missing from the cache.
    private final BitSet nullCellMap = new BitSet();
    private final BitSet nonNullCellMap = new BitSet();
    /**
     * Highest ordinal recorded by addCell or addCellNulls, or -1 while nothing is stored; ordinals
     * above it are either past the end or not yet cached.
     */
    private volatile int maxCellOrdinal = -1;
    /**
     * Once true, reads beyond maxCellOrdinal report end of data (IndexOutOfBoundsException or -1)
     * instead of IncompleteCacheException.
     */
    private volatile boolean lastCellSeen = false;
    private volatile ITuple slicer = NO_SLICER;
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    // These next 3 variables are used to coordinate multiple consumers needing
    // an accessor for the same query.
    private final AtomicBoolean setupStarted = new AtomicBoolean(false);
    private final Gate setupCompleted = new Gate();
    private volatile RuntimeException setupError = null;
    /**
     * Running sum of sizeOf() for every cell copy stored by addCell.
     */
    private final AtomicLong nonNullCellsRetainedSize = new AtomicLong(0);
    /**
     * Caches a positive answer from hasData(); null means not yet determined.
     */
    private Boolean hasData = null;

    public ResultSetData(ConnectionParameters params) {
        // No delegate is passed to the superclass; the connection parameters set next identify the
        // query and are what toString prints.
        super(null);
        setConnectionParameters(params);
    }

    IResultSetAccessor createResultSetAccessor(CachingProvider provider, XDataContext dataContext,
            MDXQueryArguments args) {
        final XQELogger dataLogger = RSCacheLog.getDataLogger();
        IResultSetAccessor acc = null;

        // compareAndSet lets exactly one thread win the first request, and every other thread
        // takes the waiting branch.
        if (setupStarted.compareAndSet(false, true)) {
            // This thread is the first to request this query.
            RSCacheMetrics.getQueryMissCount().increment();
            try {
                final ICubeResultSet rs = provider.queryRealProvider(dataContext, args);
                if (rs instanceof IProviderContextContainer) {
                    Object[] contexts = ((IProviderContextContainer) rs).getContext();
                    this.setContext(contexts);
                }
                final int numAxes = rs.getNumAxes();
                // Edges must be registered here, before the finally block opens the gate, because
                // addEdge refuses new edges once setupCompleted is open.
                for (int edgeNo = 0; edgeNo < numAxes; edgeNo++) {
                    this.addEdge(edgeNo, rs.getDimensions(edgeNo));
                    try {
                        this.setAxisSize(edgeNo, rs.getAxisSize(edgeNo));
                    } catch (UnsupportedOperationException e) {
                        // The axis size isn't always available. setAxisSize() doesn't get called, so
                        // edgeSizes has no entry for the edge.
                    }
                }
                String userGroups = (args.getDataSource().getDataSourceConnection()).getUserGroups();
                if (userGroups != null && userGroups.length() > 0) {
                  this.getConnectionParameters().put(new UserClassIDsParameter(userGroups));
                }
                acc = new RealResultSetAccessor(this, rs);
            } catch (RuntimeException ex) {
                // Invalidate this rsData and keep the error so that waiting threads rethrow it.
                invalidate();
                setupError = ex;
                throw ex;
            } finally {
                // Opening the gate in finally releases waiting threads on both success and
                // failure, so they never block forever.
                setupCompleted.open();
            }
            
            // Only reached on success, since the catch block rethrows.
            if (dataLogger.isOn(LogLevel.INFO)) {
                dataLogger.log(LogLevel.INFO, "Creating RealResultSetAccessor for arguments " + args.toString()); //$NON-NLS-1$
            }
        } else {
            RSCacheMetrics.getQueryHitCount().increment();
            try {
                // Blocks until the first thread has finished setup, so the edges, axis sizes and
                // context are in place before an in-memory accessor reads them.
                setupCompleted.await();
            } catch (InterruptedException e) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, e.getLocalizedMessage());
            }
            // A failed setup is reported to every waiting thread as the same exception the first
            // thread threw.
            if (null != setupError) {
                throw setupError;
            }
            acc = new InMemoryResultSetAccessor(this);
            
            if (dataLogger.isOn(LogLevel.INFO)) {
                dataLogger.log(LogLevel.INFO, "Creating InMemoryResultSetAccessor for arguments " + args.toString()); //$NON-NLS-1$
            }
        }

        return acc;
    }

    public long getNumCells() {
        rwLock.readLock().lock();
        try {
            return cells.size();
        } finally {
            rwLock.readLock().unlock();
        }
    }

    // Approximate heap retained by the cells and the cell bit maps.
    public long getCellsRetainedSize() {
        // BitSet.size() gives the bits of space allocated, so dividing by 8 gives bytes; for
        // example a 128-bit map adds 16.
        return nonNullCellsRetainedSize.get() + (nonNullCellMap.size() / 8) + (nullCellMap.size() / 8);
    }

    public long getNumTuples() {
        long count = 0;
        // Reads edges without the lock; the map is only filled before the setup gate opens.
        for (EdgeData data : edges.values()) {
            count += data.getNumTuples();
        }
        return count;
    }

    public long getTuplesRetainedSize() {
        long size = 0;
        for (EdgeData data : edges.values()) {
            size += data.getRetainedSize();
        }
        return size;
    }

    @Override
    public long getSize() {
        return getTuplesRetainedSize() + getCellsRetainedSize();
    }

  public boolean wasLastCellSeen() {
    return lastCellSeen;
  }
  
  public void setLastCellSeen() {
    // No locking required, as at worst a reader might see a false negative in wasLastCellSeen().
    lastCellSeen = true;
  }

  public ICell getCell(int ordinal, boolean executeLoggingAndMetrics) {
    // Rejected before the try block, so a negative ordinal is never counted as a hit or a miss.
    if(ordinal < 0) {
      throw new IndexOutOfBoundsException(ERRMSG_INDEX_WAS_NEGATIVE + Integer.toString(ordinal));
    }
    
    boolean cacheHit = false; 
    rwLock.readLock().lock();
    try {
      // For example, with maxCellOrdinal 9 and ordinal 12, this throws IndexOutOfBoundsException
      // if the last cell was seen, otherwise IncompleteCacheException.
      if(ordinal > maxCellOrdinal) {
        if (lastCellSeen) {
          throw new IndexOutOfBoundsException(ERRMSG_INDEX_WAS_TOO_BIG + Integer.toString(ordinal));
        } else {
          throw new IncompleteCacheException(ordinal);
        }
      }
      // The null map is checked first, so an ordinal marked null is returned as null even if
      // nonNullCellMap also has its bit.
      if (nullCellMap.get(ordinal)) {
        cacheHit = true;
        return null;
      }
      if (!nonNullCellMap.get(ordinal)) {
        throw new IncompleteCacheException(ordinal);
      }
      ICell cell = cells.get(ordinal);
      // The bit maps say a non-null cell exists, so a missing map entry breaks the invariant that
      // addCell sets the bit and stores the cell together.
      if (null == cell) {
        throw new IllegalStateException("Cell data was missing for oridinal " + ordinal);
      }
      cacheHit = true;
      return cell;
    } finally {
      rwLock.readLock().unlock();
      // Runs after the lock is released; any exception thrown above leaves cacheHit false and is
      // counted as a miss.
      if(executeLoggingAndMetrics) {
        XQELogger cellDataLogger = RSCacheLog.getCellDataLogger();
        if (cacheHit) {
          if(cellDataLogger.isOn(LogLevel.TRACE)){
            cellDataLogger.log(LogLevel.TRACE, String.format("Cache hit in ResultSetData.getCell(int) for ordinal %d.", ordinal)); //$NON-NLS-1$
          }
          RSCacheMetrics.getCellHitCount().increment();
        } else {
          if(cellDataLogger.isOn(LogLevel.TRACE)){
            cellDataLogger.log(LogLevel.TRACE, String.format("Cache miss in ResultSetData.getCell(int) for ordinal %d.", ordinal)); //$NON-NLS-1$
          }
          RSCacheMetrics.getCellMissCount().increment();
        }
      }
    }
  }
  
  public int getNextNonNullCellPos(int start, boolean executeLoggingAndMetrics) {
    if(start < 0) {
      throw new IndexOutOfBoundsException(ERRMSG_INDEX_WAS_NEGATIVE + Integer.toString(start));
    }

    boolean cacheHit = false; 
    rwLock.readLock().lock();
    try {
      if(start > maxCellOrdinal) {
        if (lastCellSeen) {
          // 'start' is way off the end of cell list.
          cacheHit = true;
          // Reaching the known end counts as a cache hit.
          return -1;
        } else {
          throw new IncompleteCacheException(start);
        }
      }
      // The first ordinal at or after start that is not known to be null is the only candidate for
      // the next non-null cell.
      int nextNonNullPos = nullCellMap.nextClearBit(start);
      if(nextNonNullPos == -1 || nextNonNullPos > maxCellOrdinal) {
        // next non-null cell is off the end of cell list.
        if (lastCellSeen) {
          cacheHit = true;
          return -1;
        } else {
          throw new IncompleteCacheException(start);
        }
      }
      // For example, with nulls at 3 to 5 and a cell at 6, start 3 gives 6; if 6 were not cached,
      // the exception would carry start (3), not 6.
      if (nonNullCellMap.get(nextNonNullPos)) {
        cacheHit = true;
        return nextNonNullPos;
      } else {
        throw new IncompleteCacheException(start);
      }
    } finally {
      rwLock.readLock().unlock();
      if(executeLoggingAndMetrics) {
        XQELogger cellDataLogger = RSCacheLog.getCellDataLogger();
        if (cacheHit) {
          if(cellDataLogger.isOn(LogLevel.TRACE)){
            cellDataLogger.log(LogLevel.TRACE, String.format("Cache hit in ResultSetData.getNextNonNullCellPos(int) for start ordinal %d.", start)); //$NON-NLS-1$
          }
          RSCacheMetrics.getCellHitCount().increment();
        } else {
          if(cellDataLogger.isOn(LogLevel.TRACE)){
            cellDataLogger.log(LogLevel.TRACE, String.format("Cache miss in ResultSetData.getNextNonNullCellPos(int) for start ordinal %d.", start)); //$NON-NLS-1$
          }
          RSCacheMetrics.getCellMissCount().increment();
        }
      }
    }
  }
  
  public void addCell(int idx, ICell theCell) {
    if(null == theCell) {
      throw new IllegalArgumentException("theCell was null."); //$NON-NLS-1$
    }
    
    // As an optimization, first check for a cell at 'idx' with a read lock, and bail out if present. 
    rwLock.readLock().lock();
    try {
      if (nonNullCellMap.get(idx)) {
        // A cell is already stored at this ordinal - don't add but don't throw.
        return;
      }
    } finally {
      rwLock.readLock().unlock();
    }
    
    // The copy is made outside the write lock, and the result of theCell.copy() is stored instead
    // of theCell itself.
    ICell cellCopy = (ICell)theCell.copy();
    rwLock.writeLock().lock();
    try {
      // Raising maxCellOrdinal here makes ordinals up to idx count as inside the cache, so gaps
      // below idx now cause IncompleteCacheException rather than end of data.
      if(idx > maxCellOrdinal) {
        maxCellOrdinal = idx;
      }
      nonNullCellMap.set(idx);
      cells.put(idx, cellCopy);
      nonNullCellsRetainedSize.addAndGet(cellCopy.sizeOf());
    } finally {
      rwLock.writeLock().unlock();
    }
    
    XQELogger cellDataLogger = RSCacheLog.getCellDataLogger();
    if(cellDataLogger.isOn(LogLevel.TRACE)){
      // Logs the ordinal and value of the argument cell, not of the stored copy.
      cellDataLogger.log(LogLevel.TRACE, String.format("Stored cell in ResultSetData.addCell(int, ICell) with ordinal %d and value %s.", theCell.getOrdinal(), theCell.getValue().toString())); //$NON-NLS-1$
    }
  }
  
  /**
   * Range is half-open: from 4 and to 8 mark ordinals 4 to 7 as null and raise maxCellOrdinal to 7
   * if it was lower; BitSet.set throws IndexOutOfBoundsException if from is negative or greater
   * than to.
   */
  public void addCellNulls(int from, int to) {
    rwLock.writeLock().lock();
    try {
      if(to-1 > maxCellOrdinal) {
        maxCellOrdinal = to-1;
      }
      nullCellMap.set(from, to);
    } finally {
      rwLock.writeLock().unlock();
    }
    
    XQELogger cellDataLogger = RSCacheLog.getCellDataLogger();
    if(cellDataLogger.isOn(LogLevel.TRACE)){
      cellDataLogger.log(LogLevel.TRACE, String.format("Stored null cell(s) in ResultSetData.addCellNulls(int, int) from %d (inclusive) to %d (exclusive).", from, to)); //$NON-NLS-1$
    }
  }

  /**
   * Returns true once any non-null cell exists and caches that answer; otherwise returns null,
   * meaning undetermined, and never returns false.
   */
  public Boolean hasData() {
    if (null != hasData) {
      return hasData;
    }
    rwLock.readLock().lock();
    try {
      if (nonNullCellMap.isEmpty()) {
        return null;
      }
      hasData = true;
      return hasData;
    } finally {
      rwLock.readLock().unlock();
    }
  }

  /**
   * Unlike addCellNulls, to is inclusive here, because the bit found by nextSetBit is accepted
   * when it equals to.
   */
  public Boolean hasData(int from, int to) {
    if (null != hasData && hasData == false) {
      return false;
    }
    rwLock.readLock().lock();
    try {
      final int nextCellOrdinal = nonNullCellMap.nextSetBit(from);
      // For example, a non-null cell at 7 with from 5 and to 7 gives true.
      if (nextCellOrdinal >= 0 && nextCellOrdinal <= to) {
        return true;
      }
      // There are no non-null cells in the selected range. However, if the range
      // contains cells not known to be null, more data could arrive, and hasData
      // could become 'true'
      if (nullCellMap.nextClearBit(from) <= to) {
        return null;
      }
      return false;
    } finally {
      rwLock.readLock().unlock();
    }
  }

  public ITuple getSlicer() {
    // Until setSlicer has been called, the slicer is reported as not cached, using ordinal -1.
    if (slicer == NO_SLICER) {
      throw new IncompleteCacheException(-1L);
    }
    return slicer;
  }

  public IDimension[] getDimensions(int edgeNo) {
    // An unknown edgeNo gives null from the map, so the next call throws NullPointerException.
    EdgeData data = edges.get(edgeNo);
    return data.getDimensions();
  }

  public int getNumEdges() {
    return edges.size();
  }

  public void setSlicer(ITuple tuple) {
    // Not locked; the field is volatile, so readers see the new tuple.
    slicer = tuple;
  }

  public EdgeData addEdge(int edgeNo, IDimension[] dimensions) {
    // Edges are fixed once the gate opens, which lets getNumTuples, getTuplesRetainedSize and
    // getEdge read the map without the lock.
    if (setupCompleted.isOpen()) {
      throw new IllegalStateException("Edges may not be defined after setup is complete."); //$NON-NLS-1$
    }
    EdgeData data = new EdgeData(edgeNo, dimensions);
    edges.put(edgeNo, data);
    return data;
  }

  public EdgeData getEdge(int edgeNo) {
    return edges.get(edgeNo);
  }

    @Override
    public String toString() {
        return getConnectionParameters().toString();
    }

    public long getAxisSize(int edgeNo) {
        rwLock.readLock().lock();
        try {
            Long size = edgeSizes.get(edgeNo);
            if( size == null) {
                // This happens for an edge whose real result set threw
                // UnsupportedOperationException from getAxisSize during setup.
                throw new IllegalStateException("Edge sizes not initialized for edge " + edgeNo); //$NON-NLS-1$
            }
            return size;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    public void setAxisSize(int edgeNo, long size) {
        rwLock.writeLock().lock();
        try {
            edgeSizes.put(edgeNo, size);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    public int getMaxCellOrdinal() {
      rwLock.readLock().lock();
      try {
        // Returns -1 when no cell or null range has been stored.
        return maxCellOrdinal;
      } finally {
        rwLock.readLock().unlock();
      }
    }

    // Does not lock rwLock, so the output may be inconsistent under concurrent modification.
    public void debugPrint(StringBuilder buffer) {
        debugPrint(new StringBuilderWriter(buffer));
    }
    
    // Does not lock rwLock, so the output may be inconsistent under concurrent modification.
    public void debugPrint(Writer writer) {
        debugPrint(new PrintWriter(writer));        
    }

    // Does not lock rwLock, so the output may be inconsistent under concurrent modification.
    public void debugPrint(PrintWriter writer) {
        writer.println(">> Parameters:"); //$NON-NLS-1$
        writer.println(getConnectionParameters());
        writer.println();
        
        writer.println(">> Cells:"); //$NON-NLS-1$
        // Prints each ordinal up to maxCellOrdinal as NULL, as the cached cell, or as ? when the
        // ordinal is not cached, checking the null map first as getCell does.
        for (int i = 0; i <= maxCellOrdinal; i++) {
            boolean isNull = nullCellMap.get(i);
            ICell cell = cells.get(i);
            if (isNull) {
                writer.printf("%d  NULL\n", i); //$NON-NLS-1$
            } else if (null != cell) {
                writer.printf("%d  [ordinal=%d, value=%s]\n", i, cell.getOrdinal(), cell.getValue().toString()); //$NON-NLS-1$
            } else {
                writer.printf("%d  ?\n", i); //$NON-NLS-1$
            }
        }
        writer.println();

        for (Map.Entry<Integer, EdgeData> e : edges.entrySet()) {
            int edgeNo = e.getKey();
            EdgeData data = e.getValue();
            writer.println(">> Edge " + edgeNo); //$NON-NLS-1$
            for (long i = 0; i < data.getNumTuples(); i++) {
                writer.println(data.getTuple(i).toString());
            }
        }
        writer.println();
        writer.println(">> Slicer:"); //$NON-NLS-1$
        // If no slicer was set, this prints the NO_SLICER sentinel.
        writer.println(slicer.toString());
    }
}
