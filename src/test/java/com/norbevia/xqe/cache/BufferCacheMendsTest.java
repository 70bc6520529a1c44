/*
 * Checks two cache behaviours. An entry stored in a test cache engine must be gone after clear().
 * An object based on CachedSerializableObject, written into a ByteBuffer with deflateObject, must
 * read back the same with inflateObject. Rows is the small serializable subclass used for the
 * second check, with its cache hooks left as stubs.
 */
package com.norbevia.xqe.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norbevia.xqe.cache.util.CacheableNameValueBasedContent;
import com.norbevia.xqe.cache.util.StringCacheKey;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Entries kept as buffers: clearing the store, and objects written through Java serialization. */
class BufferCacheMendsTest {

	@Test
	void clearedBufferStoreNoLongerReturnsEntries() throws Exception {
		ICacheEngine cache = CacheEngineFactory.createTestCache();
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("caption", "Camping Equipment");
		StringCacheKey key = new StringCacheKey("member");
		cache.cacheObject(new CacheableNameValueBasedContent(key, props));
		// Confirms the entry was stored, so the null after clear comes from clearing and not from
		// a failed insert.
		assertNotNull(cache.get(key));

		cache.clear();

		assertNull(cache.get(key));
	}

	@Test
	void serializedObjectInflatesBack() {
		Rows stored = new Rows();
		stored.count = 70000;
		stored.names.addAll(Arrays.asList("Tents", "Cooking Gear"));

		ByteBuffer buf = ByteBuffer.allocate(1024);
		stored.deflateObject(buf);
		// rewind sets the position back to 0, so reading starts where writing began.
		buf.rewind();
		Rows read = new Rows();
		read.inflateObject(buf);

		assertEquals(70000, read.count);
		assertEquals(Arrays.asList("Tents", "Cooking Gear"), read.names);
	}

	static class Rows extends CachedSerializableObject implements Serializable {
		private static final long serialVersionUID = 1L;
		int count;
		List<String> names = new ArrayList<String>();

		@Override
		protected void copy(ICacheableObject obj) {
			// Takes the other object's fields by reference, so the names list is shared, not
			// copied.
			count = ((Rows) obj).count;
			names = ((Rows) obj).names;
		}

		public ICacheKey getCacheKey() { return null; }
		/**
		 * Reports a fixed size of 1024 whatever the content.
		 */
		public int getSize() { return 1024; }
		public void writeToStream(java.io.ObjectOutputStream out) { }
		public void readFromStream(java.io.ObjectInputStream in) { }
		/**
		 * Returns this object itself, so the "clone" shares all of its state.
		 */
		public ICacheableObject cloneObj() { return this; }
		public void setKey(ICacheKey key) { }
	}
}
