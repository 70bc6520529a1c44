package com.norbevia.xqe.cache;

public interface StringKeyIndexer {
	
	/**
	 * key under which the last assigned index is stored
	 */
	StringKeyIndexerKey INDEXER_KEY = new StringKeyIndexerKey("indexerkey");
	
	/**
	 * @param value the string to index
	 * @return the index for the string, assigned on first use
	 */
	long getIndex(String value);

	/**
	 * @param key the key to index
	 * @return the index for the key, assigned on first use
	 */
	long getIndex(StringKeyIndexerKey key);

	/**
	 * @param value the string to wrap
	 * @return a key for the string
	 */
	StringKeyIndexerKey createKey(String value);
	/**
	 * closes any persistent storage used by the indexer
	 */
	void close();

}
