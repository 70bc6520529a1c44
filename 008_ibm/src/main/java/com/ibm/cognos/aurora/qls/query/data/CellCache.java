package com.ibm.cognos.aurora.qls.query.data;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;

import java.util.Arrays;

/**
 * Defines a data structure which allows for the efficient storage of cacheable query
 * cell values.
 * <p>
 * Cells can only be appended in strictly ascending ordinal order.
 */
public final class CellCache
{
    /** Cached new-line character. */
    private static final String NEWLINE = System.getProperty("line.separator");
    
    /** Initial (and hard-coded) cell cache capacity. */
    private static final int INITIAL_CACHE_CAPACITY = 128;
    
    /** Array of cacheable expression node ordinals. */
    private long[] mOrdinals = new long[INITIAL_CACHE_CAPACITY];
    
    /** Array of cacheable expression node values. */
    private IValue[] mValues = new IValue[INITIAL_CACHE_CAPACITY];
    
    /** Number of items in the cell cache. */
    private int mSize = 0;
    
    /**
     * Returns the number of cells in the cache.
     * @return number of cached cells
     */
    public int size() {
        // Counts stored cells, not array capacity; capacity starts at 128 and doubles.
        return this.mSize; 
    }
    
    /** 
     * Returns the last cached ordinal. This is used to determine if a given ordinal
     * is in "range" of the cell cache and if a ordinal being added to the cell cache
     * is appended in ascending order.
     * @return last ordinal value in cell cache (the greatest); -1 if the cache is empty
     */
    public long getLastOrdinal() {
        // -1 as the empty marker lets putValue accept ordinal 0 as the first cell and makes every
        // ordinal out of range.
        if (0 == this.mSize)
            return -1;
        
        return this.mOrdinals[mSize-1];
    }

    /**
     * Determines if the specified ordinal is "in range" of the cell cache. An ordinal
     * is in range of the cell cache if 0 <= ordinal <= lastOrdinal.  
     * @return true if the ordinal is in range; false otherwise
     */
    public boolean isOrdinalInRange(long ordinal) {
        // Only tells whether the ordinal falls within the cached span; a gap between stored
        // ordinals still answers true but getValue returns null.
        return ordinal >= 0 && ordinal <= this.getLastOrdinal();
    }

    /**
     * Instantiates a new {@link Cursor} for the cell cache. No traversal is performed
     * upon cursor instantiation.
     * @return new cell cache {@link Cursor}
     */
    public Cursor newCursor() {
        return new Cursor();
    }
    
    /**
     * Caches the specified tuple value mapping under the the specified ordinal. Tuple
     * values can only be appended to the cell cache, so the specified ordinal must be
     * greater than the last ordinal in the cell cache.
     * @param ordinal the fact values ordinal
     * @param value the fact value
     * @throws QLSRuntimeException if ordinal is not strictly greater than previous tuple
     */
    public void putValue(long ordinal, IValue value) {
        // Keeps mOrdinals strictly ascending, which getValue's binary search and the last-ordinal
        // shortcut rely on; equal ordinals are rejected too.
        if (ordinal <= this.getLastOrdinal()) {
            throw new QLSRuntimeException(
                CoreMessageKeys.GEN_FoundInternalErrorParam, 
                    "CellCache::putValue() failed, since ordinal is not strictly "
                    + "greater than the previous cell."
            );
        }
        
        if (mSize >= this.mOrdinals.length) {
            // Doubles the capacity, e.g. 128 to 256; the max only matters if the arrays were ever
            // empty.
            int newSize = Math.max(mSize, this.mOrdinals.length*2);
            long[] newOrdinals = new long[newSize];
            IValue[] newValues = new IValue[newSize];
            // Copies only the old capacity's worth; the new slots stay 0 and null until filled.
            System.arraycopy(mOrdinals, 0, newOrdinals, 0, mOrdinals.length); 
            System.arraycopy(mValues, 0, newValues, 0, mOrdinals.length);
            this.mOrdinals = newOrdinals;
            this.mValues = newValues;        
        }
        this.mOrdinals[this.mSize] = ordinal;
        this.mValues[this.mSize] = value;
        this.mSize++;
    }
    
    /**
     * Attempts to binary search the cell cache for the integer array index of the 
     * specified cell ordinal. If the cell cache does not contain the specified 
     * ordinal, null is returned.
     * @param ordinal the specified tuple ordinal
     * @return the cacheable cell value for the specified ordinal; null if not cached
     */
    public IValue getValue(long ordinal) throws IndexOutOfBoundsException {
        int limit = mSize-1;
        if (limit >= 0) {
            // Fast path for the newest cell, which appends make the common lookup.
            if (ordinal == mOrdinals[limit])
                return mValues[limit];

            // Ordinals above the last one cannot be cached, so no search is needed for them.
            if (ordinal < mOrdinals[limit]) {
                // The upper bound is exclusive, so this searches indices 0 to limit-1; index limit
                // was already checked above.
                int position = Arrays.binarySearch(mOrdinals, 0, limit, ordinal);
                if (position >= 0)
                    return mValues[position];
            }
        }
        return null;
    }
    
    /**
     * Formats the {@link CellCache} into a string which contains each tuple ordinal and value
     * pair listed on a new line. 
     * @return string displaying each tuple ordinal and value on a new line
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CellCache[");
        for (int i = 0; i < mSize; i++)
            sb.append(NEWLINE).append(this.mOrdinals[i]).append(": ").append(this.mValues[i]);
        sb.append(NEWLINE).append("]");
        return sb.toString();
    }
    
    /**
     * A forward traversing cursor over the cells in the cell cache. The cursor starts
     * before the first cell, so the first call to <code>next()</code> moves it onto the
     * first cell.
     */
    public final class Cursor {        
        /**
         * Starts one before the first cell, so next() must be called before reading.
         */
        private int mPosition = -1;
        
        /**
         * Tests if the cursor is valid; that is the specified position is a valid index
         * in the cell cache array.
         * @return true if the specified position is valid; false otherwise
         */
        public boolean isValid() {
            // Reads the outer cache's current size, so cells appended after creation become
            // reachable.
            return mPosition >= 0 && mPosition < mSize; 
        }
        
        /**
         * Tests if the cell cache contains any more elements.
         * @return true if the cursor has more elements; false otherwise
         */
        public boolean hasMore() {
            return mPosition+1 < mSize;
        }
        
        /**
         * Progresses the cursor forward by one position in the cell cache.
         * @return true if the cursor was successfully moved; false otherwise
         */
        public boolean next() {
            // At the end the cursor stays on the last cell instead of moving past it.
            if (!this.hasMore())
                return false;
            
            this.mPosition++;
            return true;
        }
        
        /**
         * Returns the ordinal at the cursor's current array position.
         * @return the currently positioned tuple ordinal
         */
        public long getOrdinal() {
            if (!this.isValid()) {
                throw new QLSRuntimeException(
                    CoreMessageKeys.GEN_FoundInternalErrorParam, 
                    "CellCache.Cursor::getOrdinal() failed, since cursor position was invalid."
                );
            }
            return mOrdinals[mPosition];
        }
        
        /**
         * Returns the mapped value at the cursor's currently position.
         * @return the tuple values for the current ordinal
         */
        public IValue getValue() {
            if (!this.isValid()) {
                throw new QLSRuntimeException(
                    CoreMessageKeys.GEN_FoundInternalErrorParam, 
                    "CellCache.Cursor::getValue() failed, since cursor position was invalid."
                );
            }
            return mValues[mPosition];
        }
    }
}
