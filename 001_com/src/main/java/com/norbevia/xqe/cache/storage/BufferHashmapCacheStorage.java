/*
 * Keeps each object as a ByteBuffer of its deflated bytes, so get fills the caller's shell instead
 * of returning a stored reference. These overrides use only bufferStorage, without the parent's
 * lock.
 */
package com.norbevia.xqe.cache.storage;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Hash-based caching store which does not rely on referenced objects
 */
public class BufferHashmapCacheStorage extends HashmapCacheStorage {

	private Map<ICacheKey, ByteBuffer> bufferStorage = new HashMap<ICacheKey, ByteBuffer>();

	@Override
	public boolean localReferences() {
		return false;
	}
	
	@Override
	public ICacheableObject get(ICacheKey key, ICacheableObject shell)
		throws CacheException 
	{
		ByteBuffer buf = bufferStorage.get(key);
		if (buf != null) {
			shell.inflateObject(buf);
			// The rewind lets the next get read the same buffer from position zero.
			buf.rewind();
			return shell;
		} else {
			return null;
		}
	}
	
	@Override
	public void put(ICacheKey key, ICacheableObject obj)
			throws CacheException {
		// deflateObject must fit within getSize bytes, or the ByteBuffer throws
		// BufferOverflowException; the rewind stores the buffer ready for reading.
		ByteBuffer buf = ByteBuffer.allocate(obj.getSize());
		obj.deflateObject(buf);
		buf.rewind();
		bufferStorage.put(key, buf);
	}
	
	@Override
	public boolean contains(ICacheKey key) {
		return bufferStorage.containsKey(key);
	}
	
	@Override
	public void remove(ICacheKey key)
	throws CacheException 
	{
		bufferStorage.remove(key);
	}

	@Override
	public void clear() {
		bufferStorage.clear();
	}
}
