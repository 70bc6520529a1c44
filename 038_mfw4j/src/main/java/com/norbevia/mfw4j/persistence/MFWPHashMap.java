package com.norbevia.mfw4j.persistence;

import com.norbevia.mfw4j.utilities.MFWException;

/**
 * A persisted hashmap.
 *
 * @param <K> - The persisted hashmap key element
 * @param <V> - The persisted hashmap value element
 */
public final class MFWPHashMap<K extends MFWPElement, V extends MFWPElement>
{
    private Class<K> mKeyClass;
    private Class<V> mValueClass;

    /**
     * The internally used hashmap entry card.
     *
     * Performs the store load / persistence of the key / value pairs.
     */
    public final class Entry implements MFWPElement
    {
        /**
         * Key and value are laid out back to back: the key at the entry position, and the value
         * right after the key's sizeof bytes.
         */
        private K mKey;
        private V mValue;
        /**
         * -1 until the entry is loaded or persisted. updateValue depends on it holding a real
         * position.
         */
        private int mPosition;

        /**
         * Constructor sets up instance variables.
         */
        Entry(Class<K> kc, Class<V> vc, K aKey, V aValue)
        {
            try
            {
                // A null argument gets a fresh instance by reflection, so K and V need an
                // accessible no-argument constructor.
                mKey = (aKey == null) ? kc.newInstance() : aKey;
                mValue = (aValue == null) ? vc.newInstance() : aValue;
            }
            catch (Exception e)
            {
                throw new RuntimeException("Failed to instantiate MFWPHashMap.Entry", e);
            }

            mPosition = -1;
        }

        /*
         * (non-Javadoc)
         * @see com.norbevia.mfw4j.persistence.MFWPElement#isEqual(com.norbevia.mfw4j.persistence.MFWPStore, com.norbevia.mfw4j.persistence.MFWPElement)
         */
        public boolean isEqual(MFWPStore aStore, MFWPElement that)
        {
            // Entries match by key only. The value plays no part in lookups or duplicate
            // detection.
            return mKey.isEqual(aStore, ((Entry) that).mKey);
        }

        /*
         * (non-Javadoc)
         * @see com.norbevia.mfw4j.persistence.MFWPElement#load(com.norbevia.mfw4j.persistence.MFWPStore, int)
         */
        public void load(MFWPStore aStore, int aPosition)
        {
            mPosition = aPosition;
            mKey.load(aStore, aPosition);
            // The value offset depends on the key size, so load and persist must use the same key
            // type.
            mValue.load(aStore, aPosition + mKey.sizeof());
        }

        /*
         * (non-Javadoc)
         * @see com.norbevia.mfw4j.persistence.MFWPElement#persist(com.norbevia.mfw4j.persistence.MFWPStore, int)
         */
        public void persist(MFWPStore aStore, int aPosition)
        {
            mPosition = aPosition;
            mKey.persist(aStore, aPosition);
            mValue.persist(aStore, mPosition + mKey.sizeof());
        }

        /**
         * Updates the persistent entry with the specified value when a duplicate key is located.
         * @param aStore Persistence access
         * @param aValue New value to use
         */
        private void updateValue(MFWPStore aStore, V aValue)
        {
            mValue = aValue;
            // Overwrites only the value bytes in place. The new value must have the same sizeof as
            // the old one, or it would overrun the next entry.
            mValue.persist(aStore, mPosition + mKey.sizeof());
        }

        /*
         * (non-Javadoc)
         * @see com.norbevia.mfw4j.persistence.MFWPElement#sizeof()
         */
        public short sizeof()
        {
            // For example, a string key (8 bytes) and an int value (4 bytes) make a 12-byte entry.
            return (short) (mKey.sizeof() + mValue.sizeof());
        }

        /*
         * (non-Javadoc)
         * @see com.norbevia.mfw4j.persistence.MFWPElement#getHashCode()
         */
        public int getHashCode()
        {
            return mKey.getHashCode();
        }

        /**
         * Resets the key/value elements allowing the instance to be reused without additional memory allocations.
         * @param aKey The new key value
         * @param aValue The new value to use
         */
        void reset(K aKey, V aValue)
        {
            mKey = aKey;
            mValue = aValue;
        }
    }

    /**
     * An iterator for a hash map.
     */
    public final class Iterator
    {
        //- A slot list iterator.
        /* @nullable */
        private MFWPList<Entry>.Iterator mCurrentItr;

