package com.norbevia.xqe.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Interface for use in a cache. Used to identify a {@link com.norbevia.xqe.cache.ICacheableObject}
 * object.
 *
 */
public interface ICacheKey extends Comparable<ICacheKey> {
    /**
     * Compare for equality.
     *
     * @param o
     * @return true if keys are equal.
     * @see java.lang.Object#equals(Object o)
     */
    @Override
    boolean equals(Object o);

    /**
     * Return hash code for this key.
     *
     * @return hash code.
     * @see java.lang.Object#hashCode()
     */
    @Override
    int hashCode();

    /**
     * Owning ICacheableObject forwards this to the key so that the key could be
     * written to stream as needed.
     * @param out the output stream
     * @throws IOException
     */
    void writeToStream(ObjectOutputStream out) throws IOException;

    /**
     * Owning ICacheableObject forwards this to the key so that the key could be
     * read from stream as needed.
     * @param in the input stream
     * @throws IOException, ClassNotFoundException
     */
    void readFromStream(ObjectInputStream in) throws IOException, ClassNotFoundException;

    /**
     * Clone this key if needed return null if not needed.
     *
     * @return clone of the key.
     */
    ICacheKey cloneKey();

    /**
     * Called to get the fault handler for this key. An ICacheFaultHandler is responsible
     * for creating and maintaining cached objects. Transparent cache faulting from within
     * get only happens if a fault handler is present, otherwise null will be returned.
     *
     * @return the classes ICacheFaultHandler or null if one is not present.
     */
    ICacheFaultHandler getFaultHandler();

    /**
     * @return the class of the object cached under this key
     */
    Class<?> getCacheableObjectClass();

    /**
     * If the ICacheKey contains bytes return them. The returned byte array is safe to modify.
     * @return the byte array if it exists
     */
    byte[] getBytes();

    /**
     * If the ICacheKey is a long return it
     * @return the long value if it exists
     */
    long getLong();

    /**
     * Gets this keys belonging partition. Partition objects should
     * implement equals. null is a valid partition
     * @return the partition for this object
     */
    Object getPartition();
}
