package com.norbevia.xqe.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

/**
 * Interface for cache managed objects. The cache can manage both small and large objects. The
 * getSize() and deflate methods are not used by the cache for small objects. They are used by the
 * cache for large objects. The decision for how to manage an object is done automatically for you
 * by looking at getSize(). To do this right all GROW operations on the object being placed in the
 * cache must update the ByteBuffer from {@link #deflateObject(ByteBuffer)}, otherwise an
 * out of bounds exception can occur.
 *
 */
public interface ICacheableObject {

    /**
     * Get the key for this object.
     *
     * @return the ICacheKey for this object.
     */
    ICacheKey getCacheKey();

    /**
     * Get the size of this object.
     *
     * @return the objects size.
     * @see ICacheableObject#inflateObject
     * @see ICacheableObject#deflateObject
     * @throws CacheException if problem calculating size.
     */
    int getSize() throws CacheException;


    /**
     * Write this object to the provided disk stream.
     *
     * @param out the stream to write the object to.
     * @throws IOException if problem writing object to disk.
     * @throws CacheException      if object cant be flattened
     */
    void writeToStream(ObjectOutputStream out) throws IOException, CacheException;

    /**
     * Read this object from the provided disk stream.
     *
     * @param in the stream to read the object from.
     * @throws IOException            if problem reading object from disk.
     * @throws ClassNotFoundException if object being read cannot be processed.
     * @throws CacheException         if object cannot be evicted.
     */
    void readFromStream(ObjectInputStream in) throws IOException, ClassNotFoundException, CacheException;

    /**
     * Read this object from a byte buffer. This API is optional and if an object
     * cannot be read it should throw a CacheException.
     *
     * @param in a ByteBuffer for reading.
     * @throws CacheException if problem populating object from buffer
     * @see ICacheableObject#getSize
     * @see ICacheableObject#deflateObject
     */
    void inflateObject(ByteBuffer in) throws CacheException;

    /**
     * Deflate this object into the provided ByteBuffer. This API is optional
     * and if an object cannot be stored to disk it should throw a
     * CacheException.
     *
     * @param out a ByteBuffer for writing.
     * @throws CacheException if problem populating object from buffer
     * @see ICacheableObject#getSize
     * @see ICacheableObject#inflateObject
     */
    void deflateObject(ByteBuffer out) throws CacheException;

    /**
     * Clone this object into a new instance.
     *
     * @return the cloned object.
     */
    ICacheableObject cloneObj();

    /**
     * Called by cache when placing this data into the cache.
     * @param key the key for this object
     */
    void setKey(ICacheKey key);

}
