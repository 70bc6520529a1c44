/*
 * Joins two tabular inputs by loading the join-column keys of input 0 (the build side) into a hash
 * map and looking up each row of input 1 (the probe side), emitting joined rows in vectorized
 * batches. Each nextBatch call advances probe rows one at a time and walks the list of build rows
 * stored under the matching key, pausing mid-list whenever the output batch is full. Build rows
 * are loaded in partitions sized through the memory manager; rows that do not fit go to a
 * file-backed result set, which becomes the build input for the next partition. Probe rows that
 * may still match spilled build rows go to their own file-backed set and are read back against
 * each later partition until no build partition remains. For LEFT_OUTER and RIGHT_OUTER joins each
 * finished batch is checked pair by pair on the join columns, and the other input's columns are
 * set to null in rows whose keys differ.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.MemoryBookKeeper;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.runtree.relational.util.FileBasedPersistedResultSet;
import com.norbevia.xqe.runtree.relational.util.VectorizedHashKeysSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import gnu.trove.map.hash.THashMap;

import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.dom4j.Element;

/**
 * Vectorized Hash Join for tabular result sets.
 * Probe rows from the 2nd result set and search the build table
 */
public class XVectorHashJoin extends XVectorJoin {
    private static final long serialVersionUID = 1L;

    //XML attributes
    private static final String ATTRIBUTE_NO_DUPLICATES_IN_BUILD_TABLE = "noDuplicatesInBuildTable";

    // When set, only the first build row of each key is kept in the hash table.
    private boolean noDuplicatesInBuildTable;

    /**
     * Wraps a new join result set in a TabularHybridResultSet under this node's id; the join work
     * itself starts only when getTabularIterator creates an XVectorHashJoinIterator.
     */
    @Override
    protected IValue executeImpl(XDataContext context) throws XQERuntimeException {
        return new TabularHybridResultSet(context, new XVectorHashJoinResultSet(context), getId());
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XVECTORHASHJOIN;
    }

    public void setNoDuplicatesInBuildTable(boolean theFlag) {
        noDuplicatesInBuildTable = theFlag;
    }

    @Override
    protected void dumpAttributes(XQETrace trace) {
        super.dumpAttributes(trace);

        trace.attribute(ATTRIBUTE_NO_DUPLICATES_IN_BUILD_TABLE, noDuplicatesInBuildTable);
    }

    /**
     * Reads the flag after the superclass has captured the common join attributes; if the
     * attribute is absent, the field keeps its current value.
     */
    @Override
    public void capture(PlanningEnvironment planningEnv, Element inputNode) {
        super.capture(planningEnv, inputNode);

        String attr = inputNode.attributeValue(ATTRIBUTE_NO_DUPLICATES_IN_BUILD_TABLE);
        if (attr != null) {
            // Boolean.valueOf yields true only for the text "true" in any letter case, so any
            // other value turns the flag off.
            noDuplicatesInBuildTable = Boolean.valueOf(attr);
        }
    }


    /**
     * Result set over the node's two inputs (the 2 passed to the superclass). Each
     * getTabularIterator call builds a separate iterator with its own hash table, memory
     * accounting and spill files.
     */
    private final class XVectorHashJoinResultSet extends ResultSet implements ITabularResultSet {
        XVectorHashJoinResultSet(XDataContext theContext) {
            super(theContext, 2, XVectorHashJoin.this.getId());
        }

        @Override
        public ITabularIterator getTabularIterator() {
            return new XVectorHashJoinIterator(getDataContext());
        }

        /**
         * Holds the state of one pass of the join. Between nextBatch calls it remembers the
         * current probe batch and row index, plus any half-emitted list of matches, so a probe row
         * with many build matches can span several output batches.
         */
        private final class XVectorHashJoinIterator extends XVectorTabularIterator {
            /**
             * Positions in iResultSets and iRowsetInfo: the build (left) input is 0 and the probe
             * (right) input is 1. Output batch columns hold the build columns first, then the
             * probe columns.
             */
            private final static int BUILD_INDEX = 0;
            private final static int PROBE_INDEX = 1;

