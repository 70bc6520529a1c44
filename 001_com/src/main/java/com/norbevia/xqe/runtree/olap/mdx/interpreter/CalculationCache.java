/*
 * Caches result sets for each calculated-member key, together with the CrossJoinedSet each result
 * was computed for. getResultSet searches a key's sets under a read lock for one that
 * quickEqualsCJS accepts and returns the result set at the same index. addResultSet appends under
 * a write lock and drops the oldest pair once a key already holds ten. Writers build new lists and
 * put them into the maps instead of changing lists already stored there.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.resultset.interfaces.IIterator;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class CalculationCache {
    
    /**
     * The two maps hold lists that run in parallel: for each key, index i of this list is the
     * result computed for index i of the other list.
     */
    private final Map<String, ArrayList<IResultSet>> calculatedMemberToResultSetsCache;
    private final Map<String, ArrayList<CrossJoinedSet>> calculatedMemberToCalcSetsCache;
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * The limit applies to each key separately, not to the cache as a whole.
     */
    private static final int CACHE_MAXSIZE = 10;
    private static final long ONE_MILLION = 1000000;

    public CalculationCache () {
        calculatedMemberToResultSetsCache = new HashMap<String, ArrayList<IResultSet>>();
        calculatedMemberToCalcSetsCache = new HashMap<String, ArrayList<CrossJoinedSet>>();
    }
    
    /**
     * Both maps start empty, so every key is copied. The list objects themselves are shared, which
     * is harmless because addResultSet always puts new lists instead of adding to stored ones.
     */
    public CalculationCache (CalculationCache toClone) {
        this();
        // Copy the contents of toClone into this
        Iterator<String> it = toClone.calculatedMemberToResultSetsCache.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!this.calculatedMemberToResultSetsCache.containsKey(key)) {
                this.calculatedMemberToResultSetsCache.put(key, toClone.calculatedMemberToResultSetsCache.get(key));
            }
        }
        it = toClone.calculatedMemberToCalcSetsCache.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (!this.calculatedMemberToCalcSetsCache.containsKey(key)) { 
                this.calculatedMemberToCalcSetsCache.put(key, toClone.calculatedMemberToCalcSetsCache.get(key));
            }
        }        
    }
    
    public IResultSet getResultSet(String cm, CrossJoinedSet calcSet) {
        
        rwLock.readLock().lock();
        try {        
            IResultSet rs = null;
            ArrayList<CrossJoinedSet> calcsetArray = calculatedMemberToCalcSetsCache.get(cm);
            if (calcsetArray != null) {
                for (int i=0; i < calcsetArray.size(); i++) {
                    boolean theSame = quickEqualsCJS(calcsetArray.get(i), calcSet);
                    // Each cached set is released right after it is compared. The scan stops at
                    // the first match, so sets after it are neither compared nor released.
                    calcsetArray.get(i).release();
                    if (theSame) {
                        ArrayList<IResultSet> cachedResultSetArray = calculatedMemberToResultSetsCache.get(cm);
                        // The same index i is valid here because the two lists for a key are
                        // parallel.
                        rs = cachedResultSetArray.get(i);
                        break;
                    }
                }
            }
            // Null when the key is absent or no cached set matches.
            return rs;
        } finally {
            rwLock.readLock().unlock();
        }
    }
    
    public void addResultSet(String cm, CrossJoinedSet calcSet, IResultSet rs) {
       
        // Do not cache pipelining result sets
        if (!rs.isPipelining()) {
            rwLock.writeLock().lock();
            try {
                ArrayList<CrossJoinedSet> calcsetArray = calculatedMemberToCalcSetsCache.get(cm);
                ArrayList<IResultSet> resultsetArray = calculatedMemberToResultSetsCache.get(cm);
                if (calcsetArray == null) {
                    calcsetArray = new ArrayList<CrossJoinedSet>();
                    resultsetArray = new ArrayList<IResultSet>();
                } else {
                    // The oldest pair is evicted first. For example, at 10 entries indices 1 to 9
                    // are copied, and the add below brings the list back to 10.
                    if (calcsetArray.size() >= CACHE_MAXSIZE) {
                        ArrayList<CrossJoinedSet> newCalcsetArray = new ArrayList<CrossJoinedSet>();  // Remove one at the beginning and add a new at the end
                        ArrayList<IResultSet> newResultsetArray = new ArrayList<IResultSet>();
                        for (int i=1; i < calcsetArray.size(); i++) {  // Copy all but the 1st ele
                            newCalcsetArray.add(calcsetArray.get(i));
                            newResultsetArray.add(resultsetArray.get(i));
                        }
                        calcsetArray = newCalcsetArray;
                        resultsetArray = newResultsetArray;
                    }
                }
                // Fresh copies are used so that any list already reachable from the maps or from a
                // copied cache is never changed.
                calcsetArray = new ArrayList<CrossJoinedSet>(calcsetArray);
                resultsetArray = new ArrayList<IResultSet>(resultsetArray);
                calcsetArray.add(calcSet);
                resultsetArray.add(rs);
                calculatedMemberToCalcSetsCache.put(cm, calcsetArray);
                calculatedMemberToResultSetsCache.put(cm, resultsetArray);
            } finally {
                rwLock.writeLock().unlock();
            }
        }
    }
    
    /**
     * Equal sizes are required first. The sets are then compared pairwise in order, which is a
     * fast path. Otherwise each tuple of second must map to exactly one ordinal of first, and no
     * two tuples may share an ordinal.
     */
    public boolean quickEqualsCJS(CrossJoinedSet first, CrossJoinedSet second) {
        if (first.size() != second.size()) {
            return false;
        }

        /*
         * Compare the sets; if all our sets are equal, then they are
         * the same, so do not continue on.
         */
        Set first_sets[] = first.getSets();
        Set second_sets[] = second.getSets();

        if (first_sets.length == second_sets.length)  {
            boolean allSetsEqual = true;
            int i = 0;
            for (Set set : first_sets )  {
                if (!set.equals(second_sets[i++])) {
                    allSetsEqual = false;
                    break;
                }
            }
            if (allSetsEqual)  {
                return true;
            }    
        }

        /*
         * If this is too big for the BitSet then too bad
         */
        if (first.size() > ONE_MILLION)   {
            return false;
        }

        int[] ordinalToIndexes = null;
        IIterator secondIter = second.iterator();

        BitSet visitedOrdinals = new BitSet();
        Tuple secondTuple = null;
        while (secondIter.hasNext()) {
            secondTuple = (Tuple) secondIter.next();

            if (ordinalToIndexes == null) {
                // The index mapping is taken from the first tuple of second and reused for every
                // later tuple.
                ordinalToIndexes = second.getOrdinalsToIndex(secondTuple);
            }

            final long[] ordinals = first.getOrdinals(secondTuple, ordinalToIndexes);

            if ((ordinals == null) || (ordinals.length == 0) || ordinals.length > 1) {
                return false;
            }

            /*
             * A repeated ordinal means the cross joins differ.
             */
            if (visitedOrdinals.get((int) ordinals[0])) {
                return false;
            }

            visitedOrdinals.set((int) ordinals[0], true);
        }
        // Sizes match and no ordinal repeated, so every tuple of second found its own ordinal in
        // first; an empty second with matching size also returns true.
        return true;
    }
}
