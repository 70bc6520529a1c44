package com.norbevia.xqe.cache;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norbevia.xqe.exception.RequestCanceledException;

import org.junit.jupiter.api.Test;

/** The in-memory string indexer of the secure member cache, on a canceled request. */
class HashMapStringKeyIndexerTest {

	@Test
	void canceledRequestGetsCancelException() {
		HashMapStringKeyIndexer indexer = new HashMapStringKeyIndexer();
		// The interrupt flag on the current thread is what marks the request as canceled.
		Thread.currentThread().interrupt();
		try {
			assertThrows(RequestCanceledException.class, () -> indexer.getIndex("Camping Equipment"));
		} finally {
			// Clears the flag so that later tests on this thread do not see a canceled request.
			Thread.interrupted();
		}
	}
}