            private ITabularIterator probeIterator; // Input iterator for probe side
            private XVectorRowBatch probeBatch; // Current batch from the probe side

            private IRowsetInfo probeRowsetInfo = null;

            /**
             * Non-null only while the matches of the current probe row are being emitted;
             * nextBatch resumes from it on the next call.
             */
            private Iterator<VectorizedHashKeysSet> listIterator = null;
            private CompletableList<VectorizedHashKeysSet> currentList = null;

            // probe rows that must be checked again against the next build partition
            private FileBasedPersistedResultSet probeScan = null;
            /**
             * Physical row indices of the current probe batch that must be saved to probeScan.
             * They are flushed in getNextProbeRow before that batch is replaced, because the
             * indices refer to its rows.
             */
            private int[] probeBatchWriteSelection;
            private int probeBatchWriteSelectionSize = 0;

            private VectorBuildTable buildTable = null;
            /**
             * Stands in for the build side when a RIGHT_OUTER probe row finds no match in the last
             * partition.
             */
            private XVectorRowBatch dummyBuildRow = null;

            private XVectorHashJoinIterator(XDataContext context) {
                super(context, XVectorHashJoin.this.getId(), XVectorHashJoinResultSet.this.rowsetInfo);

                try {
                    startTimer();

                    // The output batch is laid out with the combined rowset info of both inputs
                    // and is reused across nextBatch calls.
                    batch = XVectorRowBatchUtil.createRowBatch(vContext, XVectorHashJoinResultSet.this.rowsetInfo,
                                                               context.getLocalCollator());
                    probeRowsetInfo = iResultSets[PROBE_INDEX].getTabularRowsetInfo();
                    probeIterator = iResultSets[PROBE_INDEX].getTabularIterator();

                    // The VectorBuildTable constructor reads probeRowsetInfo, so that field must
                    // be assigned first, as done just above.
                    buildTable = new VectorBuildTable();

                    // Create Dummy row for the case of RIGHT_OUTER join
                    dummyBuildRow = XVectorRowBatchUtil.createRowBatch(iResultSets[BUILD_INDEX].getTabularRowsetInfo(),
                                                                       context.getLocalCollator());
                    // Each column is marked repeating with entry 0 null, so whatever row of this
                    // batch is read, every build value appears as null.
                    dummyBuildRow.size = dummyBuildRow.maxBatchSize;
                    for (ColumnVector c : dummyBuildRow.columns) {
                        c.isRepeating = true;
                        c.isNull[0] = true;
                        c.noNulls = false;
                    }
                } catch (RuntimeException e) {
                    release();
                    throw e;
                } finally {
                    stopTimer();
                }
            }

            @Override
            public Object nextBatch() {
                // Clears the batch left from the previous call; rows from the current probe
                // position onward are appended below.
                batch.reset();

                // Stops once the output batch is full or the probe side has reached end of data. A
                // probe batch of null only happens before the first probe row has been fetched.
                while (batch.size < batch.maxBatchSize && (probeBatch == null || !probeBatch.eod)) {
                    if (listIterator != null) { // Return rows from currentList upto maxSize
                        if (listIterator.hasNext()) { // loop while there are rows in currentList
                            VectorizedHashKeysSet buildRow = listIterator.next();
                            XVectorRowBatch buildBatch = buildRow.getRowBatch();
                            // Several stored keys share one build batch, so the row index must be
                            // set before each combine to select this key's row.
                            buildBatch.index = buildRow.getRowBatchIndex();
                            combine(batch, buildBatch, probeBatch, XJoin.State.EQUAL);
                            continue;
                        } else {
                            // reach at the end of currentList
                            listIterator = null;
                            // An incomplete list means some build rows with this key were spilled,
                            // so the probe row is saved to be checked again against a later
                            // partition.
                            if (!currentList.isComplete()) {
                                writeProbeRow();
                            }
                            currentList = null;
                        }
                    }

                    // Fetches probe rows until one produces output, the batch is sent off to
                    // continue a match list, or the probe side ends. For joins other than
                    // RIGHT_OUTER, an unmatched row in the last partition is dropped by looping.
                    while (true) {
                        // When listIterator is null then we need a new row from the probe side
                        getNextProbeRow();
                        if (probeBatch.eod) {
                            // There are no more rows on the probe side. We are done
                            break;
                        }

                        // Search table and see if we can return any rows
                        // Set currentList to the start of a new list
                        // Or null (for null inputs or no matches found)
                        buildTable.matchProbeRow();

                        // A matched probe row goes back to the outer loop, which emits its list
                        // entry by entry.
                        if (currentList != null) {
                            listIterator = currentList.iterator();
                            break;
                        } else if (!buildTable.lastPartition()) {
                            // With no match here but build partitions still to come, the row may
                            // match spilled build rows, so it is saved and rechecked later.
                            writeProbeRow();
                            continue;
                        } else {
                            // For RIGHT_OUTER an unmatched probe row is returned with an all-null build row.
                            if (joinType == XJoin.JoinType.RIGHT_OUTER) {
                                // The GREATER_THAN state passed to combine marks a row with no
                                // build match, paired with the all-null dummyBuildRow.
                                combine(batch, dummyBuildRow, probeBatch, XJoin.State.GREATER_THAN);
                                break;
                            }
                        }
                    }
                }

                // End of data is reported only on an empty batch, so a batch that filled partly
                // before the probe side ended is still returned first; the next call then sees eod
                // with size 0.
                if (probeBatch.eod && batch.size == 0) {
                    batch.eod = true;
                } else {
                    cleanBatchFromNonMatchingRows();
                }

                return batch;
            }

