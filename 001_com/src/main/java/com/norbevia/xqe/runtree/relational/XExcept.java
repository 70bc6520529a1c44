package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.util.DuplicateEliminator;
import com.norbevia.xqe.runtree.relational.util.FileBasedPersistedResultSet;
import com.norbevia.xqe.runtree.relational.util.HashKeysSet;
import com.norbevia.xqe.runtree.relational.util.IPersistedResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import gnu.trove.map.hash.THashMap;

import java.util.Map;

/**
 * The XExcept node requires 2 children, which should both return results implementing IHybridResultSet
 * 
 */
public class XExcept extends XSetOperator {
    private static final long serialVersionUID = 1L;
    
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",
            LogLevel.ERROR);
    
    @Override
    protected IValue executeImpl(XDataContext context) {
        // The result set is wrapped in a hybrid result set so callers see this operator through
        // the common tabular interface, tagged with this node's id.
        return new TabularHybridResultSet(context, new XExceptResultSet(context), getId());
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XEXCEPT;
    }

    /**
     * Rows come from child 0 (probe) and are removed when they match rows of child 1 (build); each
     * call to getTabularIterator starts a fresh pass with its own build table.
     */
    private final class XExceptResultSet extends ResultSet implements ITabularResultSet {
        XExceptResultSet(XDataContext theContext) {
            super(theContext);
            
        }
        
        @Override
        public ITabularIterator getTabularIterator() {
            return new XExceptIterator(getDataContext());
        }
        
        private final class XExceptIterator extends XTabularIterator {
            private static final long serialVersionUID = 1L;
            
            /** Index of the tabular iterator of child 0 of this <code>XSetOperator</code>. */
            private static final int PROBE_INDEX = 0;
            
            /** Index of the tabular iterator of child 1 of this <code>XSetOperator</code>. */
            private static final int BUILD_INDEX = 1;
            
            /** The child 0 tabular iterator. */
            private ITabularIterator probeIterator;
            /**
             * Holds the raw probe iterator when it is wrapped by the duplicate eliminator, so
             * release can close both; it stays null when all is set.
             */
            private ITabularIterator closeMeToo = null;
            private BuildTable buildTable;
            private RowValue probeRow;
            private IRowsetInfo probeRowsetInfo = null;
            /** contains all probe rows which were not processed or found no match in the build table
             * before running out of memory */
            private IPersistedResultSet probeScan = null;
            
            /**
             * Constructor.
             * 
             * @param context The data context associated with this iterator.
             */
            private XExceptIterator(XDataContext context) {
                super(context, XExcept.this.getId());
                buildTable = null;
                
                try {
                    startTimer();
                    // Index 0 and PROBE_INDEX are the same child, so the rowset info and the
                    // iterator both describe the probe side.
                    this.probeRowsetInfo = iResultSets[0].getTabularRowsetInfo();
                    probeIterator = iResultSets[PROBE_INDEX].getTabularIterator();
                    // Without ALL, the probe side is deduplicated first, so each distinct probe
                    // row is returned at most once.
                    if (!all) {
                        closeMeToo  = probeIterator;
                        probeIterator = new DuplicateEliminator(context, (XTabularIterator)closeMeToo, probeRowsetInfo);
                    }
                    // The build table is created here but not loaded; the first partition is read
                    // lazily on the first probe row.
                    buildTable = this.new BuildTable();
                } catch (RuntimeException e) {
                    // A failure part way through construction releases whatever was already opened
                    // before rethrowing, since the caller never gets an iterator to release.
                    this.release();
                    throw e;
                } finally {
                    stopTimer();
                }
            }
            
            /**
             * @see XTabularIterator#nextImpl()
             */
            @Override
            public Object nextImpl() {

                // Loops until a probe row is returned or both the probe input and every spilled
                // probe file are used up.
                do {
                    getNextProbeRow();
                    if (probeRow == null) {
                        return null;
                    }
                    
                    // 0 means the key exists but its build count is used up, so the row survives;
                    // 1 means the row was cancelled by a build row and is dropped.
                    int rc = buildTable.matchAndDecrement();
                    if (rc == 0) {
                        return probeRow;
                    }
                    if (rc == 1) {
                        continue;
                    }
                    // A miss (-1) in the last partition is final, so the row is returned;
                    // otherwise it is spilled to be probed again against the next partition.
                    if (buildTable.lastPartition()) { 
                        return probeRow;
                    }
                    this.writeProbeRow();
                } while (true);
            }
            
            /**
             * The spill file is created on the first row that needs it, so a build side that fits
             * in memory never creates one.
             */
            private void writeProbeRow() {
                if (probeScan == null) {
                    probeScan = new FileBasedPersistedResultSet(probeRowsetInfo.getDataType(), context);
                }
                probeScan.write(probeRow);
            }

            /**
             * When one probe pass ends, the spilled probe rows become the next probe input and the
             * next build partition is loaded before they are read.
             */
            private void getNextProbeRow() {
                while (true) {
                    probeRow = (RowValue) probeIterator.next();
                    if (probeRow != null) {
                        return;
                    } else {
                        // means the probe for this partition was finished
                        probeIterator.release();
                        // Cleared before the spill check so a failure in getIterator cannot leave
                        // a released iterator to be released twice.
                        probeIterator = null;
                        if (probeScan != null) {
                            probeIterator = probeScan.getIterator();
                            // Cleared so rows missed in the next partition start a new spill file
                            // instead of being appended to the one now being read.
                            probeScan = null;
                            // Probe rows are spilled only while another build partition remains,
                            // so a spill file with no build partition left is a broken state.
                            if (buildTable.lastPartition()) {
                                throw new RuntimeException("Incorrect state - build there is no more build partitions, but the probe table is saved");
                            }
                            buildTable.loadNextPartition();
                            continue;
                        } else {
                            probeRow = null;
                            return;
                        }
                    }
                }
            }
            
            /**
             * 
             * @return The number of rows previously fetched.
             */
            public long getIndex() {
                return nRows;
            }
            
            /**
             * Each resource is released independently and errors are logged, so one failing
             * release does not leak the others.
             */
            public void release() {
                if (buildTable != null) {
                    buildTable.release();
                }
                
                try {
                    if (probeIterator != null) {
                        probeIterator.release();
                    }
                } catch (Exception ex) {
                    mErrorLogger.log(ex);
                } finally {
                    probeIterator = null;
                }
                try {
                    if (closeMeToo != null) {
                        closeMeToo.release();
                    }
                } catch (Exception ex) {
                    mErrorLogger.log(ex);
                } finally {
                    closeMeToo = null;
                }
                if (probeScan != null) {
                    probeScan.release();
                    probeScan = null;
                }
            }

            /**
             * Internal class that handles the hash table which builds up the build side of the 
             * except operation. If the build side grows too big for memory then partitions
             * are spilled and rebuilt (i.e. reloaded). When this happens, probe rows have to be
             * spilled as well so that they can be re-probed on the next partition of the build side.
             */
            private class BuildTable {
                /**
                 * Maps a build key to a one-element counter: how many build rows with that key can
                 * still cancel probe rows.
                 */
                private Map<HashKeysSet, long[]> hashMap = null;
                private ITabularIterator buildIterator = null;
                private RowValue buildRow;
                /**
                 * Memory reserved from the memory manager for the keys held in hashMap; it is
                 * returned before each reload and on release.
                 */
                long memory = 0; // this is the amount we "allocate" from memmgr
                private boolean useFastHash = true;
                private IRowsetInfo buildRowsetInfo = null;
                /** used as a buffer of the probe keys to avoid re-allocations */
                private HashKeysSet probeKeys = null;
                /**
                 * Defers the first partition load until the first probe row, so an empty probe
                 * side never reads the build side.
                 */
                private boolean first = true;
                
                /**
                 * Constructor for BuildTable.
                 */
                BuildTable() {
                    this.buildRowsetInfo = iResultSets[BUILD_INDEX].getTabularRowsetInfo();
                    // Columns are compared position by position, which assumes the probe side has
                    // at least as many columns as the build side.
                    for (int i = 0; i < buildRowsetInfo.getNumColumns(); i++) {
                        if (this.buildRowsetInfo.getColumnInfo(i).getDataType().getCCLTypeCode() !=
                            probeRowsetInfo.getColumnInfo(i).getDataType().getCCLTypeCode()) {
                            // have two different types that we compare for the same comparison 
                            // position - cannot use the fast hash for this case
                            useFastHash = false;
                            break;
                        }
                    }
                    
                    buildIterator = iResultSets[BUILD_INDEX].getTabularIterator();
                    hashMap = new THashMap();
                    probeKeys = new HashKeysSet(probeRowsetInfo.getNumColumns(), getDataContext().getLocalCollator(), useFastHash);
                }
                
                /**
                 * @return 0 is returned if the current probe row matches anything in the build table so far, and
                 *         further for the current partition a match cannot be found.
                 *         -1 is return if the probe row doesn't yet match, and further 
                 *            a match may be found if there are more partitions to process
                 *          1 is returned if the probe row matches anything in the build table so far, and
                 *            further for the current partition a match may be found if the actual data rows 
                 *            are compared
                 */
                public int matchAndDecrement() {
                    // rowCountState is the shared counter stored in the map, so decrementing it
                    // changes the entry itself.
                    long[] rowCountState = null;
                    
                    if (first) {
                        first = false;
                        loadNextPartition();
                    }
                    
                    // probeKeys is reused for every probe row, so it is only valid for this lookup
                    // and is never stored in the map.
                    probeKeys.set(probeRow);
                    rowCountState = hashMap.get(probeKeys);
                    if (rowCountState == null) {
                        return -1;
                    }
                    if (rowCountState[0] == 0) {
                        return 0;
                    }
                    
                    // With ALL, each build row cancels one probe row: two build rows with key K
                    // and three probe rows with key K leave one K. Without ALL, one match exhausts
                    // the key.
                    if (all) {
                        rowCountState[0] --;
                    } else {
                        rowCountState[0] = 0;
                    }
                    return 1;
                }
                
                public boolean lastPartition() {
                    return (buildIterator == null);
                }
                
                /**
                 * Loads as many distinct build keys as memory allows; rows of keys that do not fit
                 * go to a spill file that becomes the build input for the next partition.
                 */
                private void loadNextPartition() {
                    long memRequired;
                    long[] rowCountState;
                    IPersistedResultSet scan = null;
                    boolean allocated;
                    
                    // The previous partition's memory and entries are dropped before the next
                    // partition is read, so only one partition is held at a time.
                    if (memory > 0) {
                        context.getMemoryManager().releaseMemory(memory);
                        memory = 0;
                    }
                    hashMap.clear();
                    
                    do {
                        try {
                            buildRow = (RowValue) buildIterator.next();
                        } catch (RuntimeException e) {
                            // A failing read releases the partial spill file and the whole table
                            // before rethrowing.
                            if (scan != null) {
                                scan.release();
                            }
                            this.release();
                            throw e;
                        }
                        
                        if (buildRow == null) {
                            buildIterator.release();
                            buildIterator = null;
                            // A spill file means more partitions remain; a null buildIterator
                            // after this marks the last partition.
                            if (scan != null) {
                                buildIterator = scan.getIterator();
                                scan = null;
                            }
                            return;
                        }
                        HashKeysSet buildKeys = new HashKeysSet(buildRow.getNumColumns(), 
                                getDataContext().getLocalCollator(), useFastHash);
                        
                        buildKeys.set(buildRow);
                        rowCountState = hashMap.get(buildKeys);
                        // A key already in memory only counts the extra row, so duplicates cost no
                        // memory and never spill.
                        if (rowCountState != null) {
                            rowCountState[0] ++;
                            continue; // because the hashmap already has this key
                        }
                        
                        // Once spilling starts, every later new key is spilled too, even if memory
                        // could now be found.
                        if (scan == null) {
                            memRequired = buildKeys.sizeOf() + ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.ARRAYLIST);
                            // The first key in an empty table is requested with the flag set, so
                            // each partition can hold at least one key and always makes progress.
                            allocated = (hashMap.size() == 0);
                            if (context.getMemoryManager().allocateMemory(memRequired, allocated)) {
                                rowCountState = new long[1];
                                rowCountState[0] = 1;

                                // only if we actually need it, copy the row because this is kept in memory
                                hashMap.put(buildKeys.copy(), rowCountState);
                                memory += memRequired;
                                continue;
                            } else { // we cannot add the row, so we would dump it through the scan
                                scan = new FileBasedPersistedResultSet(buildRowsetInfo.getDataType(), context);
                            }
                        }
                        
                        scan.write(buildRow);
                    } while (true);
                }
                
                
                void release() {
                    try {
                        if (buildIterator != null) {
                            buildIterator.release();
                        }
                    } catch (Exception ex) {
                        mErrorLogger.log(ex);
                    } finally {
                        buildIterator = null;
                    }
                    // The map is cleared and memory returned even if releasing the iterator
                    // failed.
                    hashMap.clear();
                    if (memory > 0) {
                        context.getMemoryManager().releaseMemory(memory);
                        memory = 0;
                    }
                }
                
            }
            
        }
      
    }
}
