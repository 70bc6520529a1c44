/*
 * Unchecked exception whose message and getOrdinal both report the long position for which cached
 * data was not available.
 */
package com.norbevia.xqe.data.providers.rscache;

public final class IncompleteCacheException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final long mOrdinal;

	public IncompleteCacheException(final long theOrdinal) {
		super("Cached data was not available for position " + theOrdinal);
		mOrdinal = theOrdinal;
	}

	public long getOrdinal() {
		return mOrdinal;
	}
}