            /**
             * Marks every row where any join-column pair compares unequal, then sets the other
             * input's columns of those rows to null. For example, with 3 build columns and probe
             * join column 1, the probe value is read from output column 4.
             */
            private void cleanBatchFromNonMatchingRows() {
                int nLeftValues = iRowsetInfo[BUILD_INDEX].getNumColumns();

                // Only outer joins are cleaned; other join types return their batch unchanged.
                if (XJoin.JoinType.LEFT_OUTER != joinType && XJoin.JoinType.RIGHT_OUTER != joinType) return;

                // Bit i is set when row i differs on at least one join-column pair, so one unequal
                // pair is enough to null the row's other side.
                BitSet bitSet = new BitSet(batch.size);
                ColumnVector buildColumn;
                ColumnVector probeColumn;

                for (int j=0 ; j < buildTable.buildJoinColumns.length; j++) {
                    int buildColumnId = buildTable.buildJoinColumns[j];
                    // Probe columns sit after all build columns in the output batch, hence the
                    // offset by the build column count.
                    int probeColumnId = buildTable.probeJoinColumns[j] + nLeftValues;

                    buildColumn = batch.columns[buildColumnId];
                    probeColumn = batch.columns[probeColumnId];

                    for (int i=0; i < batch.size; i++) {
                        // compareWithImplicitCast is used because the build and probe columns of a
                        // pair may have different data types.
                        if (0 != ColumnVector.compareWithImplicitCast(buildColumn, i, probeColumn, i)) {
                            bitSet.set(i);
                        }
                    }
                }

                // Null out the outer side columns of rows whose join values do not match
                if (XJoin.JoinType.LEFT_OUTER == joinType) {
                    // LEFT_OUTER: the probe (right) columns of flagged rows are nulled, so the
                    // build values remain.
                    for (int j=0; j < iRowsetInfo[PROBE_INDEX].getNumColumns(); j++) {
                        probeColumn = batch.columns[j + nLeftValues];
                        int k = bitSet.nextSetBit(0);

                        // For these object-backed vector types the slot is also cleared to null in
                        // addition to the null flag; other column types only get the null flag.
                        if (probeColumn instanceof DecimalColumnVector) {
                            for ( ; k != -1; k = bitSet.nextSetBit(k+1)) {
                                probeColumn.setNull(k);
                                ((DecimalColumnVector)probeColumn).vector[k] = null;
                            }
                        } else if (probeColumn instanceof IntervalColumnVector) {
                            for ( ; k != -1; k = bitSet.nextSetBit(k+1)) {
                                probeColumn.setNull(k);
                                ((IntervalColumnVector)probeColumn).vector[k] = null;
                            }
                        } else if (probeColumn instanceof StringColumnVector) {
                            for ( ; k != -1; k = bitSet.nextSetBit(k+1)) {
                                probeColumn.setNull(k);
                                ((StringColumnVector)probeColumn).vector[k] = null;
                            }
                        }else if (probeColumn instanceof TimestampColumnVector) {
                            for ( ; k != -1; k = bitSet.nextSetBit(k+1)) {
                                probeColumn.setNull(k);
                                ((TimestampColumnVector)probeColumn).vector[k] = null;
                            }
                        } else {
                            for ( ; k != -1; k = bitSet.nextSetBit(k+1)) {
                                probeColumn.setNull(k);
                            }
                        }
                        // After single rows were nulled the column can no longer be repeating, or
                        // entry 0 would be read for every row.
                        probeColumn.isRepeating = false;
                    }
                } else {
                    // RIGHT_OUTER: the build (left) columns of flagged rows are nulled, so the
                    // probe values remain.
                    for (int j=0; j < iRowsetInfo[BUILD_INDEX].getNumColumns(); j++) {
                        buildColumn = batch.columns[j];
                        int k = bitSet.nextSetBit(0);

                        if (buildColumn instanceof DecimalColumnVector) {
                            for ( ; k != -1; k = bitSet.nextSetBit(k+1)) {
                                buildColumn.setNull(k);
                                ((DecimalColumnVector)buildColumn).vector[k] = null;
                            }
                        } else if (buildColumn instanceof IntervalColumnVector) {
                            for ( ; k != -1; k = bitSet.nextSetBit(k+1)) {
                                buildColumn.setNull(k);
                                ((IntervalColumnVector)buildColumn).vector[k] = null;
                            }
                        } else if (buildColumn instanceof StringColumnVector) {
                            for ( ; k != -1; k = bitSet.nextSetBit(k+1)) {
                                buildColumn.setNull(k);
                                ((StringColumnVector)buildColumn).vector[k] = null;
                            }
                        } else if (buildColumn instanceof TimestampColumnVector) {
                            for ( ; k != -1; k = bitSet.nextSetBit(k+1)) {
                                buildColumn.setNull(k);
                                ((TimestampColumnVector)buildColumn).vector[k] = null;
                            }
                        } else {
                            for ( ; k != -1; k = bitSet.nextSetBit(k+1)) {
                                buildColumn.setNull(k);
                            }
                        }
                        // Same reason as for the probe columns: nulled rows now differ from entry
                        // 0.
                        buildColumn.isRepeating = false;
                    }
                }
            }

