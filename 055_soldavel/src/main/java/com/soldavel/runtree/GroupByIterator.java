/*
 * Groups the rows of a tabular input by the key columns and hands them out one group at a time:
 * nextImpl returns the current group's rows until it returns null, and only then may nextGroup
 * move on. prepare, run lazily or by reset, positions on the first group. In memory, the groups
 * are the row lists of a hash map, walked by a key iterator and a list iterator. On disk, each
 * file map yields row positions for an int hash; rows are read back and compared with the group's
 * first row, and rows whose keys differ under the same hash are queued in collisionList and served
 * as later groups.
 */
package com.soldavel.runtree;

import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The <code>GroupByIterator</code> class is used to iterate on values and group them by using the
 * specified group columns as keys.
 */
public class GroupByIterator extends AbstractHashIterator {
    /**
     * Set when nextImpl returns null; nextGroup refuses to advance while it is false, so it also
     * rejects a call made before the first group has been read out.
     */
    private boolean endOfGroup;
    private int nGroups;
    private int nResets;

    /**
     * One row-position iterator per file map for the current hash key; currentMatchIterator
     * indexes the one being read.
     */
    private PreparedDynamicMapIterator[] fileMatchIterators;
    private int currentMatchIterator;
    /**
     * One hash-key iterator per file map, walked in order by currentKeyIterator to find the next
     * hash to group on.
     */
    private PreparedDynamicMapIterator[] fileKeyIterators;
    private int currentKeyIterator;
    private int currentHashKey;
    /**
     * Distinct keys seen under the current hash that differ from baseKey, each to be served later
     * as its own group; baseKey is the key every returned row must equal, and collisionKey is set
     * while a queued key is being served.
     */
    private List<AbstractHashIterator.HashKey> collisionList;
    private AbstractHashIterator.HashKey baseKey;
    private AbstractHashIterator.HashKey collisionKey;

    /**
     * In-memory mode only: keyIterator walks the hash map keys and matchIterator walks the row
     * list of the current key.
     */
    private Iterator<Object> keyIterator;
    private Iterator<RowValue> matchIterator;

    /**
     * Constructor
     * 
     * @param context
     *            The result context and iterator context
     * @param rowsetInfo
     *            The rowset metadata info for the results
     * @param tabIt
     *            The tabular iterator as the input
     * @param inGroupColumns
     *            The columns that defines the group by keys
     * @param force2Disk
     *            Whether to save the group by results to disk
     * @param useThreads
     *            Use threads to complete the grouping by while the values are called
     */
    public GroupByIterator(XDataContext context, IRowsetInfo rowsetInfo, XTabularIterator tabIt, int[] inGroupColumns,
            boolean force2Disk, boolean useThreads) {
        super(context, rowsetInfo, tabIt, inGroupColumns, force2Disk, useThreads);
        // Fast hashing is chosen here, before initialize() and any background hashing run.
        useFastHash = true;
        initialize();
        if (useThreads) {
            backgroundHash();
        }
    }

    /**
     * Get next available row in the current group
     * 
     * @return One of the rows that is in the current group or <code>null</code> at the end of the
     *         current group.
     * @see #nextGroup()
     */
    public Object nextImpl() {
        if (isPrepared == false) {
            prepare();
        }

        if (memoryOnly == true) {
            Iterator<RowValue> tmpMatchIterator = matchIterator;
            if (tmpMatchIterator != null && tmpMatchIterator.hasNext()) {
                RowValue row = tmpMatchIterator.next();
                return row;
            } else {
                this.endOfGroup = true;
                return null;
            }
        } else {
            try {
                // No file map had any key, so there are no groups.
                if (fileMatchIterators == null) {
                    this.endOfGroup = true;
                    return null;
                }

                while (true) {
                    if (currentMatchIterator < fileMatchIterators.length && fileMatchIterators[currentMatchIterator] != null
                            && fileMatchIterators[currentMatchIterator].hasNext()) {
                        // A row position packs the file index into the high 32 bits and the map
                        // value into the low 32 bits; for file 1 and value 5 this gives
                        // 0x0000000100000005, which seekToRow uses to place iStream.
                        long position = ((long) currentMatchIterator & 0xffffffffL) << 32;
                        position |= fileMatchIterators[currentMatchIterator].getValue() & 0xffffffffL;
                        seekToRow(position);

                        // A failed read moves past the last file, so later calls report the end of
                        // the group.
                        if (!iStream.readValue(context, rowValue)) {
                            currentMatchIterator = fileMatchIterators.length;
                            return null;
                        }

                        boolean matches = true;
                        // The first row read under a new hash becomes baseKey and defines the
                        // group; later rows are kept only if every key column compares equal to
                        // it.
                        if (baseKey != null) {
                            for (int i = 0; i < keyColumns.length; ++i) {
                                if (baseKey.getKey(i).compareTo(rowValue.getColumn(keyColumns[i])) != 0) {
                                    matches = false;
                                    break;
                                }
                            }
                        } else {
                            baseKey = new AbstractHashIterator.HashKey((RowValue) rowValue.copy(), keyColumns);
                        }
                        if (matches) {
                            return rowValue;
                        }

                        // Only the first scan of a hash records collisions; while a queued key is
                        // being served, every other key under this hash was either the first group
                        // or is already queued.
                        if (collisionKey == null) {
                            if (collisionList == null) {
                                collisionList = new LinkedList<AbstractHashIterator.HashKey>();
                            }
                            AbstractHashIterator.HashKey key = new AbstractHashIterator.HashKey(
                                    (RowValue) rowValue.copy(), keyColumns);
                            if (!collisionList.contains(key)) {
                                collisionList.add(key);
                            }
                        }
                    } else {
                        // An exhausted file iterator moves on to the next file; once past the last
                        // file, the group is over.
                        if (currentMatchIterator < fileMatchIterators.length) {
                            currentMatchIterator++;
                        } else {
                            this.endOfGroup = true;
                            return null;
                        }
                    }
                }
            } catch (IOException ioEx) {
                throw new XQERuntimeException(ioEx);
            }
        }
    }

