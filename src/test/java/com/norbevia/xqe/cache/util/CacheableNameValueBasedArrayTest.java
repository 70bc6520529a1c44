/*
 * Checks a round trip of one member cache entry. A name/value map is written into a byte buffer
 * sized by getSize, then read back into a new empty instance from that same buffer.
 */
package com.norbevia.xqe.cache.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Member cache entries as the secure member cache stores and reads them back. */
class CacheableNameValueBasedArrayTest {

	@Test
	void deflatedContentInflatesBack() throws Exception {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("caption", "Camping Equipment");
		CacheableNameValueBasedArray stored = new CacheableNameValueBasedArray(null, props);

		// The buffer is exactly getSize bytes long, so everything deflateObject writes must fit in
		// the size the entry reports.
		ByteBuffer buf = ByteBuffer.allocate(stored.getSize());
		stored.deflateObject(buf);
		CacheableNameValueBasedArray read = new CacheableNameValueBasedArray();
		read.inflateObject(buf);

		assertEquals("Camping Equipment", read.get("caption"));
	}
}