            /**
             * Queues the current probe row for saving rather than writing it at once; rows are
             * written in a single batch when getNextProbeRow leaves this probe batch.
             */
            private void writeProbeRow() {
                if (probeScan == null) {
                    // created lazily on the first probe row that has to be saved
                    probeScan = new FileBasedPersistedResultSet(probeRowsetInfo.getDataType(), context);
                }

                if (probeBatchWriteSelection == null) {
                    // Sized to the probe batch's selection array, which covers every row index the
                    // batch can hold.
                    probeBatchWriteSelection = new int[probeBatch.selected.length];
                }

                int index = probeBatch.index;
                // With a selection vector active, index is a position in selected, so it is mapped
                // to the physical row. Example: index 2 with selected = {0, 5, 9} records row 9.
                if (probeBatch.selectedInUse) index = probeBatch.selected[index];
                probeBatchWriteSelection[probeBatchWriteSelectionSize] = index;
                probeBatchWriteSelectionSize++;
            }

            /*
             * Advance to the next row of the probe side
             */
            private void getNextProbeRow() {
                // Loops so that, after a saved probe set is reopened, the first row of the reread
                // data is fetched in the same call. It exits with probeBatch positioned on a row,
                // or on an eod batch when nothing is left.
                while (true) {
                    // Stepping within the current batch comes first; index is a position, mapped
                    // through selected where the batch uses a selection vector.
                    if (probeBatch != null && probeBatch.index < probeBatch.size - 1) {
                        probeBatch.index += 1;
                        return;
                    }

                    // Before the current batch is replaced, it is narrowed to the queued rows and
                    // written. Example: rows 3 and 7 queued gives size 2 and selected {3, 7}.
                    if (probeScan != null && probeBatchWriteSelectionSize > 0) {
                        probeBatch.size = probeBatchWriteSelectionSize;
                        probeBatch.selected = probeBatchWriteSelection;
                        probeBatch.selectedInUse = true;

                        probeScan.write(probeBatch);
                        probeBatchWriteSelectionSize = 0;
                        // The array now belongs to the written batch as its selected vector, so a
                        // fresh one is allocated for the next batch.
                        probeBatchWriteSelection = null;
                    }

                    probeBatch = (XVectorRowBatch)probeIterator.nextBatch();
                    // Rows are read from index 0; the increment above moves to index 1 on the next
                    // call.
                    probeBatch.index = 0;

                    if (!probeBatch.eod) {
                        return;
                    }

                    // The exhausted probe input is released first; it is replaced only if probe
                    // rows were saved during this pass.
                    probeIterator.release();
                    probeIterator = null;

                    if (probeScan == null) {
                        // no scan to open, we are finished
                        break;
                    }

                    // Probe rows were saved; read them again against the next build partition
                    probeIterator = probeScan.getVectorizedIterator(probeRowsetInfo, vContext);
                    // The saved set is now the probe input, and a new probeScan is created lazily
                    // if rows must be saved again in this next pass.
                    probeScan = null;
                    probeBatch = null;

                    // Probe rows are saved only while a later build partition exists (an
                    // incomplete list also implies one), so reaching here with no partition left
                    // breaks that rule.
                    if (buildTable.lastPartition()) {
                        throw new RuntimeException("Incorrect state - build there is no more build partitions, " +
                                                   "but the probe table is saved");
                    }

                    // Loads the spilled build rows so that the reread probe rows are matched
                    // against them.
                    buildTable.loadNextPartition();
                }
            }