    /**
     * Seek to the next group.
     * 
     * @return <code>true</code> if successful, otherwise <code>false</code>.
     * @see #nextImpl()
     * @throws IllegalStateException if calling nextGroup() before the end of the
     * current group has been reached.
     */
    public boolean nextGroup() {
        // Callers must drain the current group with nextImpl before asking for the next one.
        if (endOfGroup == false) {
            throw new IllegalStateException("Not at end of group yet.");
        }

        if (isPrepared == false) {
            prepare();
        }

        if (memoryOnly == true) {
            Iterator<Object> tmpKeyIterator = keyIterator;
            if (tmpKeyIterator != null && tmpKeyIterator.hasNext()) {
                Object key = tmpKeyIterator.next();
                try {
                    List<RowValue> l = hashMap.get(key);
                    if (l != null) {
                        matchIterator = l.iterator();
                    } else {
                        matchIterator = null;
                    }
                } catch (RuntimeException e) {
                    throw e;
                }
                endOfGroup = false;
                nGroups++;
                return true;
            } else {
                return false;
            }
        }

        // Queued collisions come before any new hash: the same hash is scanned again from the
        // first file with the next queued key as baseKey, so rows of other keys are skipped.
        if (collisionList != null) {
            for (int i = 0; i < fileMaps.length; ++i) {
                fileMatchIterators[i] = fileMaps[i].iterator(currentHashKey);
            }
            currentMatchIterator = 0;
            collisionKey = collisionList.remove(0);
            baseKey = collisionKey;
            if (collisionList.size() == 0) {
                collisionList = null;
            }
        } else {
            while (true) {
                if (fileKeyIterators != null && currentKeyIterator < fileKeyIterators.length
                        && fileKeyIterators[currentKeyIterator].hasNext()) {
                    currentHashKey = fileKeyIterators[currentKeyIterator].getKey();
                    // A hash key of 0 is not opened as a group; the search moves to the next
                    // file's key iterator instead.
                    if (currentHashKey == 0) {
                        currentKeyIterator++;
                    }
                    if (currentHashKey != 0) {
                        for (int i = 0; i < fileMaps.length; ++i) {
                            fileMatchIterators[i] = fileMaps[i].iterator(currentHashKey);
                        }
                        currentMatchIterator = 0;
                        collisionList = null;
                        collisionKey = null;
                        baseKey = null;
                        break;
                    }
                } else if (fileKeyIterators == null || currentKeyIterator >= fileKeyIterators.length) {
                    // All key iterators are used up, so there are no more groups.
                    return false;
                } else {
                    currentKeyIterator++;
                }
            }
        }

        endOfGroup = false;
        nGroups++;
        return true;
    }

    public void reset() {
        // Re-running prepare restarts from the first group.
        prepare();
        nResets++;
    }

    @Override
    protected void prepare() {
        super.prepare();
        // prepare already stands on the first group, so the count starts at 1 when there are rows;
        // nextGroup adds one for each further group.
        if (nRows > 0) {
            nGroups = 1;
        }
        if (!memoryOnly) {
            fileKeyIterators = new PreparedDynamicMapIterator[fileMaps.length];
            for (int i = 0; i < fileMaps.length; i++) {
                fileKeyIterators[i] = fileMaps[i].keyIterator();
            }
            currentKeyIterator = 0;
            boolean found = false;
            // Finds the first file whose key iterator has a key, then opens every file's row
            // iterator on that hash and clears any collision state left from an earlier pass.
            while (currentKeyIterator < fileKeyIterators.length) {
                if (fileKeyIterators[currentKeyIterator].hasNext()) {
                    found = true;
                    currentHashKey = fileKeyIterators[currentKeyIterator].getKey();
                    break;
                }
                currentKeyIterator++;
            }

            if (found) {
                if (fileMatchIterators == null) {
                    fileMatchIterators = new PreparedDynamicMapIterator[fileMaps.length];
                }

                for (int i = 0; i < fileMaps.length; ++i) {
                    fileMatchIterators[i] = fileMaps[i].iterator(currentHashKey);
                }

                currentMatchIterator = 0;
                collisionList = null;
                collisionKey = null;
                baseKey = null;
            } else {
                // With no keys anywhere, the null arrays make nextImpl end at once and nextGroup
                // return false.
                fileKeyIterators = null;
                fileMatchIterators = null;
            }
        } else {
            try {
                // The first key's rows become the first group right away, just as prepare opens
                // the first group in disk mode.
                keyIterator = this.hashMap.keySet().iterator();
                if (keyIterator.hasNext()) {
                    Object key = keyIterator.next();
                    List<RowValue> l = hashMap.get(key);
                    if (l != null) {
                        matchIterator = l.iterator();
                    } else {
                        matchIterator = null;
                    }
                } else {
                    keyIterator = null;
                    matchIterator = null;
                }
            } catch (RuntimeException e) {
                throw e;
            }
        }

        isPrepared = true;
    }

    /**
     * Release any temporary resources scheduled for deletion.
     */
    @Override
    public void release() {
        try {
            super.release();
        } finally {
            // These are cleared in finally, so the map is dropped and its memory is returned to
            // memManager even if the superclass release throws.
            hashMap = null;
            keyIterator = null;
            matchIterator = null;
            memManager.releaseMemory(memAvailable);
        }
    }
}