        /**
         * Flat slot index across all primary × secondary slots. -1 means iteration has not
         * started.
         */
        private int mCurrSlotIndex;

        /**
         * A constructor - starts before the first slot.
         */
        private Iterator()
        {
            mCurrSlotIndex = -1;
            mCurrentItr = null;
        }

        /**
         * Indicates if a next entry is available.
         * @return True - Next entry exists
         */
        public boolean hasNext()
        {
            // hasNext advances the list cursor, so call it exactly once before each next.
            if (mCurrentItr != null && mCurrentItr.hasNext())
            {
                return true;
            }

            return findNextEntry();
        }

        /**
         * Obtains the key and value details.
         * @param key - The key instance to populate
         * @param value - The value instance to populate
         */
        public void next(K key, V value)
        {
            MFWException.ASSERT(mCurrentItr != null,
                "Persistent Map iteration failed ... ensure hasNext has been called first");

            // The caller's key and value instances receive the loaded data.
            Entry anEntry = new Entry(mKeyClass, mValueClass, key, value);
            mCurrentItr.next(anEntry);
        }

        /**
         * Finds the next entry in the HashMap.
         * @return false - No more keys found
         */
        private boolean findNextEntry()
        {
            while (++mCurrSlotIndex < mPrimarySlots * mSecondarySlots)
            {
                // Slot idx lies at mMap + (idx + 1) * 4, because the first 4 bytes of the map hold
                // the two slot counts.
                int aList = mStore.getInt(mMap + (mCurrSlotIndex + 1) * 4);
                if (aList != 0)
                {
                    MFWPList<Entry> myList = MFWPList.open(mStore, aList);
                    mCurrentItr = myList.getIterator();
                    if (mCurrentItr.hasNext())
                    {
                        return true;
                    }
                    // An empty list is skipped so that next never runs on a finished cursor.
                    mCurrentItr = null;
                }
            }
            return false;
        }
    }

    /**
     * Creates a hashmap of the appropriate size with null references within.
     * @param inStore - the store to use
     * @param primarySlotNo - the list of hashmap entries
     * @param secondarySlotNo - entries in the list
     * @return The persistent hashmap
     */
    public static <K extends MFWPElement, V extends MFWPElement> MFWPHashMap<K,V> create(Class<K> kc, Class<V> vc, MFWPStore inStore, short primarySlotNo, short secondarySlotNo)
    {
        // Map header: two shorts for the slot counts, then one int list address per slot, all
        // initially 0, meaning empty. This assumes putShort and putInt write contiguously.
        int aMapPosition = inStore.putShort(primarySlotNo);
        inStore.putShort(secondarySlotNo);
        for (int idx = 0; idx < (primarySlotNo * secondarySlotNo); idx++)
        {
            inStore.putInt(0);
        }
        return new MFWPHashMap<K, V>(kc, vc, inStore, aMapPosition, primarySlotNo, secondarySlotNo);
    }

    /**
     * Opens the specified hashmap from the store.
     * @param inStore The store being used
     * @param aMapPosition Specifies the position of the hashmap
     * @return The persistent hashmap
     */
    public static <K extends MFWPElement, V extends MFWPElement> MFWPHashMap<K,V> open(Class<K> kc, Class<V> vc, MFWPStore inStore, int aMapPosition)
    {
        // The slot counts come from the store, so an opened map keeps the shape it was created
        // with.
        short primarySlotNo = inStore.getShort(aMapPosition);
        short secondarySlotNo = inStore.getShort(aMapPosition + 2);
        return new MFWPHashMap<K, V>(kc, vc, inStore, aMapPosition, primarySlotNo, secondarySlotNo);
    }

    /**
     * A private constructor. The create and open methods should be used instead.
     * @param aStore - Where this key is stored
     * @param aMapPosition - the Map position of the map
     * @param primarySlotNo - The number of slots to use in the hashmap
     * @param secondarySlotNo - The number of secondary list entries
     */
    private MFWPHashMap(Class<K> kc, Class<V> vc, MFWPStore aStore, int aMapPosition, short primarySlotNo, short secondarySlotNo)
    {
        mStore = aStore;
        mMap = aMapPosition;
        mPrimarySlots = primarySlotNo;
        mSecondarySlots = secondarySlotNo;
        mKeyClass = kc;
        mValueClass = vc;
    }

    /**
     * Return the position of the map in the store.
     * @return The position of the map
     */
    public int getPosition()
    {
        return mMap;
    }