            @Override
            public long getIndex() {
                // Reports nRows, inherited from the superclass, as the position of this iterator.
                return nRows;
            }

            /**
             * Releases the build table with its memory, then the probe input and any pending probe
             * spill set; a failure while releasing the probe iterator is logged so the remaining
             * cleanup still runs.
             */
            @Override
            public void release() {
                buildTable.release();

                try {
                    if (probeIterator != null) probeIterator.release();
                } catch (Exception ex) {
                    mErrorLogger.log(ex);
                } finally {
                    probeIterator = null;
                }

                if (probeScan != null) {
                    probeScan.release();
                    probeScan = null;
                }
            }

            @Override
            public Object getVectorizationContext() {
                return vContext;
            }

            /**
             * Owns the build side: the hash map of the current partition, the memory reserved for
             * it and the build input, which becomes a spill set whenever a partition overflows.
             */
            private class VectorBuildTable {
                private static final String MEMORY_MESSAGE_FORMAT =
                                                    "Total Java Memory: %d MB, Free Calc memory: %d MB, Free Java memory: %d MB";

                /**
                 * Maps each build key to every build row stored under it in this partition, or
                 * only the first one when noDuplicatesInBuildTable is set.
                 */
                private Map<VectorizedHashKeysSet, CompletableList<VectorizedHashKeysSet>> hashMap = null;
                // memory allocated for this iterator
                private long memory = 0;

                private ITabularIterator buildIterator = null;
                private XVectorRowBatch buildBatch;
                private XVectorRowBatch inputBatch;

                private int[] buildJoinColumns = null;
                private int[] probeJoinColumns = null;
                /**
                 * Stays true only if every join-column pair has the same CCL type code.
                 */
                private boolean useFastHash = true;
                /**
                 * Cleared when any join-column pair has data types that DataTypeComparator does
                 * not treat as compatible; the key sets receive the negated value.
                 */
                private boolean joinThroughCompatibleDataType = true;

                private IRowsetInfo buildRowsetInfo = null;
                private VectorizedHashKeysSet probeKeys = null;

                /**
                 * Defers loading the first partition to the first matchProbeRow call, so building
                 * the table costs nothing until a probe row exists.
                 */
                private boolean first = true;

