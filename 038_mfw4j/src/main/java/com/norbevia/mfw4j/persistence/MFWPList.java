package com.norbevia.mfw4j.persistence;

import com.norbevia.mfw4j.utilities.MFWException;

/**
 * The class to persist List objects.
 *
 */
public final class MFWPList<E extends MFWPElement>
{
    //- Constants. ----------------------------------------------------------------------------------------------------
    //- List of the various block list fields. (Do not renumber!)
    private final static byte BUCKET_FIELD_CURRENT = 1;
    /**
     * Bucket layout: a short count at +0, an int address of the next bucket at +2, and then the
     * elements from +6.
     */
    private final static byte BUCKET_FIELD_NEXT = 2;
    private final static byte BUCKET_FIELD_ELEMENT = 3;

    //- List of the various list fields.
    private final static byte LIST_FIELD_CAPACITY = 1;
    /**
     * List layout: a short capacity at +0, then an int address of the bucket currently being
     * filled at +2.
     */
    private final static byte LIST_FIELD_AVAILABLE_BUCKET = 2;
    /**
     * Not stored. create writes the first bucket directly after the 6-byte header, so its position
     * is computed as list + 6.
     */
    private final static byte LIST_FIELD_FIRST_BUCKET = 3;

    /**
     * Iterator for the store's list.
     */
    public final class Iterator
    {
        private int mBucket;
        private short mBucketCurrent;
        private short mIndex;

        //- Constructor.
        private Iterator(MFWPList<E> aList)
        {
            //- Read the start positions.
            mBucket = getListField(aList.getPosition(), LIST_FIELD_FIRST_BUCKET);
            // The list header is laid out without padding, so this value is the first bucket's
            // address itself and is not read from the store.
            mBucketCurrent =
                mStore.getShort(getBucketField(mBucket, BUCKET_FIELD_CURRENT, (short) 0, (short) 0));
            // Starts one before the first element because hasNext increments before it checks.
            mIndex = -1;
        }

        //- hasNext()
        public boolean hasNext()
        {
            mIndex++;
            if (mIndex < mBucketCurrent)
            {
                return true;
            }

            //- Switch to next Bucket.
            mBucket = mStore.getInt(getBucketField(mBucket, BUCKET_FIELD_NEXT, (short) 0, (short) 0));
            // 0 marks the end of the bucket chain.
            if (mBucket != 0)
            {
                mBucketCurrent = mStore.getShort(getBucketField(mBucket, BUCKET_FIELD_CURRENT, (short) 0,
                    (short) 0));
            }
            else
            {
                mBucketCurrent = 0;
            }
            // A linked bucket always holds at least one element, because addElement fills it right
            // after linking. So index 0 is valid whenever mBucket is nonzero.
            mIndex = 0;
            return (mBucket != 0);
        }

        public void next(E elm)
        {
            // Uses the element's own size, so every element in the list must have one fixed
            // sizeof.
            int nextPos = getBucketField(mBucket, BUCKET_FIELD_ELEMENT, mIndex, elm.sizeof());
            elm.load(mStore, nextPos);
        }
    }

    /**
     * Create a new list in the provided store.
     * @param aStore - the store to use
     * @param bucketCapacity - The number of items in the holding bucket.
     * @param element - the element being persisted
     * @return The persistent list
     */
    public static <E extends MFWPElement> MFWPList<E> create(MFWPStore aStore, short bucketCapacity, E element)
    {
        MFWException.ASSERT(bucketCapacity > 0, "Invalid bucket capacity when creating a persistet list");
        MFWException.ASSERT(element.sizeof() > 0, "Invalid element size when creating a persistet list");
        // addBucket reserves the element area in whole ints. If capacity × size were not a
        // multiple of 4, the last bytes of the bucket would not be reserved.
        MFWException.ASSERT(bucketCapacity * element.sizeof() % 4 == 0,
            "Element size * bucket capacity must be a factor of 4");

        final int aPosition = aStore.putShort(bucketCapacity);
        // Placeholder for the available-bucket field, filled in once the first bucket exists.
        aStore.putInt(0);

        final MFWPList<E> aList = new MFWPList<E>(aStore, aPosition, bucketCapacity);

        // Must follow the header immediately, because LIST_FIELD_FIRST_BUCKET assumes that the
        // first bucket starts at header + 6.
        final int firstBucket = aList.addBucket(element.sizeof());
        aList.updateFirstAvailableBucket(firstBucket);
        return aList;
    }

    /**
     * Open an existing list for use.
     * @param aStore the persistent store
     * @param listPosition the position of the list within the store
     * @return the persistent list
     */
    public static <E extends MFWPElement> MFWPList<E> open(MFWPStore aStore, int listPosition)
    {
        final short aCapacity = aStore.getShort(listPosition);
        final MFWPList<E> aList = new MFWPList<E>(aStore, listPosition, aCapacity);
        return aList;
    }

    /**
     * Constructor.
     */
    private MFWPList(MFWPStore aStore, int listPosition, short bucketCapacity)
    {
        mStore = aStore;
        mList = listPosition;
        mBucketCapacity = bucketCapacity;
    }

    /**
     * Obtains the position of the list header within the store.
     *
     * @return the position of the list header
     */
    public int getPosition()
    {
        return mList;
    }

