package com.norbevia.mfw4j.persistence;

/**
 * Integer persistent element.
 *
 * Reusable to reduce calls to garbage collection.
 */
public final class MFWPElementInt implements  MFWPElement
{
    /**
     * Stored as exactly four bytes, which is the size that sizeof reports.
     */
    int mValue;

    public MFWPElementInt(int aValue)
    {
        mValue = aValue;
    }

    public MFWPElementInt()
    {
        mValue = 0;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.mfw4j.persistence.MFWPElement#isEqual(com.norbevia.mfw4j.persistence.MFWPStore, com.norbevia.mfw4j.persistence.MFWPElement)
     */
    public boolean isEqual(MFWPStore store, MFWPElement that)
    {
        // Only another MFWPElementInt may be compared; any other element type throws
        // ClassCastException.
        MFWPElementInt thatInt = (MFWPElementInt) that;
        return mValue == thatInt.mValue;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.mfw4j.persistence.MFWPElement#load(com.norbevia.mfw4j.persistence.MFWPStore, int)
     */
    public void load(MFWPStore aStore, int aPosition)
    {
        mValue = aStore.getInt(aPosition);
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.mfw4j.persistence.MFWPElement#persist(com.norbevia.mfw4j.persistence.MFWPStore, int)
     */
    public void persist(MFWPStore aStore, int aPosition)
    {
        aStore.updateInt(aPosition, mValue);
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.mfw4j.persistence.MFWPElement#sizeof()
     */
    public short sizeof()
    {
        // Must match the width written by updateInt, because containers lay out neighbouring
        // elements using this size.
        return 4;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.mfw4j.persistence.MFWPElement#getHashCode()
     */
    public int getHashCode()
    {
        // The value is its own hash, so equal values always hash alike.
        return mValue;
    }

    /**
     * Allows reuse of the existing object by resetting with a new integer value.
     * @param aValue The integer value
     * @return The current object
     */
    public MFWPElementInt reset(int aValue)
    {
        // Lets one instance be refilled repeatedly instead of allocating a new element for every
        // lookup.
        mValue = aValue;
        return this;
    }

    /**
     * Obtain integer value of the element.
     * @return the integer value
     */
    public int getValue()
    {
        return mValue;
    }
}