                /**
                 * Sets up the join columns and the build iterator.
                 * Build rows are loaded with loadNextPartition() until lastPartition() returns true.
                 */
                VectorBuildTable() {
                    // Join column numbers: the left column of each Join addresses the build input
                    // and the right column addresses the probe input.
                    int nJoins = joins.size();

                    this.buildJoinColumns = new int[nJoins];
                    this.probeJoinColumns = new int[nJoins];

                    for (int i = 0; i < nJoins; i++) {
                        Join join = joins.get(i);
                        this.buildJoinColumns[i] = join.getLeftJoin().getColumnNo();
                        this.probeJoinColumns[i] = join.getRightJoin().getColumnNo();
                    }

                    buildRowsetInfo = iResultSets[BUILD_INDEX].getTabularRowsetInfo();
                    for (int i = 0; i < nJoins; ++i) {
                        IDataType dt1 = buildRowsetInfo.getColumnInfo(buildJoinColumns[i]).getDataType();
                        IDataType dt2 = probeRowsetInfo.getColumnInfo(probeJoinColumns[i]).getDataType();
                        // One pair with different type codes is enough to turn fast hashing off
                        // for the whole key.
                        if (useFastHash && dt1.getCCLTypeCode() != dt2.getCCLTypeCode()) useFastHash = false;

                        if (joinThroughCompatibleDataType && !DataTypeComparator.areCompatibleDataTypes(dt1, dt2)) {
                            joinThroughCompatibleDataType = false;
                        }
                    }

                    buildIterator = iResultSets[BUILD_INDEX].getTabularIterator();

                    hashMap = new THashMap<VectorizedHashKeysSet, CompletableList<VectorizedHashKeysSet>>();
                    // Build and probe keys are created with the same hashing options, which
                    // hash-map lookups between them depend on; probeKeys is reused for every
                    // lookup.
                    probeKeys = new VectorizedHashKeysSet(probeJoinColumns, useFastHash, !joinThroughCompatibleDataType);
                }

                public void matchProbeRow() {
                    // The first call loads partition one; later partitions are loaded from
                    // getNextProbeRow when a saved probe set is reopened.
                    if (first) {
                        first = false;
                        loadNextPartition();
                    }

                    int index = probeBatch.index;
                    // Maps the position to the physical row when the probe batch uses a selection
                    // vector.
                    if (probeBatch.selectedInUse) index = probeBatch.selected[index];
                    for (int i = 0; i < joins.size(); ++i) {
                        if (probeBatch.columns[probeJoinColumns[i]].isNull[index] ) {
                            // a null key matches nothing unless the join is "is not distinct from"
                            if (!joins.get(i).isNotDistinctFrom()) {
                                currentList = null;
                                return;
                            }
                        }
                    }

                    // The reused probe key is set to the current row and used only for the lookup,
                    // never stored in the map.
                    probeKeys.set(probeBatch, index);
                    currentList = hashMap.get(probeKeys);
                }

                /**
                 * True once the build input has been used up with no spilled rows left to form
                 * another partition.
                 */
                public boolean lastPartition() {
                    return buildIterator == null;
                }

                /**
                 * Loads the next part of the build table into the hash map.
                 * Build rows that do not fit into memory are written to a scan object, which becomes
                 * the build iterator for the next partition.
                 * Whether more partitions remain can be inspected with lastPartition().
                 */
                private void loadNextPartition() {

                    // Save buildBatch row into scan object.
                    FileBasedPersistedResultSet scan = null;

                    // The previous partition's entries are dropped before new rows are loaded, so
                    // at most one partition is held in memory.
                    hashMap.clear();

                    // Returns the previous partition's reservation before asking for memory again.
                    if (memory > 0) {
                        context.getMemoryManager().releaseMemory(memory);
                        memory = 0;
                    }

                    XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Memory", LogLevel.TRACE);
                    Runtime rt = Runtime.getRuntime();
                    logger.log("VectorHashJoin - start building partition. " + String.format(MEMORY_MESSAGE_FORMAT,
                                                                                                  rt.totalMemory() / (1024 * 1024),
                                                                                                  MemoryBookKeeper.getAvailableMemory() / (1024 * 1024),
                                                                                                  (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()))/(1024 * 1024)));