    /**
     * Adds the object to the list. The size of the element must match that specified when the list was created!
     *
     * @param aValue New item to be added
     * @return The position of the new item
     */
    public int add(E aValue)
    {
        // Elements are always added to the last bucket. Earlier buckets are full.
        int availableBucket = mStore.getInt(getListField(mList, LIST_FIELD_AVAILABLE_BUCKET));
        return addElement(availableBucket, aValue);
    }

    /**
     * Obtains an iterator for the object.
     *
     * @return a iterator of the object
     */
    public Iterator getIterator()
    {
        return new Iterator(this);
    }

    /**
     * Obtains the size of the list.
     *
     * @return the size of the list
     */
    public int size()
    {
        int outSize = 0;

        int aBucket = getListField(mList, LIST_FIELD_FIRST_BUCKET);
        // Every bucket before the last is full. Example with capacity 8 and three buckets holding
        // 2 in the last: 8 + 8 + 2 = 18.
        int nextBucket = mStore.getInt(getBucketField(aBucket, BUCKET_FIELD_NEXT, (short) 0, (short) 0));
        while (nextBucket != 0)
        {
            outSize += mBucketCapacity;
            aBucket = nextBucket;
            nextBucket = mStore.getInt(getBucketField(nextBucket, BUCKET_FIELD_NEXT, (short) 0, (short) 0));
        }
        // Reads the last bucket's count field at offset 0.
        final short currIdx = mStore.getShort(aBucket);
        outSize += currIdx;
        return outSize;
    }

    /**
     * Obtains the actual position of the specified field.
     * @param aList store position of the list
     * @param eField the field we want to access
     * @return the position of the field
     */
    private static int getListField(int aList, byte eField)
    {
        switch (eField)
        {
            case LIST_FIELD_CAPACITY:
                return aList;
            case LIST_FIELD_AVAILABLE_BUCKET:
                return aList + 2;
            case LIST_FIELD_FIRST_BUCKET:
                return aList + 2 + 4;
            default:
                MFWException.ASSERT(false, "Invalid list field selection");
                return 0;
            }
    }

    /**
     * Obtains the actual list bucket field address for the specified field.
     *
     * @param aBucket store position of the bucket list
     * @param eField field we want to access
     * @param idx index of the element being loaded (if required)
     * @param elmSize size of the provided element
     * @return the position of the field specified.
     */
    private static int getBucketField(int aBucket, byte eField, short idx, short elmSize)
    {
        switch (eField)
        {
            case BUCKET_FIELD_CURRENT:
                return aBucket;
            case BUCKET_FIELD_NEXT:
                return aBucket + 2;
            case BUCKET_FIELD_ELEMENT:
                // Example with elements of size 12: index 3 lies at bucket + 6 + 36 = bucket + 42.
                return aBucket + 2 + 4 + idx * elmSize;
            default:
                MFWException.ASSERT(false, "Invalid lbucket field selection");
                return 0;
            }
    }

    /**
     * Adds an additional bucket to the store.
     *
     * @param elementSize size of the element to use
     * @return the store position of the new bucket
     */
    private int addBucket(short elementSize)
    {
        final int bucket = mStore.putShort((short) 0);
        mStore.putInt(0);
        // Example with capacity 8 and 12-byte elements: 24 ints, which is 96 bytes.
        for (int idx = 0; idx < (mBucketCapacity * elementSize) / 4; idx++)
        {
            mStore.putInt(0);
        }
        return bucket;
    }

    /**
     * Adds the specified element to an existing bucket.
     * @param aBucket the bucket to populate
     * @param aValue the element to add
     * @return the position of the new element
     */
    private int addElement(int aBucket, E aValue)
    {
        final short currIdx = mStore.getShort(aBucket);
        if (currIdx < mBucketCapacity)
        {
            return fillBucket(aBucket, currIdx, aValue);
        }
        // A full bucket gets a new bucket appended, linked from it, and recorded as the one to
        // fill next.
        final int newBucket = addBucket(aValue.sizeof());
        mStore.updateInt(getBucketField(aBucket, BUCKET_FIELD_NEXT, (short) 0, (short) 0), newBucket);
        updateFirstAvailableBucket(newBucket);
        return fillBucket(newBucket, (short) 0, aValue);
    }

    /**
     * Persist element to store.
     * @param aBucket the store bucket to use
     * @param idx the index of the element
     * @param aValue the element value
     * @return the position of the new entry
     */
    private int fillBucket(int aBucket, short idx, E aValue)
    {
        // The count is raised before the element is written, so the count always includes the slot
        // being filled.
        mStore.updateShort(aBucket, (short) (idx + 1));
        int elementPos = getBucketField(aBucket, BUCKET_FIELD_ELEMENT, idx, aValue.sizeof());
        aValue.persist(mStore, elementPos);
        return elementPos;
    }

    /**
     * Record the bucket that can be used when adding to the list.
     * @param aBucket - store position of the bucket
     */
    private void updateFirstAvailableBucket(int aBucket)
    {
        mStore.updateInt(getListField(mList, LIST_FIELD_AVAILABLE_BUCKET), aBucket);
    }

    //- Store details.

    // The store (and positional information) where the List is persisted.
    private MFWPStore mStore;
    private int mList;

    //- Count of elements in an individual bucket.
    private short mBucketCapacity;
}
