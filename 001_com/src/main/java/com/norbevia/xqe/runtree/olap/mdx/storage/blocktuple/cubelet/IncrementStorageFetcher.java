package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;

/**
 * An Implementation of an Ordinal Value storage fetcher specifically for
 * increments.
 * It will perform a lookup in the increment storage if the index is found
 * in that increment, otherwise it will delegate to the base storage's fetcher. 
 */
public class IncrementStorageFetcher implements IOrdinalValueStorageFetcher {

    /** The fetcher of the next, immediate base increment in the linked list. */
    private final IOrdinalValueStorageFetcher baseStorage;
    /**
     * The incremental storage that this is for - it contains the unique values (but only from this increment),
     * the lookup is into the values of just this increment.
     */
    private final IIncrementalOrdinalValueStorage incrementalStorage;
    
    /** 
     * A cache of the last index that accessed unique values - used as a possible way to accelerate the next access.
     * -1 if never called.
     */
    private int lastFoundUniqueValueIndex = -1;

    /**
     * The location in the {@link IIncrementalOrdinalValueStorage} where we found the matching unique value when reading the cubelet
     * values - -1 if the values haven't been read yet.
     */
    private int lastFoundLocation = -1;
    

    /**
     * Constructor.
     * @param theBaseStorage the fetcher of the next, immediate base increment in the linked list.
     * @param theIncrementalStorage the incremental storage that this is for.
     */
    public IncrementStorageFetcher(
          IOrdinalValueStorageFetcher theBaseStorage,
          IIncrementalOrdinalValueStorage theIncrementalStorage) {
        baseStorage = theBaseStorage;
        incrementalStorage = theIncrementalStorage;
    }

    /**
     * Returns whether the ordinal is in the storage.  If so, the ordinalValue.<code>setValue</code> method
     * will be called with the value for the specified ordinal, and the ordinalValue will also be
     * updated with the proper tupleOrdinal contained by this ordinal.
     * @param ordinalValue a temporary OrdinalValue , just used for storage of the value in the cubelet corresponding to
     *  the ordinal. 
     * @return true if the storage contains the ordinal, false otherwise.  
     */
    @Override
    public boolean get(OrdinalValue ordinalValue) {
        // If the storage contains a cell value for ordinal-n, then we will store it in the OrdinalValue.  Otherwise, if this 
        // ordinal isn't in the storage, we will leave ordinalValue unaffected.
        
        // We look into this increment first, and then the base storage.
        boolean found = incrementalStorage.get(ordinalValue);
        // This increment's value shadows the base value. The base is consulted only when this
        // increment lacks the tuple.
        if (!found) {
            found = baseStorage.get(ordinalValue);
        }
        return found;
    }
    
   
    /**
     * The number of values stored: those of the base storage plus the unique values of this increment.
     * 
     * @return the Number of tuple ordinals stored
     */
    @Override
    public int getNumValues() {
        // Values shared with the base are counted once, on the base side. Only this increment's
        // unique values add to the count.
        return baseStorage.getNumValues() + incrementalStorage.getNumUniqueValues();
    }

    /**
     *  Gets the n-th index into the storage.  
     * 
     * @param index the index for which to retrieve the cubelet value/tuple ordinal for
     * @param returnOrdinal If non-null, this is the OrdinalValue the storage will
     * return the value for the given index in - it saves on a memory allocation for
     * an {@link OrdinalValue} object.
     * @return A reference to the OrdinalValue that is returned that is updated/re-used for
     * every call - you need to make a local copy of the value if you need to retain
     * it for more than one call.
     */
    @Override
    public OrdinalValue get(int index, OrdinalValue returnOrdinal) {
        // Handle the case where index is out of range
        if (index < 0 || index >= getNumValues()) {
            throw new IllegalArgumentException("Index " + index +
                    " is out of range.  Stored values are " + getNumValues());
        }
        if (returnOrdinal == null) {
            returnOrdinal = createOrdinalValue();
        }
        
        OrdinalValue ov;

        // Indexes below the base count come from the base, in base order. The remaining indexes
        // are the increment's unique values.
        if (index < baseStorage.getNumValues()) {
            // get the value from the base values storage
            ov = baseStorage.get(index, returnOrdinal);
            
            // we still need to figure out whether the increment storage has a newer value.
            incrementalStorage.get(ov); // we don't care whether or not there's some newer value
        }
        else {
            // the value we're looking for is beyond the base values - this is a unique value of the increment.
            int uniqueValueIndex = index - baseStorage.getNumValues() + 1;
            // uniqueValueIndex is 1-based, for example a base of 5 and an index of 5 gives 1, the
            // first unique value.
            int foundAtLocation;

            // Check for the easy cases first, then fall through to recompute the values.
            if (uniqueValueIndex > lastFoundUniqueValueIndex && lastFoundUniqueValueIndex > 0) {
                // if we are resuming where we've left off, we'll avoid the expensive new accesses.
                int delta = uniqueValueIndex - lastFoundUniqueValueIndex;
                // The scan resumes after the cached location and counts only the additional unique
                // values needed. The "> 0" test skips the cache until it has been filled.
                foundAtLocation = getUniqueValue(delta, lastFoundLocation + 1, returnOrdinal);
            }
            else if (uniqueValueIndex == lastFoundUniqueValueIndex) {
                // If we are re-calling with the same index, then we look at the cached location
                incrementalStorage.get(lastFoundLocation, returnOrdinal);
                foundAtLocation = lastFoundLocation;
            }
            else {
                // We need to totally recompute where the nth unique value is.
                foundAtLocation = getUniqueValue(uniqueValueIndex, 0, returnOrdinal);
            }

            // The cache makes sequential index walks roughly linear instead of rescanning from
            // location 0 each time.
            lastFoundLocation = foundAtLocation;
            lastFoundUniqueValueIndex = uniqueValueIndex;
            
            ov = returnOrdinal;
        }
        
        return ov;
    }


    /**
     * Return the numvalue'th unique value we encounter when looking at the incremental storage
     * @param numValue look for the number of unique values you encounter
     * @param fromIndex the index in the incremental storage at which to start the search.
     * @param ov an ordinal value where the found value is stored - this may be the return parameter of the method.
     * @return the index of where the last unique value is.
     */
    private int getUniqueValue(int numValue, int fromIndex, OrdinalValue ov) {
        // Values also present in the base are skipped. Only values that are missing from the base
        // count toward numValue.
        while (numValue > 0) {
            ov = incrementalStorage.get(fromIndex, ov);
            if (!baseStorage.get(ov)) {
                // this is a unique value, we didn't find this value in the base storage.
                numValue--;
            }
            fromIndex++;
        }
        // fromIndex has already moved past the match, so the match itself sits one position
        // earlier.
        return fromIndex -  1;
    }
    
    /**
     * This method will return an OrdinalValue that fits this storage, as created by the base storage's fetcher.
     *
     * @return the OrdinalValue
     */
    @Override
    public OrdinalValue createOrdinalValue() {
        return baseStorage.createOrdinalValue();
    }

}