                    // A single mutable key is set for each build row; only copies of it are stored
                    // in the map.
                    VectorizedHashKeysSet currentHashKey = new VectorizedHashKeysSet(buildJoinColumns,
                                                                                     useFastHash,
                                                                                     !joinThroughCompatibleDataType);
                    // Each round fills one build batch and adds its rows to the map or writes them
                    // to the spill set, until end of data returns.
                    while (true) {

                        // Fill a new build batch from the build iterator
                        buildBatch = XVectorRowBatchUtil.createRowBatch(buildRowsetInfo, context.getLocalCollator());

                        try {
                            for (;;) {
                                // An input batch that did not fit is kept in inputBatch and merged
                                // first into the next build batch.
                                if (inputBatch == null) {
                                    inputBatch = (XVectorRowBatch) buildIterator.nextBatch();
                                }

                                if (inputBatch.eod) {
                                    // The build batch counts as end of data only if it is empty. A
                                    // partly filled batch is processed first, and the next round
                                    // then finds the same eod input batch with an empty build
                                    // batch.
                                    buildBatch.eod = buildBatch.size == 0;
                                    break;
                                }

                                // Stops merging when the next input batch would not fit. Example:
                                // maxBatchSize 1024, size 900, input 200 gives 124 < 200, so that
                                // input waits for the next batch.
                                if (buildBatch.maxBatchSize - buildBatch.size < inputBatch.size) {
                                    break;
                                }
                                buildBatch.merge(inputBatch);
                                inputBatch = null;
                            }
                        } catch(RuntimeException e) {
                            // Before the error is passed on, the spill set and the build table are
                            // released.
                            if (scan != null) {
                                scan.release();
                            }
                            release();
                            throw e;
                        }

                        if (buildBatch.eod) {
                            // The build input's own vectorization context is preferred when it has
                            // one; the spill set is reopened with it.
                            XVectorContext vc = vContext;
                            if (buildIterator instanceof XTabularIterator) {
                                if (null != ((XTabularIterator)buildIterator).getVectorizationContext()) {
                                    vc = (XVectorContext) ((XTabularIterator)buildIterator).getVectorizationContext();
                                }
                            }

                            buildIterator.release();
                            buildIterator = null;

                            // Rows spilled in this load form the next partition, so
                            // lastPartition() stays false; without a spill set the build input
                            // stays null and this was the last partition.
                            if (scan != null) {
                                buildIterator = scan.getVectorizedIterator(buildRowsetInfo, vc);
                                inputBatch = null;
                                scan = null;
                            }

                            logger.log("VectorHashJoin - building partition, EOD. " +
                                             String.format(MEMORY_MESSAGE_FORMAT,
                                                           rt.totalMemory() / (1024 * 1024),
                                                           MemoryBookKeeper.getAvailableMemory() / (1024 * 1024),
                                                           (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()))/(1024 * 1024)));

                            return;
                        }

                        // Estimate memory for the batch plus one key and one map entry per row.
                        long batchSize = buildBatch.sizeOf();
                        // memRequired counts what the stored rows really use, and memEstimate is
                        // the worst case of one new key and one entry per row. Example: 1000 rows
                        // under 10 distinct keys needs batch + 10*(key+object) + 990*key, so 990
                        // object sizes are returned afterwards.
                        long memRequired = batchSize;
                        long memEstimate = batchSize;
                        memEstimate += (currentHashKey.sizeOf() * buildBatch.size +
                                        ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.OBJECTSIZE) * buildBatch.size);
                        // forced is true while the map holds no entries yet, and is passed to
                        // allocateMemory with the request.
                        boolean forced = hashMap.size() == 0;

                        // Once a partition has started to spill, every later batch of this load
                        // goes to the spill set without requesting memory.
                        if (scan != null) {
                            scan.write(buildBatch);
                        } else if (!context.getMemoryManager().allocateMemory(memEstimate, forced)) {
                            // Spill to disk
                            logger.log("VectorHashJoin - building partition, revert to scanner (new set). " +
                                             String.format(MEMORY_MESSAGE_FORMAT,
                                                           rt.totalMemory() / (1024 * 1024),
                                                           MemoryBookKeeper.getAvailableMemory() / (1024 * 1024),
                                                           (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory()))/(1024*1024)));

