package com.norbevia.xqe.runtree.relational.util;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.runtree.XDataContext;

import gnu.trove.map.hash.THashMap;

import java.util.Iterator;
import java.util.Map;

/**
 *
 * <p>
 * Remove duplicate values from a given sequence of values. The implementation
 * depends on value.hashKey() for a hash key to identify duplicate values. It assumes
 * that hashKey() returns the same object for values that are duplicates.
 *
 * Two different data structures are used to eliminate duplicate values.
 * <p>
 * 1 - a main memory data structure, a THashMap&lt;Object, IValue&gt;.
 * <br>The first n distinct values are put into the map as long as memory
 *     can be allocated for them.
 *
 * <p>
 * 2 - A disk-based structure: a FileBasedPersistedResultSet.
 * Any values that remain will be put into this structure. While they are still
 * checked for duplicates against the map, their hash keys
 * will not be added to the hashmap because it is full.
 * Once the map has been read out, it is cleared and the persisted values are
 * fed through the same process again.
 *
 * Call {@link #write} to put values into the structure and {@link #next} to get the
 * values out.
 */
public class DuplicateValueEliminator {

    /**
     * Maps each value's hashKey() to a copy of the first value seen with that key.
     */
    private Map<Object, IValue> hashMap;
    private XDataContext context;
    private long memory = 0;
    private Iterator<IValue> iterator = null;
    // disk-based overflow storage for values that did not fit in memory
    private IPersistedResultSet scan = null;

    public DuplicateValueEliminator(XDataContext theContext)  {
        context = theContext;
        hashMap = new THashMap<Object, IValue>();
    }

    /**
     * Values already in the map are dropped; new ones go to the map until memory runs out, and
     * after that every new value goes to disk.
     */
    public void write (IValue value) {

        if ( context.isCanceled() ) {
            throw new OperationCanceledException(context.getCancelSource());
        }

        Object hashKey = value.hashKey();

        boolean exists = hashMap.containsKey (hashKey);

        if (!exists) {
            // Once spilled, new values only go to disk, so the map's memory charge stops growing.
            if (scan != null) {
                scan.write((IEncodable)value);
            }else {
                long memRequired = value.sizeOf();

                // The first value is forced into an empty map, so each pass keeps at least one
                // value and the disk passes always shrink.
                boolean forced = ! (hashMap.size() > 0);

                if (context.getMemoryManager().allocateMemory(memRequired, forced)) {
                    // The copy is stored because the caller may reuse the value object passed in.
                    IValue v = (IValue)value.copy();
                    hashMap.put (v.hashKey(), v);
                    memory += memRequired;
                }
                else {
                    // create a disk-based storage to hold the rest of the values
                    scan = (IPersistedResultSet) (new FileBasedPersistedResultSet
                        (    value.getDataType(), context));
                    scan.write((IEncodable)value);
                }
            }
        }
    }

    /**
     * Returns every value from the map, then reloads the spilled values into the now empty map and
     * repeats; returns null when nothing is left.
     */
    public IValue next () {
        if (iterator == null) {
            iterator = hashMap.values().iterator();
        }

        if (iterator.hasNext()) {
            return iterator.next();
        }
        else {
            if (scan != null) {
                IPersistedResultSet resultSet = scan;
                // Memory is returned before replay so that write() can fill the map again from
                // scratch.
                context.getMemoryManager().releaseMemory(memory);
                memory = 0;
                hashMap.clear ();

                ITabularIterator it = scan.getIterator();
                // Cleared before replay so that write() fills the map first and only opens a new
                // file when memory runs out again.
                scan = null;

                try {
                    while (true) {
                        IValue value = (IValue) it.next();

                        if (value == null) {
                            // all persisted values have been written again;
                            // restart iterating over the hashmap
                            iterator = null;
                            break;
                        }
                        // Each replayed value is checked against the new map, so duplicates that were
                        // both spilled collapse here.
                        write(value);
                    }
                } finally {
                    it.release();
                    resultSet.release();
                }
                // The returned values come from the new map; the values of the previous map were
                // already returned.
                return next();  // will set up an iterator based on the hashmap
                // and return the first value it finds
            }
            else
                return null; // the DuplicateValueEliminator is done
        }
    }

    public void release(){
        if ( scan!=null ) {
            scan.release ();
        }

        if (memory > 0 ) {
            context.getMemoryManager().releaseMemory(memory);
        }

        hashMap.clear ();
    }

}
