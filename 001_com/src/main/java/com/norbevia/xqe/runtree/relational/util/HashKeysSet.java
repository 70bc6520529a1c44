package com.norbevia.xqe.runtree.relational.util;

import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.ibm.icu.text.Collator;

/**
 * <p>Holds the hash keys of a set of columns of a row, so that rows can be
 * stored in and looked up from hash based containers.
 * Two sets are equal when all their keys compare as equal.
 *
 * <p> This class is not mt safe
 */
public class HashKeysSet {

    /**
     * Holds hash keys, not the original column values; equality compares these keys.
     */
    IValue[] keys;
    private Collator collator = null;
    private boolean useFastHash = false;

    public HashKeysSet(int size, Collator theCollator, boolean theUseFastHash) {
        keys = new IValue[size];
        setCollator(theCollator);
        setUseFastHash(theUseFastHash);
    }


    public HashKeysSet(IValue[] theKeys, Collator theCollator, boolean theUseFastHash) {
        keys = theKeys;
        setCollator(theCollator);
        setUseFastHash(theUseFastHash);
    }

    public HashKeysSet copy() {
        IValue[] newKeys = new IValue[keys.length];
        for (int i = 0; i < keys.length; ++i) {
            newKeys[i] = (IValue) keys[i].copy();
        }
        return new HashKeysSet(newKeys, getCollator(), isUseFastHash());
    }

    /**
     * Takes a list of key column positions. the key columns of this object
     * are populated with columns from the row.
     */
    public void set(IRow row, int[] keymap) {
        for (int i = 0; i < keys.length; ++i) {
             // keymap must have as many entries as keys, each a valid column of the row.
             keys[i] = (IValue) row.getColumn(keymap[i]).hashKey(collator);
        }
    }

    /**
     * The key columns of this object are populated with all the columns
     * of the row, in order.
     */
    public void set(IRow row) {
        // Iterates over the row width; a row wider than keys would overflow the array.
        for (int i = 0; i < row.getNumColumns(); ++i) {

            // Hash keys are built with the collator, so strings that the collator treats as equal
            // map to equal keys.
            keys[i] = (IValue) row.getColumn (i).hashKey(collator);

        }
    }

    /**
     * return all the keys in the tuple. Start at key position 0
     */
    public IValue[] getKeys() {
        return keys;
    }


    public int hashCode() {
        return DataTypeComparator.hashValueArray(keys, isUseFastHash());
    }

    /**
     * Bytes charged to the memory manager: one object header plus each key's own size.
     */
    public int sizeOf (){
        int size = 0;
        size += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.OBJECTSIZE);
        for (int i = 0; i < keys.length; ++i) {
            size += keys[i].sizeOf();
        }

        return size;

    }
    /**
     * Return true if the obj is a HashKeySet with the same type and order
     * and value.
     *
     */
    public boolean equals (Object obj) {

        if (!(obj instanceof HashKeysSet))
            return false;

        HashKeysSet h = (HashKeysSet)obj;

        if (keys.length != h.keys.length ) { return false;}

        try {

            // Keys compare in position order; the first difference ends the check.
            for (int i = 0 ; i < keys.length ; i ++) {
                if(keys[i].compareTo(h.keys[i])!=0)
                    return false;

            }
        }
        catch (XQERuntimeException e) {
            // A comparison error, such as incompatible types, counts as not equal.
            return false; // if anything goes wrong , just say that they aren't equal.
        }

        return true;
    }



  void setCollator(Collator theCollator) {
    collator = theCollator;
  }
  Collator getCollator() {
   return collator;
  }


  void setUseFastHash(boolean theUseFastHash) {
    useFastHash = theUseFastHash;
  }

  boolean isUseFastHash() {
    return useFastHash;
  }
}