                            scan = new FileBasedPersistedResultSet(buildRowsetInfo.getDataType(),
                                                                   context);
                            scan.write(buildBatch);
                        } else {
                            // The full estimate is recorded; the unused part is returned after the
                            // rows are added.
                            memory += memEstimate;
                        }

                        for(int j = 0; j < buildBatch.size; ++j) {

                            // if one of columns in join has null then ignore it
                            // since null does not match to anything

                            boolean ignore = false;
                            for (int i = 0; i < joins.size(); ++i) {
                                if (buildBatch.columns[buildJoinColumns[i]].isNull[j]) {
                                    if (!joins.get(i).isNotDistinctFrom()) {
                                        ignore = true;
                                        break;
                                    }
                                }
                            }

                            // Build rows with a null join value are not stored unless that join is
                            // "is not distinct from".
                            if (ignore) continue;

                            currentHashKey.set(buildBatch, j);

                            CompletableList<VectorizedHashKeysSet> list = hashMap.get(currentHashKey);

                            // A key first seen after spilling started gets no list; probe rows
                            // with that key find no match and are saved for the next partition.
                            if (list == null) {
                                if (scan == null) {
                                    list = new CompletableList<VectorizedHashKeysSet>();
                                    // currentHashKey is set again for each row, so the result of
                                    // copy() is stored rather than the reused instance.
                                    VectorizedHashKeysSet newKey = currentHashKey.copy();
                                    list.add(newKey);
                                    hashMap.put(newKey, list);

                                    // Each map entry has overhead of holding key. So add that too;
                                    // And also added the overhead for list which is memory held per entry in hash table
                                    memRequired += currentHashKey.sizeOf() + ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.OBJECTSIZE);
                                }
                            } else {
                                if (scan == null) {
                                    // With noDuplicatesInBuildTable, later rows for a key already
                                    // in the map are skipped and only the first one is kept.
                                    if (!noDuplicatesInBuildTable) {
                                        list.add(currentHashKey.copy());
                                        memRequired += currentHashKey.sizeOf();
                                    }
                                } else {
                                    // A spilled duplicate marks the in-memory list incomplete so
                                    // its probe rows are rechecked later; with
                                    // noDuplicatesInBuildTable the spilled row would be skipped
                                    // anyway, so the list stays complete.
                                    if (!noDuplicatesInBuildTable) {
                                        list.setComplete(false);
                                    }
                                }
                            }
                        }

                        // Only a batch whose memory was allocated returns its surplus; a spilled
                        // batch reserved nothing.
                        if (scan == null) {
                            // Update memory allocated
                            long memoryToRelease = memEstimate - memRequired;
                            if (memoryToRelease > 0) {
                                context.getMemoryManager().releaseMemory(memoryToRelease);

                                memory -= memoryToRelease;
                            }
                        }
                    }
                }

                /**
                 * Releases the build input and the reservation; a failure while releasing the
                 * iterator is logged so the map and memory are still cleared.
                 */
                void release() {
                    try {
                        if (buildIterator != null) buildIterator.release();
                    } catch (Exception ex) {
                        mErrorLogger.log(ex);
                    } finally {
                        buildIterator = null;
                    }

                    // Clears the entries, which reference build batches, and returns the memory
                    // counted for them.
                    hashMap.clear();
                    if (memory > 0) {
                        context.getMemoryManager().releaseMemory(memory);
                        memory = 0;
                    }
                }
            }

            /**
             * A List that is marked as completable.
             * Completable means that no items were lost at any time throughout the life of the list.
             * This is important to distinguish, because if item is lost, probe needs to put it into the temporary table
             * and do it next time.
             */
            public class CompletableList <T> extends LinkedList<T> {
                private static final long serialVersionUID = 1L;

                /**
                 * Starts complete and is set false only while loading, when a build row with the
                 * same key is written to the spill set.
                 */
                private boolean complete = true;

                public void setComplete(boolean complete) {
                    this.complete = complete;
                }

                public boolean isComplete() {
                    return this.complete;
                }
            }
        }
    }
}