    /**
     * Setup or update the entry.
     * @param aKey Key to use
     * @param aValue Value to use
     */
    public void put(K aKey, V aValue)
    {
        // Built once for sizing and comparison. If stored, it is persisted at its new list
        // position.
        Entry inEntry = new Entry(mKeyClass, mValueClass, aKey, aValue);
        int aListPos = getListPosition(aKey.getHashCode());
        int aList = mStore.getInt(aListPos);
        if (aList != 0)
        {
            MFWPList<Entry> myList = MFWPList.open(mStore, aList);
            Entry anEntry = findInList(myList, inEntry);
            if (anEntry != null)
            {
                // For a duplicate key, the value is rewritten in place instead of adding a second
                // entry.
                anEntry.updateValue(mStore, aValue);
            }
            else
            {
                myList.add(inEntry);
            }
        }
        else
        {
            // A slot's list is created only on first use. The entry argument only sets the element
            // size. Capacity 8 keeps 8 × size a multiple of 4 for any entry size.
            MFWPList<Entry> myList = MFWPList.create(mStore, (short) 8, inEntry);
            // The slot is linked to the list before the first add. Later puts then open this list
            // rather than creating another one.
            mStore.updateInt(aListPos, myList.getPosition());
            myList.add(inEntry);
        }
    }

    /**
     * Obtains the value element of the specified key.
     * @param aKey the key to look for
     * @return the value of null is not found
     */
    public V get(K aKey)
    {
        // A null value yields a placeholder, since only the key takes part in the comparison.
        Entry inEntry = new Entry(mKeyClass, mValueClass, aKey, null);
        int aListPos = getListPosition(aKey.getHashCode());
        int aList = mStore.getInt(aListPos);
        if (aList != 0)
        {
            MFWPList<Entry> myList = MFWPList.open(mStore, aList);
            Entry anEntry = findInList(myList, inEntry);
            if (anEntry != null)
            {
                // This is a newly created instance loaded from the store, not the object passed to
                // put.
                return anEntry.mValue;
            }
        }
        return null;
    }

    /**
     * Obtains the size of the hashmap.
     * @return the number of entries
     */
    public int size()
    {
        int totalEntries = 0;
        for (int idx = 0; idx < mPrimarySlots * mSecondarySlots; idx++)
        {
            int aList = mStore.getInt(mMap + (idx + 1) * 4);
            if (aList != 0)
            {
                MFWPList<Entry> myList = MFWPList.open(mStore, aList);
                // Distinct keys can share a slot, so each list may hold several entries.
                totalEntries += myList.size();
            }
        }
        return totalEntries;
    }

    /**
     * Obtains an iterator for a hash map.
     * @return The hash map iterator
     */
    public Iterator getIterator()
    {
        return new Iterator();
    }

    /**
     * Obtains the entry if exists in the list.
     * @param myList - the list to examine
     * @param inEntry - the entry to look for
     * @return the entry if found, else null
     */
    /* @nullable */
    private Entry findInList(MFWPList<Entry> myList, Entry inEntry)
    {
        // One scratch entry is reused for every list element. On a match, its key and value hold
        // the loaded data.
        final Entry anEntry = new Entry(mKeyClass, mValueClass, null, null);
        MFWPList<Entry>.Iterator itr = myList.getIterator();
        while (itr.hasNext())
        {
            itr.next(anEntry);
            if (anEntry.isEqual(mStore, inEntry))
            {
                return anEntry;
            }
        }
        return null;
    }

    /**
     * Translates the key into the secondary list position.
     * @param - key the key value to use
     * @return the position of the list entry to use
     */
    private int getListPosition(int key)
    {
        // A non-negative hash keeps both modulo results non-negative.
        int posKey = Math.abs(key);
        int slotPrimary = posKey % mPrimarySlots;
        // Example with 4 primary and 8 secondary slots and hash 37: primary 1 and secondary (37 /
        // 4) % 8 = 1, giving mMap + 4 + 32 + 4 = mMap + 40, which is flat slot 9.
        int slotSecondary = (posKey / mPrimarySlots) % mSecondarySlots;

        return mMap + 4 + slotPrimary * 4 * mSecondarySlots + slotSecondary * 4;
    }

    //- Instance data. ------------------------------------------------------------------------------------------------
    private MFWPStore mStore;
    private int mMap;
    private short mPrimarySlots;
    private short mSecondarySlots;
}
