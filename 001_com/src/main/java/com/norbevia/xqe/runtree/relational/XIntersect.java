/*
 * Intersects two tabular child results by hashing the left (build) side and streaming the right
 * (probe) side. The output consists of probe rows whose whole-row key also occurs on the build
 * side. The iterator owns a BuildTable, which loads build keys with their remaining counts into a
 * hash map as far as the memory manager allows; build rows that do not fit are spilled to a file
 * and form the next partition. Probe rows with no key in the current partition are spilled as well
 * while more partitions remain, and are replayed against the next partition once the probe input
 * ends. With all set, a key is returned as many times as it appears on both sides; otherwise it is
 * returned once.
 */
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
import com.norbevia.xqe.runtree.relational.util.FileBasedPersistedResultSet;
import com.norbevia.xqe.runtree.relational.util.HashKeysSet;
import com.norbevia.xqe.runtree.relational.util.IPersistedResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import gnu.trove.map.hash.THashMap;

import java.util.Map;

/**
 * <p>
 * Represents a relational intersect function (i.e. intersect and intersect all) in mid level tree.
 * </p>
 * 
 * @see XSetOperator
 */
public class XIntersect extends XSetOperator
{
    private static final long serialVersionUID = 1L;

    /** Error logger */
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "Exception", LogLevel.ERROR);

    /**
     * {@inheritDoc}
     */
    protected IValue executeImpl(XDataContext objContext)
    {
        // The result set only holds the context; neither child is read until an iterator is
        // requested.
        return new TabularHybridResultSet(objContext, new XIntersectResultSet(objContext), getId());
    }

    /**
     * {@inheritDoc}
     */
    public int getType()
    {
        return XNodeTypeEnum.XINTERSECT;
    }

    /**
     * The <code>ResultSet</code> associated with <code>XIntersect</code>.
     */
    private final class XIntersectResultSet extends XSetOperator.ResultSet implements ITabularResultSet
    {

        /**
         * Constructs an <code>XIntersectResultSet</code> with given <code>XDataContext</code>.
         * 
         * @param theContext the <code>XDataContext</code> of this object.
         */
        XIntersectResultSet(XDataContext theContext)
        {
            super(theContext);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ITabularIterator getTabularIterator()
        {
            // Each call builds a new iterator with its own build table, memory reservations and
            // spill files.
            return new XIntersectIteratorOther(getDataContext());

        }

        /**
         * Iterator for intersect. Result set is the part of the probe (right child) result that has matches in the
         * build (left child) result.
         */
        private final class XIntersectIteratorOther extends XTabularIterator
        {
            private static final long serialVersionUID = 1L;
            /**
             * Child 0 (left) is hashed; child 1 (right) is streamed and supplies the output rows.
             */
            private static final int BUILD_INDEX = 0;
            private static final int PROBE_INDEX = 1;
            /**
             * The current probe source: first the right child's iterator, then on each later pass
             * the iterator over the rows spilled in the previous pass.
             */
            private ITabularIterator probeIterator;
            private RowValue probeRow;
            private IRowsetInfo probeRowsetInfo = null;
            /**
             * Spill file for probe rows unmatched in the current build partition; it is created on
             * the first such row and handed over as the input of the next pass.
             */
            private IPersistedResultSet probeScan = null;
            private BuildTable buildTable = null;

            /**
             * Constructs an <code>XIntersect Iterator Other</code> with the given XDataContext.
             * 
             * @param context the data context.
             */
            private XIntersectIteratorOther(XDataContext context)
            {
                super(context, XIntersect.this.getId());

                // A failure while opening the probe iterator or the build table releases whatever
                // was already acquired before rethrowing; the timer is stopped in every case.
                try
                {
                    startTimer();
                    probeRowsetInfo = iResultSets[PROBE_INDEX].getTabularRowsetInfo();
                    probeIterator = iResultSets[PROBE_INDEX].getTabularIterator();

                    // Only opens the build iterator; no build row is read before the first probe
                    // lookup.
                    buildTable = new BuildTable();
                }
                catch (RuntimeException e)
                {
                    release();
                    throw e;
                }
                finally
                {
                    stopTimer();
                }
            }

            /**
             * {@inheritDoc}
             */
            public Object nextImpl()
            {
                // Loops until a probe row matches an unused build count or every pass is done.
                // Trace for intersect all, one partition, build rows A,A,B and probe rows A,A,A,C:
                // the first two A's return 1 as A's count goes from 2 to 1 to 0, the third A
                // returns 0 and is skipped, and C returns -1 and is dropped because this is the
                // last partition. The output is A,A; without all, the first A sets the count to 0
                // and the output is A.
                int match;
                while (true)
                {
                    this.getNextProbeRow();
                    if (probeRow == null)
                        return null;
                    match = buildTable.matchAndDecrement();
                    if (match == 0)
                    {
                        // member we already saved, all member duplicates processed, go for the next
                        continue;
                    }
                    else if (match == 1)
                    {
                        // member we just found, return it
                        return probeRow;
                    }
                    else
                    {
                        // member we have not found yet, and is not in the build list
                        if (buildTable.lastPartition() == false)
                            // if there are more build partitions - save to scan the next time
                            writeProbeRow();
                        // this partition could be the last, and then nobody needs this record
                    }
                }
            }

            private void writeProbeRow()
            {
                // The probe spill file is created lazily with the probe row type, so a pass in
                // which every row matches writes no file.
                if (probeScan == null)
                {
                    probeScan = new FileBasedPersistedResultSet(probeRowsetInfo.getDataType(), context);
                }
                probeScan.write(probeRow);
            }

            /**
             * Sets probeRow to the next probe row, or to null when every pass is finished. When
             * the current probe source ends, it is released; if rows were spilled, they become the
             * new source and the next build partition is loaded, so those rows are tested only
             * against keys they have not met yet. probeScan is cleared before the load, so rows
             * that miss the new partition go into a fresh spill file.
             */
            private void getNextProbeRow()
            {
                while (true)
                {
                    probeRow = (RowValue) probeIterator.next();
                    if (probeRow != null)
                        return;

                    else
                    {
                        probeIterator.release();
                        probeIterator = null;
                        if (probeScan != null)
                        {
                            probeIterator = probeScan.getIterator();
                            probeScan = null;
                            if (buildTable.lastPartition())
                            {
                                // this should not happen -- means that we released the table incorrectly
                                throw new RuntimeException(
                                        "Incorrect state - build there is no more build partitions, but the probe table is saved");
                            }
                            buildTable.loadNextPartition();
                        }
                        else
                        {
                            return;
                        }
                    }

                }
            }

            /**
             * 
             * {@inheritDoc}
             */
            public long getIndex()
            {
                return this.nRows;
            }

            /**
             * {@inheritDoc}
             */
            public void release()
            {
                if (buildTable != null)
                    buildTable.release();
                try
                {
                    if (probeIterator != null)
                        probeIterator.release();
                }
                catch (Exception ex)
                {
                    XIntersect.mErrorLogger.log(ex);
                }
                finally
                {
                    probeIterator = null;
                }
                if (probeScan != null)
                {
                    probeScan.release();
                    probeScan = null;
                }

            }

            /**
             * Holds one build partition at a time, as a map from row key to a one-element count
             * array that is changed in place. Each distinct key lives in exactly one partition:
             * duplicates of a key already in the map are counted there even after spilling has
             * started, while a key first met after spilling goes to the spill file together with
             * all its later duplicates. This is why a count of 0 lets a probe row be skipped
             * rather than spilled.
             */
            private class BuildTable
            {
                private Map<HashKeysSet, long[]> hashMap = null;
                private ITabularIterator buildIterator = null;
                private RowValue buildRow;
                /**
                 * Bytes reserved from the memory manager for the loaded partition; they are
                 * returned before the next load and on release.
                 */
                long memory = 0;
                /**
                 * Cleared when build and probe column type codes differ at any position; the same
                 * setting is given to build and probe keys so that both are hashed the same way.
                 */
                private boolean useFastHash = true;
                private IRowsetInfo buildRowsetInfo = null;
                /**
                 * A single key holder reused for every probe lookup; only build keys are stored in
                 * the map, as copies.
                 */
                private HashKeysSet probeKeys = null;
                /**
                 * Defers the first partition load to the first lookup, so an empty probe side
                 * never causes the build side to be read.
                 */
                private boolean first = true;

                BuildTable()
                {
                    buildRowsetInfo = iResultSets[BUILD_INDEX].getTabularRowsetInfo();
                    // Compares type codes column by column over the build columns, indexing the
                    // probe columns at the same positions.
                    for (int i = 0; i < buildRowsetInfo.getNumColumns(); i++)
                    {
                        if (buildRowsetInfo.getColumnInfo(i).getDataType().getCCLTypeCode() != probeRowsetInfo
                                .getColumnInfo(i).getDataType().getCCLTypeCode())
                        {
                            useFastHash = false;
                            break;
                        }
                    }
                    buildIterator = iResultSets[BUILD_INDEX].getTabularIterator();

                    hashMap = new THashMap<>();

                    this.probeKeys = new HashKeysSet(probeRowsetInfo.getNumColumns(),
                            XIntersectIteratorOther.this.getDataContext().getLocalCollator(), useFastHash);

                }

                /**
                 * Looks up the current probeRow and returns -1 if its key is not in this
                 * partition, 0 if the key is here but all of its pairings are used, and 1 on a
                 * match. A match uses one pairing under all, or every remaining pairing otherwise,
                 * so later duplicates return 0.
                 */
                public int matchAndDecrement()
                {
                    if (first)
                    {
                        first = false;
                        loadNextPartition();
                    }
                    probeKeys.set(probeRow);
                    long[] count = hashMap.get(probeKeys);
                    if (count == null)
                        return -1;
                    else if (count[0] == 0)
                        return 0;
                    else
                    {
                        if (XIntersect.this.all)
                            count[0]--;
                        else
                            count[0] = 0;
                    }

                    return 1;
                }

                /**
                 * True once the build child and every build spill file have been read through,
                 * which means the loaded partition is the final one.
                 */
                public boolean lastPartition()
                {
                    return buildIterator == null;
                }

                /**
                 * Frees the previous partition's memory and map, then reads the current build
                 * source to its end. Each new key asks the memory manager for its key size plus a
                 * list entry; while requests are granted, the key is stored with count 1. After
                 * the first refusal, every remaining new key is spilled without further requests.
                 * At the end, the build source is released and replaced by the spill file's
                 * iterator, or by null if nothing was spilled.
                 */
                private void loadNextPartition()
                {
                    IPersistedResultSet scan = null;
                    if (memory > 0)
                    {
                        context.getMemoryManager().releaseMemory(memory);
                        memory = 0;
                    }
                    hashMap.clear();
                    while (true)
                    {
                        try
                        {
                            buildRow = (RowValue) buildIterator.next();
                        }
                        catch (RuntimeException e)
                        {
                            // A read failure frees the partial spill file and the whole iterator
                            // state before rethrowing.
                            if (scan != null)
                                scan.release();
                            release();
                            throw e;
                        }
                        if (buildRow == null)
                        {
                            buildIterator.release();
                            buildIterator = null;
                            if (scan != null)
                            {
                                buildIterator = scan.getIterator();
                                scan = null;
                            }
                            return;
                        }

                        HashKeysSet buildKeys = new HashKeysSet(buildRow.getNumColumns(),
                                XIntersectIteratorOther.this.getDataContext().getLocalCollator(), useFastHash);
                        buildKeys.set(buildRow);
                        long[] count = hashMap.get(buildKeys);

                        // Duplicates of a loaded key are counted in memory even once spilling has
                        // begun, which keeps each key in one partition.
                        if (count != null)
                        {
                            count[0] += 1L;
                            continue;
                        }

                        if (scan == null)
                        {
                            long memRequired = buildKeys.sizeOf()
                                    + ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.ARRAYLIST);

                            // if there is nothing in the hash table - we have to insert it regardless of the cost
                            boolean forced = hashMap.size() == 0;

                            // Forcing the first key of each partition means every load consumes at
                            // least one build row, so each pass makes progress even under memory
                            // pressure.
                            if (XIntersectIteratorOther.this.context.getMemoryManager().allocateMemory(memRequired,
                                    forced))
                            {
                                count = new long[1];
                                count[0] = 1;
                                hashMap.put(buildKeys.copy(), count);
                                memory += memRequired;
                                continue;
                            }
                            else
                            {
                                // On the first refusal, the spill file is created and this row is
                                // written to it; from then on, the scan branch below handles every
                                // new key.
                                scan = new FileBasedPersistedResultSet(buildRowsetInfo.getDataType(),
                                        XIntersectIteratorOther.this.context);
                                scan.write(buildRow);
                                continue;
                            }
                        }
                        else
                        {
                            // we have memory limit, no reason to look further to save memory
                            scan.write(buildRow);
                            continue;
                        }

                    }
                }

                /**
                 * Releases the build iterator, logging any failure, then empties the map and
                 * returns the reserved memory. A build spill file still pending is held as
                 * buildIterator and is released through it.
                 */
                void release()
                {
                    try
                    {
                        if (buildIterator != null)
                            buildIterator.release();
                    }
                    catch (Exception ex)
                    {
                        XIntersect.mErrorLogger.log(ex);
                    }
                    finally
                    {
                        buildIterator = null;
                    }
                    hashMap.clear();
                    if (memory > 0)
                    {
                        context.getMemoryManager().releaseMemory(memory);
                        memory = 0;
                    }

                }
            }
        }
    }
}
