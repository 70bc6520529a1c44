package com.norbevia.mfw4j.persistence;

/**
 * The interface for elements that can be used within the MFWPStore.
 */
public interface MFWPElement
{
    /**
     * Persists the current element value to the store at the specified position.
     * @param aStore the store to persist to
     * @param aPosition the store position to use
     */
    void persist(MFWPStore aStore, int aPosition);

    /**
     * Loads the current element from store from the specified position.
     * @param aStore The store to load from
     * @param aPosition The store position to use
     */
    void load(MFWPStore aStore, int aPosition);

    /**
     * Provides the size of the element in bytes.
     * @return the size of the element
     */
    short sizeof();

    /**
     * Compare this element with the provided element for equality.
     * @param aStore The persistence store being used
     * @param that the element to compare with.
     * @return true if the elements are considered equal
     */
    boolean isEqual(MFWPStore aStore, MFWPElement that);

    /**
     * Provides a quick hashcode for the object
     * @return Hashcode
     */
    int getHashCode();
}
